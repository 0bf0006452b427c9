import java.util.Vector;

/**
 * The loader (one step a frame in state 3), the scripts and the cutscene
 * chunks' tracks. A script is a record of GameScreen.scripts: a type
 * byte, its id (a short), then commands until 0; track commands are listed
 * with their operand sizes in TRACK_SIZES.
 */
public class Engine
{
	/** Operand bytes of each track command: 1 position, 2 animation, 3 facing, 4 camera, 5 transition, 6 walk, 7 hide. */
	private static final int[] TRACK_SIZES = { 0, 4, 1, 1, 0, 5, 6, 1 };

	/**
	 * The entry point loadRoom chose for the room being loaded.
	 */
	static int entryX;

	static int entryY;

	/** The checkpoint Continue starts from, until the level load reads it. */
	static byte[] resume;

	/** The items the player carries through a door; at a restart, those he held when he entered the room. */
	private static int[][] carried;

	/** Running scripts: slot, position, time left to wait. */
	private static Vector running = new Vector();

	static void update()
	{
		switch (GameScreen.subState)
		{
			case 0:
				bootStep(GameScreen.loadStep);
				break;
			case 4:
				levelStep(GameScreen.loadStep);
				break;
			case 7:
				// State 7 does its work only on the last step, clearing the objects and the player
				// before applyLoadedSlot runs.
				if (GameScreen.loadStep == GameScreen.loadSteps - 1)
				{
					GameObject.clearAll();
					GameScreen.player = null;
					GameScreen.applyLoadedSlot();
				}
				break;
			default:
				break;
		}
		// Every state takes one step per call; loadComplete is set when loadStep reaches
		// loadSteps.
		if (++GameScreen.loadStep >= GameScreen.loadSteps) {
			GameScreen.loadComplete = true;
		}
	}

	private static void bootStep(int n)
	{
		switch (n)
		{
			case 0:
				CanvasBase.getString(0);
				break;
			case 1:
				GameScreen.loadProgress();
				break;
			case 2:
				GameScreen.loadSoundBank();
				break;
			case 3:
				// The sprites are read while /F10.png is open. It is closed before
				// loadGlobalScripts opens it again.
				CanvasBase.openPack("/F10.png");
				GameScreen.sprites[6] = GameScreen.loadSprite(0, 1, false, false, 6);
				GameScreen.sprites[3] = GameScreen.loadSprite(2, 1, false, false, 3);
				CanvasBase.closePack();
				// Running scripts are dropped before the script store is rebuilt.
				reset();
				loadGlobalScripts();
				GameScreen.loadPanelSprites();
				GameScreen.applyLoadedSlot();
				break;
			default:
				break;
		}
	}

	/** The scripts of ids from 1000 (/F10.png entry 3), in a new store. */
	private static void loadGlobalScripts()
	{
		GameScreen.resetScripts();
		CanvasBase.openPack("/F10.png");
		loadScripts(CanvasBase.readResource(3), true);
		CanvasBase.closePack();
	}

	/** Keeps each script record of data: u16 size, then the record (type, id, commands). */
	private static void loadScripts(byte[] data, boolean global)
	{
		GameScreen.setReadBuffer(data, 0);
		while (GameScreen.hasMoreData())
		{
			int size = GameScreen.readUnsignedShort();
			// The size counts this type byte, so size - 1 bytes of the record remain for
			// addScript.
			GameScreen.readByte();
			GameScreen.addScript(size - 1, global);
		}
		GameScreen.restoreReadBuffer();
	}

