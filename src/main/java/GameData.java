/*
 * Runs the title menu and the results pages: refresh reads the frame's keys and drawTitle draws
 * whichever resultType selects. It also holds the game's script and chunk ids. It keeps the item
 * counts that giveUnlocked tops a target up to on entering a room. reset reads the saved
 * checkpoint from the store named c, and Continue hands it to Engine.resume before the level
 * starts.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title and results screens, and the game's ids: the scripts of the
 * intro and the pause, the chunks of the clear and the finish.
 */
public class GameData
{
	/**
	 * 101 and 102 show a results page; any other value, such as the 103 set by prepareLevel, shows
	 * the menu.
	 */
	static int resultType;

	static int levelCount = 2;

	static boolean introPending = true;

	static int introEvent = 1000;

	static int pauseEvent = 1001;

	static int clearChunkId = 900;

	static int finishChunkId = 901;

	static int rewardId = 2;

	/** Item ids in the order of GameScreen's collected counts. */
	private static final int[] ITEM_IDS = { 6, 7, 8, 2 };

	/**
	 * Per ITEM_IDS slot, the count giveUnlocked tops the target up to; 0 gives nothing and -1
	 * means 99.
	 */
	static int[] unlockedItems = new int[ITEM_IDS.length];

	private static int cursor;

	private static int world;

	/** The checkpoint saved when a world was entered, read when the title is reached. */
	private static byte[] checkpoint;

	static void preload()
	{
		reset();
	}

	static void reset()
	{
		cursor = 0;
		world = 0;
		// checkpoint is null when nothing is saved; the menu then shows string 12 and Continue
		// does nothing.
		checkpoint = CanvasBase.readStore("c");
	}

	static void prepareLevel()
	{
		resultType = 103;
	}

	static boolean isHalted()
	{
		return GameScreen.isPanelActive() || GameScreen.hasMessage();
	}

	static int itemIndex(int id)
	{
		for (int i = 0; i < ITEM_IDS.length; i++) {
			if (ITEM_IDS[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/** Item idx is held on entering a room: n of it, -1 for as many as 99. */
	static void unlockItem(int idx, int n)
	{
		if (idx >= 0) {
			unlockedItems[idx] = n;
		}
	}

	static void giveUnlocked(Target t)
	{
		for (int i = 0; i < ITEM_IDS.length; i++)
		{
			int held = t.findItem(ITEM_IDS[i]);
			// Tops up rather than adds: with 3 unlocked and 1 held, 2 are added; nothing is taken
			// away when the target already holds more.
			int n = (unlockedItems[i] < 0 ? 99 : unlockedItems[i]) - (held < 0 ? 0 : t.itemValues[held][1]);
			if (n > 0) {
				t.addItem(ITEM_IDS[i], n, false);
			}
		}
	}

	/** The title's input (state 6 without a chunk); the results wait for fire. */
	static void refresh()
	{
		if (introPending)
		{
			// The very first call only starts the intro; input is handled from the next call on.
			introPending = false;
			GameScreen.startIntro();
			return;
		}
		// Game keys 5 (fire) and 11 (the 5 digit under CanvasBase's mapping) both confirm.
		boolean fire = CanvasBase.isKeyDown(5) || CanvasBase.isKeyDown(11);
		if ((resultType == 101) || (resultType == 102))
		{
			if (fire)
			{
				// Clearing the latched keys keeps any later reader from acting on the same press
				// this frame.
				CanvasBase.resetFlags();
				if (resultType == 102)
				{
					GameScreen.startLevelAt(-1);
				}
				else
				{
					resultType = 103;
					reset();
				}
				GameScreen.redrawFlag = true;
			}
			return;
		}
		// The world choice is capped by both progress and levelCount: with unlockedLevel 5 and
		// levelCount 2, last is 1.
		int last = Math.min(GameScreen.unlockedLevel, levelCount - 1);
		if (CanvasBase.isKeyDown(1) || CanvasBase.isKeyDown(8)) {
			// Moving up adds 2 mod 3, so from 0 the cursor wraps to 2; the digit keys 2, 8, 4 and
			// 6 (game keys 8, 14, 10, 12) mirror the directions.
			cursor = (cursor + 2) % 3;
		} else if (CanvasBase.isKeyDown(2) || CanvasBase.isKeyDown(14)) {
			cursor = (cursor + 1) % 3;
		} else if ((cursor == 0) && (CanvasBase.isKeyDown(3) || CanvasBase.isKeyDown(10))) {
			world = Math.max(0, world - 1);
		} else if ((cursor == 0) && (CanvasBase.isKeyDown(4) || CanvasBase.isKeyDown(12))) {
			world = Math.min(last, world + 1);
		} else if (fire) {
			CanvasBase.resetFlags();
			GameScreen.redrawFlag = true;
			if (cursor == 0)
			{
				GameScreen.startLevelAt(Math.min(world, last));
			}
			else if ((cursor == 1) && (checkpoint != null))
			{
				// Continue passes the saved bytes to Engine.resume and starts the world stored in
				// their first byte.
				Engine.resume = checkpoint;
				GameScreen.startLevelAt(Engine.resume[0]);
			}
			else if (cursor == 2)
			{
				GameScreen.setSoundOption(0, 0);
			}
		}
		// Any key this frame sets redrawFlag, even one that changed nothing.
		if (CanvasBase.getKey() != -1) {
			GameScreen.redrawFlag = true;
		}
	}

	static void drawTitle()
	{
		SpriteSheet font = GameScreen.sprites[6];
		if (font == null) {
			return;
		}
		font.setMode(1);
		if ((resultType == 101) || (resultType == 102))
		{
			font.drawText(CanvasBase.graphics, CanvasBase.getString(resultType == 101 ? 11 : 7), 120, 100, Graphics.HCENTER | Graphics.TOP, true);
			font.setMode(0);
			font.drawText(CanvasBase.graphics, CanvasBase.getString(9) + GameScreen.statValues[0], 120, 140, Graphics.HCENTER | Graphics.TOP, true);
			font.drawText(CanvasBase.graphics, CanvasBase.getString(10) + GameScreen.statValues[3], 120, 160, Graphics.HCENTER | Graphics.TOP, true);
			font.drawText(CanvasBase.graphics, CanvasBase.getString(6), 120, 220, Graphics.HCENTER | Graphics.TOP, true);
			return;
		}
		font.drawText(CanvasBase.graphics, CanvasBase.getString(0), 120, 80, Graphics.HCENTER | Graphics.TOP, true);
		// The second row reads string 2 when a checkpoint exists and string 12 otherwise; rows sit
		// 24 pixels apart from y 160 at x 120, and mode 1 marks the cursor row.
		String[] items = { CanvasBase.getString(1) + (world + 1), CanvasBase.getString(checkpoint != null ? 2 : 12),
				CanvasBase.getString(GameScreen.soundEnabled ? 3 : 4) };
		for (int i = 0; i < items.length; i++)
		{
			font.setMode(i == cursor ? 1 : 0);
			font.drawText(CanvasBase.graphics, items[i], 120, 160 + i * 24, Graphics.HCENTER | Graphics.TOP, true);
		}
	}
}