	/**
	 * The level load: a world's pack (GameScreen.worldPackPaths) holds the back
	 * layer at 0-2, the next-waypoint table at 3, the waypoints at 4, the
	 * chunks at 5, then 12 entries a room: layers 1 and 2, its objects, its
	 * scripts, an unused entry, and its collision layer. /F5.png holds the
	 * type rows and the sprites all worlds share.
	 */
	private static void levelStep(int n)
	{
		if (n == 0)
		{
			// Mode 2 takes the player's current items before the objects are cleared. Mode 3 keeps
			// the copy made at the end of the last load, which holds the items carried on entering
			// the room. Any other mode drops them.
			if (GameScreen.loadMode != 3) {
				carried = ((GameScreen.loadMode == 2) && (GameScreen.player != null)) ? GameScreen.player.itemValues : null;
			}
			GameObject.clearAll();
			GameScreen.resetGame(GameScreen.loadMode == 1);
			GameScreen.releaseLayers(GameScreen.loadMode == 1);
			reset();
			if (GameScreen.loadMode == 1)
			{
				GameScreen.loadStageIndex = 1;
				GameScreen.initStageBytes();
				// Only the first load uses the checkpoint; it is cleared afterwards.
				if (resume != null)
				{
					GameScreen.loadStageBytes(resume, 0);
					GameScreen.currentLevel = resume[1];
					GameScreen.loadStageIndex = resume[2];
					resume = null;
				}
				loadGlobalScripts();
				GameScreen.initStatValues();
			}
			else
			{
				GameScreen.clearRoomScripts();
			}
		}
		else if (n == 1)
		{
			CanvasBase.openPack("/F5.png");
			GameScreen.loadItemData(CanvasBase.readResource(0));
			GameScreen.loadStageData(CanvasBase.readResource(1));
			for (int i = 0; i < 3; i++) {
				GameScreen.sprites[7 + i] = GameScreen.loadSprite(2 + i, 1, false, false, 7 + i);
			}
			for (int slot = 18; slot <= 30; slot++)
			{
				SpriteSheet sheet = GameScreen.loadSprite(slot - 13, 1, false, false, slot);
				if (sheet != null) {
					GameScreen.sprites[slot] = sheet;
				}
			}
			CanvasBase.closePack();
		}
		else if (n == 2)
		{
			GameScreen.worldIndex = GameScreen.currentLevel + 2;
			CanvasBase.openPack(GameScreen.worldPackPaths[GameScreen.currentWorld]);
			GameScreen.setupLayer(0, 0);
			GameScreen.setupLayer(1, 0);
			GameScreen.setupLayer(2, 0);
			GameScreen.setupLayer(4, 0);
			GameScreen.loadTileMap(0);
			GameScreen.decodeTileMap(0);
			GameScreen.loadNextWaypoints(CanvasBase.readResource(3));
			GameScreen.loadWaypoints(CanvasBase.readResource(4));
			// Each room takes 12 entries after the first 6: level 0 reads its objects at 12 and
			// its scripts at 13.
			int room = 6 + GameScreen.currentLevel * 12;
			loadRoom(CanvasBase.readResource(room + 6));
			loadScripts(CanvasBase.readResource(room + 7), false);
			GameScreen.loadChunkTable(CanvasBase.readResource(5), 0);
			CanvasBase.closePack();
		}
		else if (n == 3)
		{
			GameScreen.registerGameObjects();
			GameScreen.enterStage(10);
			GameScreen.enterPanelMode();
			GameScreen.scrollEnabled = true;
		}
		else if (n == GameScreen.loadSteps - 1)
		{
			// Because n 3 is matched first, this final step runs only when loadSteps is above 4.
			GameScreen.clearMessageAll();
			if (carried != null) {
				GameScreen.player.itemValues = carried;
			}
			// Unlocked items are topped up after the carried items are put back, so they count
			// against what is held.
			GameData.giveUnlocked(GameScreen.player);
			// The copy keeps later changes to the player's items out of carried, so a restart gets
			// back what is held now.
			carried = copyItems(GameScreen.player.itemValues);
			GameScreen.applyLoadedSlot();
		}
	}

	private static int[][] copyItems(int[][] items)
	{
		// Only an item's first two values are copied.
		int[][] copy = new int[items.length][];
		for (int i = 0; i < items.length; i++) {
			copy[i] = new int[]{ items[i][0], items[i][1] };
		}
		return copy;
	}

	/**
	 * A room's objects: u8 entry points, each s16 x, y; then u8 objects, each
	 * u8 type row, u8 n and n s16 props (x, y, z, id, then the type's own).
	 */
	private static void loadRoom(byte[] data)
	{
		if (data.length == 0) {
			return;
		}
		GameScreen.setReadBuffer(data, 0);
		int entries = GameScreen.readUnsignedByte();
		for (int i = 1; i <= entries; i++)
		{
			int ex = GameScreen.readShort();
			int ey = GameScreen.readShort();
			// Entry 1 is the default. The entry matching loadStageIndex overwrites it, and an
			// index past the list leaves entry 1.
			if ((i == GameScreen.loadStageIndex) || (i == 1))
			{
				entryX = ex;
				entryY = ey;
			}
		}
		int count = GameScreen.readUnsignedByte();
		for (int i = 0; i < count; i++)
		{
			int type = GameScreen.readUnsignedByte();
			// At most 255 props, each an s16.
			int[] props = new int[GameScreen.readUnsignedByte()];
			for (int j = 0; j < props.length; j++) {
				props[j] = GameScreen.readShort();
			}
			GameObject.create(type, props);
		}
		GameScreen.restoreReadBuffer();
	}

	/** Type n of table: 0 the waypoints, 1 the type rows, 2 the chunks, 4 the stage rows; each a u8 count, then the rows. */
	static void setTable(byte[] data, int n)
	{
		// The chunk table is passed whole, without the count byte the other tables start with.
		if (n == 2)
		{
			GameScreen.loadChunkData(data);
			return;
		}
		GameScreen.setReadBuffer(data, 0);
		int count = GameScreen.readUnsignedByte();
		if (n == 0) {
			GameScreen.initWaypoints();
		} else if (n == 1) {
			GameScreen.initItemTable();
		} else {
			// Any n other than 0, 1 and 2 reads stage rows.
			GameScreen.initStageTable();
		}
		for (int i = 0; i < count; i++)
		{
			if (n == 0)
			{
				// A waypoint row is a u8 index, then 7 s16 values.
				int idx = GameScreen.readUnsignedByte();
				int[] row = new int[7];
				for (int j = 0; j < 7; j++) {
					row[j] = GameScreen.readShort();
				}
				GameScreen.setWaypoint(row, idx);
			}
			else if (n == 1)
			{
				GameScreen.readItemRecord();
			}
			else
			{
				GameScreen.readStageRecord();
			}
		}
		GameScreen.restoreReadBuffer();
	}

	/** The checkpoint: world, room and entry, then the rooms' object values. */
	static void saveState(boolean unused, int slot)
	{
		byte[] packed = GameScreen.packStageBytes();
		byte[] data = new byte[3 + packed.length];
		// Each header value is stored in one byte, so only values from -128 to 127 come back
		// unchanged.
		data[0] = (byte)GameScreen.currentWorld;
		data[1] = (byte)GameScreen.currentLevel;
		data[2] = (byte)GameScreen.loadStageIndex;
		System.arraycopy(packed, 0, data, 3, packed.length);
		CanvasBase.writeStore("c", data);
	}

	static void reset()
	{
		running.removeAllElements();
	}

	/** Starts the script in scripts[slot]; -1 runs nothing. */
	static void runScript(int slot)
	{
		if ((slot < 0) || (GameScreen.scripts == null) || (GameScreen.scripts[slot] == null)) {
			return;
		}
		// Commands start at 3, after the type byte and the s16 id, with no wait pending.
		int[] s = { slot, 3, 0 };
		// The script is added before its first run so that resumeScript can remove it if it
		// finishes without waiting.
		running.addElement(s);
		resumeScript(s);
	}

	private static void resumeScript(int[] s)
	{
		byte[] code = GameScreen.scripts[s[0]];
		GameScreen.setReadBuffer(code, s[1]);
		// Runs until a wait (s[2] > 0), a 0 command or the end of the record.
		while ((GameScreen.hasMoreData()) && (s[2] <= 0))
		{
			int op = GameScreen.readUnsignedByte();
			if (op == 0) {
				break;
			}
			// The position is saved before the operands and again after the loop, so a wait
			// resumes past its operand.
			s[1] = GameScreen.getReadPos();
			runCommand(op, s);
		}
		// A script that ended or has no wait pending leaves the list. One that waits stays, with
		// its position kept.
		if ((s[2] <= 0) || (!GameScreen.hasMoreData())) {
			running.removeElement(s);
		}
		s[1] = GameScreen.getReadPos();
		GameScreen.restoreReadBuffer();
	}

	/**
	 * Script commands (shorts are s16): 1 message (text, script after), 2 choice
	 * (text, u8 n, n options, cancel script, confirm script; the last option
	 * cancels), 3 timed message (text, ms), 4 quick-time keys (u8 keys x3, ms,
	 * success, fail), 5 flash (ms, s32 colour), 6 shake (ms, 0 stops), 7 wait
	 * (ms), 8 music (u8 id, u8 loop), 9 effect (u8 id), 10 stop sound, 11 to
	 * the title, 12 resume from the pause, 13 cutscene (chunk id), 14 pick a
	 * chunk by the quick-time result (chunk, at, chunk, at), 15 the border
	 * blink (ms), 16 dark background (ms, 0 ends), 17 panel mode (u8 on).
	 */
	private static void runCommand(int op, int[] s)
	{
		switch (op)
		{
			case 1:
			{
				// Java evaluates arguments left to right, so the inline reads take the operands in
				// the order listed above.
				int id = GameScreen.readShort();
				GameScreen.queueMessage(id, GameScreen.readShort(), -1, -1);
				break;
			}
			case 2:
			{
				int id = GameScreen.readShort();
				int[] items = new int[GameScreen.readUnsignedByte()];
				for (int i = 0; i < items.length; i++) {
					items[i] = GameScreen.readShort();
				}
				int cancel = GameScreen.readShort();
				// The last option's index is the cancel choice; with no options it is -1.
				GameScreen.queueChoice(id, -1, -1, items, items.length, items.length - 1, cancel, GameScreen.readShort());
				break;
			}
			case 3:
			{
				int id = GameScreen.readShort();
				GameScreen.showMessage(CanvasBase.getString(id), GameScreen.readShort());
				break;
			}
			case 4:
			{
				int k1 = GameScreen.readUnsignedByte();
				int k2 = GameScreen.readUnsignedByte();
				int k3 = GameScreen.readUnsignedByte();
				int time = GameScreen.readShort();
				int ok = GameScreen.readShort();
				GameScreen.setChoices(k1, k2, k3, time, ok, GameScreen.readShort(), 0);
				break;
			}
			case 5:
			{
				int ms = GameScreen.readShort();
				GameScreen.setFlash(ms, GameScreen.readInt());
				break;
			}
			case 6:
			{
				int ms = GameScreen.readShort();
				if (ms == 0) {
					GameScreen.stopShake();
				} else {
					GameScreen.startShake(ms, 0, 0, 0);
				}
				break;
			}
			case 7:
				// A positive wait stops resumeScript's loop until step has counted it down.
				s[2] = GameScreen.readShort();
				break;
			case 8:
				GameScreen.playSoundOn(GameScreen.readUnsignedByte(), GameScreen.readBoolean());
				break;
			case 9:
				GameScreen.playSound(GameScreen.readUnsignedByte());
				break;
			case 10:
				GameScreen.stopSound();
				break;
			case 11:
				GameScreen.resetToTitle();
				GameScreen.player = null;
				GameScreen.endRequested = false;
				GameScreen.startedGameLoad = false;
				GameScreen.setNextState(6);
				break;
			case 12:
				GameScreen.endRequested = false;
				break;
			case 13:
				if (GameScreen.loadChunk(GameScreen.findChunk(GameScreen.readShort()))) {
					GameScreen.skipAllowed = true;
				}
				break;
			case 14:
			{
				int chunkA = GameScreen.readShort();
				int stageA = GameScreen.readShort();
				int chunkB = GameScreen.readShort();
				GameScreen.tryPickChoice(chunkA, stageA, chunkB, GameScreen.readShort());
				break;
			}
			case 15:
				GameScreen.setFlashTimer(GameScreen.readShort(), 0);
				break;
			case 16:
			{
				int ms = GameScreen.readShort();
				if (ms == 0) {
					GameScreen.clearBlackout();
				} else {
					GameScreen.setBlackoutTimer(ms);
				}
				break;
			}
			case 17:
				if (GameScreen.readBoolean()) {
					GameScreen.enterPanelMode();
				} else {
					GameScreen.exitPanelMode();
				}
				break;
			default:
				break;
		}
	}

	/** Per frame: scripts that wait, the loaded chunk's tracks, the transition. */
	static void step()
	{
		// Walks backwards, since resumeScript may remove the current script.
		for (int i = running.size() - 1; i >= 0; i--)
		{
			int[] s = (int[])running.elementAt(i);
			// A wait that overshoots is not carried into the next one. A 100 ms wait at 40 ms
			// frames gives 60, then 20, then -20, and the script resumes.
			if ((s[2] -= GameScreen.frameTime) <= 0) {
				resumeScript(s);
			}
		}
		int chunk = GameScreen.currentDataIndex;
		if (chunk >= 0)
		{
			int first = GameScreen.chunkOffset(chunk);
			for (int n = 0; n < GameScreen.chunkCounts[chunk]; n++) {
				tickSpawn(first + n, chunk);
			}
			if (GameScreen.isChunkClear(chunk)) {
				GameScreen.unloadChunk(chunk);
			}
		}
		GameScreen.updateTransition();
	}

	/** Skips the operands of a track command while the chunk is parsed. */
	static void advance(int opcode)
	{
		// TRACK_SIZES must match the reads in runTrack, or the chunk parse loses its place.
		// Opcodes outside 0-7 skip nothing.
		if ((opcode >= 0) && (opcode < TRACK_SIZES.length)) {
			GameScreen.skip(TRACK_SIZES[opcode]);
		}
	}

	/**
	 * Runs the keys of a spawn's track whose time (ms from the chunk's start)
	 * has come; after its last key the track ends (spawnTrackPos -1).
	 */
	static void tickSpawn(int spawn, int chunk)
	{
		if ((!GameScreen.spawned[spawn]) || (GameScreen.spawnTrackPos[spawn] < 0)) {
			return;
		}
		GameScreen.spawnElapsed[spawn] += GameScreen.frameTime;
		// The key count is the s16 just before the track's start.
		int links = CanvasBase.readShortAt(GameScreen.chunkData, GameScreen.spawnTrackPos[spawn] - 2);
		int objIdx = GameScreen.spawnObjIdx[spawn];
		// Spawn types below 2, and spawns without an object, run their keys with obj null.
		GameObject obj = (GameScreen.spawnTypes[spawn] >= 2) && (objIdx >= 0) ? GameScreen.gameObjects[objIdx] : null;
		GameScreen.setReadBuffer(GameScreen.chunkData, GameScreen.spawnTrackPos[spawn] + GameScreen.spawnKeyOffset[spawn]);
		while (GameScreen.spawnKeysDone[spawn] < links)
		{
			int time = GameScreen.readShort();
			// The time has been read but the offset not saved, so this key is read again next
			// frame. A key at 500 ms with 40 ms frames runs when elapsed reaches 520.
			if (time > GameScreen.spawnElapsed[spawn]) {
				break;
			}
			int size = GameScreen.readUnsignedByte();
			for (int k = 0; k < size; k++) {
				runTrack(GameScreen.readUnsignedByte(), obj);
			}
			GameScreen.spawnKeysDone[spawn]++;
			// The offset is saved after each whole key, relative to the track's start.
			GameScreen.spawnKeyOffset[spawn] = GameScreen.getReadPos() - GameScreen.spawnTrackPos[spawn];
		}
		if (GameScreen.spawnKeysDone[spawn] >= links) {
			GameScreen.spawnTrackPos[spawn] = -1;
		}
		GameScreen.restoreReadBuffer();
	}

	private static void runTrack(int op, GameObject obj)
	{
		switch (op)
		{
			case 1:
			{
				int x = GameScreen.readShort();
				GameScreen.setObjectPos(obj, x, GameScreen.readShort());
				break;
			}
			case 2:
				GameScreen.setObjectTarget(obj, GameScreen.readUnsignedByte(), 0);
				break;
			case 3:
				GameScreen.setObjectFlag(obj, 1, GameScreen.readBoolean());
				break;
			case 4:
				GameScreen.setCameraTarget(obj);
				break;
			case 5:
			{
				int type = GameScreen.readUnsignedByte();
				int value = GameScreen.readShort();
				GameScreen.startTransition(type, value, GameScreen.readShort());
				break;
			}
			case 6:
			{
				int x = GameScreen.readShort();
				int y = GameScreen.readShort();
				if (obj != null) {
					obj.startMove(x, y, GameScreen.readShort(), -1);
				} else {
					// Without an object the last short is skipped, so the next command stays
					// aligned.
					GameScreen.skip(2);
				}
				break;
			}
			case 7:
				GameScreen.setObjectFlag(obj, 0x800000, GameScreen.readBoolean());
				break;
			default:
				break;
		}
	}
}
