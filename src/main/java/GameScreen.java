import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameScreen
		extends CanvasBase
{
	public static boolean isSplitView = false;

	public static boolean isTiled = false;

	public static boolean isLegacy = false;

	private static boolean frozen = false;

	private static int hudMargin = 3;

	private static boolean releasePlayers = true;

	private static boolean stopSoundOnLoad = false;

	private static boolean lowMemoryMode = false;

	public static boolean simpleMode = false;

	public static boolean isDemo = false;

	private static boolean pointerEnabled = false;

	private static boolean allowSpecialItems = false;

	private static Vector cachedBlocks = new Vector();

	private static int state;

	private static int pendingState;

	private static boolean stateChangePending;

	private static boolean firstFrame;

	public static int stateTicks;

	public static int stateMillis;

	private static byte[] lockedSprites;

	public static int subState;

	private static int stateAfterLoad;

	public static int loadStep;

	public static int loadSteps;

	private static boolean pendingLoad;

	public static boolean loadComplete;

	public static int loadMode = 0;

	public static int loadStageIndex = -1;

	static boolean startedGameLoad = false;

	private static int[] indexMap = { -1, -1, 0, 1, 2, -1 };

	private static int[] indexTable;

	public static byte[] readBuffer = null;

	public static int readPos = 0;

	private static byte[] savedBuffer = null;

	private static int savedReadPos = 0;

	private static byte[] nextWaypoints;

	private static int[][] stageTable;

	private static int[][] itemTable;

	private static boolean menuBlocked = false;

	public static int unlockedLevel;

	private static int score;

	private static int[] collectedCounts = new int[8];

	private static int[] soundPriority = { 200, 200, 200, 200, 100, 100, 100, 100, 100, 100, 100, 100 };

	public static boolean soundEnabled;

	public static boolean musicEnabled;

	private static boolean sfxEnabled;

	private static Player audioPlayer;

	private static int queuedSound = -1;

	private static int queuedSoundTimer = 0;

	private static int playingSound = -1;

	public static int currentSoundId = -1;

	private static int playingSoundSfx = -1;

	private static byte[][] soundData;

	private static int[] soundTypes;

	private static boolean preloadSounds = true;

	private static int soundToResume = -1;

	private static boolean loopFlag;

	private static int resumeDelay;

	private static boolean hudVisible = true;

	public static boolean inputLocked = false;

	static byte[][] tileLayer;

	private static int roomScriptCount = 0;

	private static int globalScriptCount = 0;

	public static byte[][] scripts = null;

	public static int pendingStage = -1;

	private static int[] queueIds = null;

	private static int[] queueScripts = null;

	private static int[] queueIcons = null;

	private static int[] queueParams = null;

	private static int queueHead = 0;

	private static int queueTail = 0;

	private static int queueMode = 0;

	private static int panelTargetHeight = 0;

	private static int panelTargetWidth = 0;

	private static int panelHeight = 0;

	private static int panelWidth = 0;

	private static Animator panelSprite;

	private static Animator panelIcon;

	private static int[] panelValues;

	private static int cancelOption = -1;

	private static int cancelScript = -1;

	private static int confirmScript = -1;

	private static int selectQueueSlot = -1;

	private static int selectedChoice = 0;

	private static String messageText = null;

	private static int messageTimer = 0;

	private static Animator messageSprite = null;

	public static boolean redrawFlag = true;

	static byte[] chunkData;

	private static int chunkTotal = 0;

	private static short[] chunkIds;

	static byte[] chunkCounts;

	private static SpriteSheet[] spriteTable = new SpriteSheet[26];

	private static int gameObjectCount = 1;

	static GameObject[] gameObjects = new GameObject[150];

	static int spawnTotal = 0;

	static short[] spawnOffsets;

	static boolean[] spawned;

	static short[] spawnSizes;

	static int[] spawnElapsed;

	static byte[] spawnTypes;

	static int[] spawnFlags;

	static int[] spawnObjIdx;

	static int[] spawnTrackPos;

	static int[] spawnKeysDone;

	static int[] spawnKeyOffset;

	static int currentDataIndex = -1;

	static boolean isSkipped = false;

	static boolean isPlaying = false;

	static boolean skipAllowed = false;

	static GameObject currentMarker = null;

	static boolean isBusy = false;

	private static int transitionMode = -1;

	private static int transitionTimer = 0;

	private static int transitionType = 0;

	private static int transitionValue = 0;

	private static int transitionDuration = 1;

	private static int[] choiceKeys;

	private static int choiceElapsed = 0;

	private static int choiceTimeLimit;

	private static int choiceSuccessEvent = -1;

	private static int choiceFailEvent = -1;

	private static int choiceState = 0;

	private static Animator[] choiceSprites = null;

	private static int choiceCursor = -1;

	private static int choiceSlot = -1;

	private static boolean choiceDone = false;

	private static int[][] flashColors = new int[][]{ { 0xFF0000, 0xC00000, 0x800000, 0x400000 } };

	private static int[] borderTimers;

	private static int blackoutTimer;

	private static int flashTimer;

	private static int flashColor;

	static int cameraX = 0;

	static int cameraY = 0;

	private static GameObject cameraTarget = null;

	private static int[] cameraVel = new int[7];

	static boolean scrollEnabled = false;

	private static byte[][] stageBytes;

	private static int lastTargetX = 0;

	private static int lastTargetY = 0;

	static int cameraMinX = 0;

	static int cameraMinY = 0;

	static int[][] waypoints;

	private static int[][] stageRecords;

	public static int wins = 0;

	public static int losses = 0;

	public static int kills = 0;

	public static int difficulty = 0;

	public static int camMode = 0;

	public static int worldIndex = 0;

	public static int currentWorld = 0;

	public static int currentLevel = 0;

	private static Target targetRef;

	public static int[] statValues;
	private static int[] entries = new int[160];
	private static int entryCount = 0;
	private static int[] unlockCode = { 16, 7, 9, 13, 15, 17 };
	private static int unlockCodeIdx;
	private static int[] invertXCode = { 16, 10, 12, 17 };
	private static int invertXCodeIdx;
	public static boolean invertX;
	private static int[] invertYCode = { 16, 8, 14, 17 };
	private static int invertYCodeIdx;
	public static boolean invertY;
	private static int[] fpsCode = { 16, 6, 6, 17 };
	private static int fpsCodeIdx;
	private static boolean fpsEnabled;
	private static int[] clearCode = { 16, 15, 15, 17 };
	private static int clearCodeIdx;
	private static int[] finishCode = { 16, 13, 13, 17 };
	private static boolean cheatSkip;
	private static int finishCodeIdx;
	private static int[] levelPickCode = { 16, 9, 17 };
	private static int levelPickIdx;
	private static int levelPick = -1;
	private static int settingsVersion = 8;
	public static boolean endRequested;
	public static SpriteSheet[] sprites;
	public static Target player;
	public static Scene scene;
	public static boolean soundPaused = true;
	private static int fpsFrames;
	private static int fps;
	private static long fpsTime;
	public static int frameTime = 0;
	private static Animator splash;
	private static byte[] extraData;
	private static boolean useOutline;
	static short platformFlags = 0;
	public static boolean firstHint = false;
	private static boolean secondHint = false;
	private static boolean fullVersion = true;
	public static int flashDuration = 0;
	private static int[] sectionSizes = { 158 };

	private static int[] sectionIds = { 0, 1, 2, 4 };

	public static final String[] worldPackPaths = { "/F3.png", "/F4.png", "/F5.png", "/F6.png", "/F7.png" };

	static final int[] emptyInts = { };

	private static void reserveHeap()
	{
		if (Runtime.getRuntime().freeMemory() > 5242880L) {
			return;
		}
		int j = 0;
		try
		{
			// allocate until memory runs out, then hand back up to 20 blocks
			while (true)
			{
				cachedBlocks.addElement(new byte[51200]);
				j++;
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		int k = j > 20 ? 20 : j;
		for (int i = 1; i < k; i++)
		{
			cachedBlocks.removeElement(cachedBlocks.lastElement());
		}
	}

	public static void setNextState(int s)
	{
		CanvasBase.stateDelay = 300;
		pendingState = s;
		stateChangePending = true;
	}

	private void runState(int phase)
	{
		switch (state)
		{

			case 1:
				if (phase == 0)
				{
					if (((platformFlags & 0xFF) == 20) || ((platformFlags & 0xFF) == 21) || ((platformFlags & 0xFF) == 19)) {
						reserveHeap();
					}
					GameData.preload();
				}
				if (phase == 1)
				{
					CanvasBase.encoding = "UTF-8";
					sprites = new SpriteSheet[31];
					musicEnabled = false;
					sfxEnabled = false;
					endRequested = false;
					GameData.resultType = 104;
					subState = 0;
					stateAfterLoad = 6;
					loadMode = 0;
					setNextState(3);
				}
				if (phase == 2)
				{
					CanvasBase.graphics.setColor(-1);
					CanvasBase.fillRectAt(CanvasBase.graphics, 0, 0, 240, 320);
				}
				break;

			case 3:
				if (phase == 0)
				{
					resetGameState();
					readBuffer = null;
					readPos = 0;
					savedBuffer = null;
					savedReadPos = 0;
				}
				if (phase == 3)
				{
					subState = 8;
				}
				if (phase == 1)
				{
					Engine.update();
					if ((pendingLoad) && (loadComplete))
					{
						setNextState(stateAfterLoad);
						pendingLoad = false;
						stateAfterLoad = -1;
					}
				}
				if (phase == 2)
				{
					CanvasBase.clipRect(CanvasBase.graphics, 0, 0, 240, 320);
					CanvasBase.graphics.setColor(0);
					CanvasBase.fillRectAt(CanvasBase.graphics, 0, 0, 240, 320);
					if (sprites[17] != null)
					{
						int step = loadStep * 11 / (loadSteps - 1);
						if (step > 11) {
							step = 11;
						}
						int f = 0;
						if ((player != null) && ((player.flags & 0x1010) != 0)) {
							f = 1;
						}
						sprites[17].draw(CanvasBase.graphics, step, 120, 290, f, 0, 0);
					}
					else
					{
						CanvasBase.graphics.setColor(0xFFFFFF);
						String ch = ".";
						if (loadStep % 3 == 1) {
							ch = "..";
						} else if (loadStep % 3 == 2) {
							ch = "...";
						}
						CanvasBase.graphics.drawString(ch, 120, 290, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
				break;

			case 4:
				if (phase == 0)
				{
					subState = 8;
				}
				if (phase == 1)
				{
					if (handleCheats()) {
						redrawFlag = true;
					}
					frameTime = CanvasBase.frameDelta;
					inputLocked = ((!hasLoadedChunk()) || (isSkipped));
					if ((hasLoadedChunk()) || (hasChoices()) || ((player != null) && (player.isDead())) || (isFadeIdle()) || (isPanelActive())) {
						menuBlocked = true;
					} else {
						menuBlocked = false;
					}
					boolean handledSpecial = false;
					if ((hasLoadedChunk()) && (skipAllowed) && (CanvasBase.isKeyDown(18)))
					{
						if (hasLoadedChunk())
						{
							isBusy = true;
							while (!isChunkClear(currentDataIndex)) {
								Engine.step();
							}
							isBusy = false;
							resetPanels();
							enterPanelMode();
							cameraVel[6] = 0;
							setCameraTarget(player);
							updateCamera();
						}
						skipAllowed = false;
						CanvasBase.resetFlags();
						handledSpecial = true;
					}
					if (!handledSpecial)
					{
						if (isFadeIdle())
						{
							Engine.step();
						}
						else if (choiceState == 2)
						{
							updateChoices();
						}
						else
						{
							updateTimers();
							updateMessageTimer();
							updatePanel();
							if (!isPanelActive())
							{
								updateChoices();
								GameObject.tick();
								Engine.step();
							}
						}
						updateCamera();
						if (player != null)
						{
							int px = player.getX();
							int py = player.getY();
							GameObject obj = GameObject.objectList[0];
							int minX = CanvasBase.toWorld(cameraX);
							int minY = CanvasBase.toWorld(cameraY);
							int maxX = minX + 240;
							int maxY = minY + 320;
							for (; obj != null; obj = obj.next)
							{
								if ((obj.type == 18) && (!obj.isHidden()) && (!obj.isDone()) && (obj.bounds[2] != 0))
								{
									int flags = obj.bounds[2];
									int bx = obj.getX();
									int by = obj.getY();
									int bx2 = bx + obj.bounds[0];
									int by2 = by + obj.bounds[1];
									boolean changed = false;
									if (((flags & 1) != 0) && (px <= bx) && (py <= by2) && (py >= by) && (maxX > bx) && (cameraMinX <= bx))
									{
										maxX = bx;
										minX = bx - 240;
										changed = true;
									}
									if (((flags & 2) != 0) && (px >= bx2) && (py <= by2) && (py >= by) && (minX < bx2) && (cameraMinX >= bx2))
									{
										minX = bx2;
										maxX = bx2 + 240;
										changed = true;
									}
									if (((flags & 4) != 0) && (py <= by) && (px <= bx2) && (px >= bx) && (maxY > by) && (cameraMinY <= by))
									{
										maxY = by;
										minY = by - 320;
										changed = true;
									}
									if (((flags & 8) != 0) && (py >= by2) && (px <= bx2) && (px >= bx) && (minY < by2) && (cameraMinY >= by2))
									{
										minY = by2;
										maxY = by2 + 320;
										changed = true;
									}
									if (changed)
									{
										setCameraTile(minX, minY);
										clampCamera();
									}
								}
							}
							cameraMinX = CanvasBase.toWorld(cameraX);
							cameraMinY = CanvasBase.toWorld(cameraY);
						}
						int key = CanvasBase.getKey();
						if (((key == 19) || ((CanvasBase.isKeyHeld) && (!endRequested))) && (!menuBlocked))
						{
							endRequested = true;
							saveLastSound();
							openPause();
						}
					}
				}
				if (phase == 2)
				{
					int screenW = CanvasBase.screenWidth;
					int screenH = CanvasBase.screenHeight;
					CanvasBase.clipRect(CanvasBase.graphics, 0, 0, screenW, screenH);
					if (isFlashing())
					{
						fillFlash(CanvasBase.graphics);
						break;
					}
					CanvasBase.graphics.setColor(0);
					CanvasBase.fillRectAt(CanvasBase.graphics, 0, 0, 240, 320);
					if (isBlackedOut())
					{
						fillBlack(CanvasBase.graphics);
					}
					else
					{
						if (isSplitView)
						{
							if (difficulty == 0)
							{
								Animator.drawLayer(CanvasBase.graphics, 0, 0, 0);
								Animator.drawLayer(CanvasBase.graphics, 0, 0, 1);
							}
							else
							{
								Animator.drawLayer(null, 0, 0, 1);
							}
						}
						else if (isTiled)
						{
							Animator.drawLayer(null, 0, 0, 1);
						}
						Animator.drawLayer(CanvasBase.graphics, 0, 0, 2);
					}
					if (hudVisible)
					{
						GameObject.render(0);
						drawMessage();
						if (hasChoices())
						{
							int shown = 0;
							for (int i = 0; i < 3; i++)
							{
								if (choiceKeys[i] != 0) {
									shown++;
								}
							}
							int x = 120 - (shown - 1) * 60 / 2;
							int cursorX = x;
							if (choiceSprites != null)
							{
								for (int i = 0; i < 3; i++)
								{
									if (choiceSprites[i] != null)
									{
										choiceSprites[i].setPosition(x, 90);
										choiceSprites[i].paint();
										if (i == choiceCursor) {
											cursorX = x;
										}
										x += 60;
									}
								}
							}
							if ((choiceState == 1) || (choiceState == 2))
							{
								int h = 96 - 72 * choiceElapsed / choiceTimeLimit;
								int col = blendColor(0xFFEE6464, 0xFF0000, choiceElapsed * 100 / choiceTimeLimit);
								CanvasBase.drawBar(CanvasBase.graphics, cursorX - 1, 89, h / 2, col);
							}
						}
						drawFlash();
						if ((!hasLoadedChunk()) && (!hasChoices())) {
							drawHud();
						}
						if (hasLoadedChunk())
						{
							CanvasBase.graphics.setColor(0);
							if (transitionMode == 0)
							{
								switch (transitionType)
								{
									case 1:
										int h = (transitionDuration - transitionTimer) * transitionValue / transitionDuration;
										CanvasBase.graphics.fillRect(0, 0, 240, h);
										CanvasBase.graphics.fillRect(0, 320 - h, 240, h);
										break;
									case 2:
										h = transitionTimer * transitionValue / transitionDuration;
										CanvasBase.graphics.fillRect(0, 0, 240, h);
										CanvasBase.graphics.fillRect(0, 320 - h, 240, h);
										break;
									case 3:
										h = transitionTimer * 240 / transitionDuration;
										if (h < transitionValue) {
											h = transitionValue;
										}
										CanvasBase.graphics.fillRect(0, 0, 240, h);
										CanvasBase.graphics.fillRect(0, 320 - h, 240, h);
										break;
									case 4:
										h = (transitionDuration - transitionTimer) * 240 / transitionDuration;
										if (h < transitionValue) {
											h = transitionValue;
										}
										CanvasBase.graphics.fillRect(0, 0, 240, h);
										CanvasBase.graphics.fillRect(0, 320 - h, 240, h);
										break;
									case 5:
										h = transitionTimer * 180 / transitionDuration;
										CanvasBase.graphics.fillRect(0, 0, h, 320);
										CanvasBase.graphics.fillRect(240 - h, 0, h, 320);
										break;
									case 6:
										h = (transitionDuration - transitionTimer) * 180 / transitionDuration;
										CanvasBase.graphics.fillRect(0, 0, h, 320);
										CanvasBase.graphics.fillRect(240 - h, 0, h, 320);
										break;
									default:
										break;
								}
							}
							else if (transitionMode == 1)
							{
								switch (transitionType)
								{
									case 1:
									case 3:
									case 5:
										CanvasBase.graphics.fillRect(0, 0, 240, transitionValue);
										CanvasBase.graphics.fillRect(0, 320 - transitionValue, 240, transitionValue);
										break;
									case 4:
									case 6:
										CanvasBase.graphics.fillRect(0, 0, 240, 320);
										break;
									default:
										break;
								}
							}
						}
						drawPanel(false);
					}
					else
					{
						drawHud();
						drawMessage();
						drawPanel(false);
					}
					if ((hasLoadedChunk()) && (skipAllowed))
					{
						sprites[6].drawText(CanvasBase.graphics, CanvasBase.getString(5), 3, 318, Graphics.LEFT | Graphics.BOTTOM, true);
						break;
					}
					if (!menuBlocked)
					{
						sprites[6].setMode(7);
						sprites[6].drawText(CanvasBase.graphics, CanvasBase.getString(8), 240, 320 - hudMargin, Graphics.RIGHT | Graphics.BOTTOM, true);
						if ((platformFlags == 8213) || (platformFlags == 4117) || (platformFlags == 4121) || (platformFlags == 8217))
						{
							sprites[6].drawText(CanvasBase.graphics, CanvasBase.getString(90), 20, 317, Graphics.LEFT | Graphics.BOTTOM, true);
							sprites[6].drawText(CanvasBase.graphics, CanvasBase.getString(91), 70, 317, Graphics.LEFT | Graphics.BOTTOM, true);
							sprites[6].drawText(CanvasBase.graphics, CanvasBase.getString(92), 120, 317, Graphics.LEFT | Graphics.BOTTOM, true);
						}
					}
				}
				break;

			case 6:
				if (phase == 0)
				{
					subState = 8;
					redrawFlag = true;
				}
				if (phase == 3)
				{
					redrawFlag = true;
				}
				if (phase == 1)
				{
					frameTime = CanvasBase.frameDelta;
					updateTimers();
					if (handleCheats()) {
						redrawFlag = true;
					}
					Engine.step();
					updateMessageTimer();
					updatePanel();
					if (!isPanelActive())
					{
						GameObject.setMode(1);
						if (startedGameLoad)
						{
							GameObject.setStep(1);
						}
						else
						{
							GameObject.tick();
						}
						if (!hasLoadedChunk()) {
							GameData.refresh();
						}
					}
					moveShake();
				}
				if (phase == 2)
				{
					if (redrawFlag)
					{
						CanvasBase.clipRect(CanvasBase.graphics, 0, 0, 240, 320);
						if (isFlashing())
						{
							fillFlash(CanvasBase.graphics);
						}
						else
						{
							if (isBlackedOut())
							{
								fillBlack(CanvasBase.graphics);
							}
							else
							{
								CanvasBase.graphics.setColor(0);
								CanvasBase.fillRectAt(CanvasBase.graphics, 0, 0, 240, 320);
							}
							if (startedGameLoad) {
								GameObject.renderAll();
							}
							else {
								GameObject.renderScene();
							}
							drawMessage();
							drawPanel(false);
							drawFlash();
						}
					}
					if (!GameData.isHalted()) {
						redrawFlag = false;
					}
					if (hasLoadedChunk()) {
						redrawFlag = true;
					}
				}
				break;

			default:
				new StringBuffer().append("State [").append(state).append("] is undefined.");
				break;
		}
	}

	public static void setLockedSprites(byte[] data)
	{
		lockedSprites = new byte[data.length];
		System.arraycopy(data, 0, lockedSprites, 0, data.length);
	}

	private static boolean isSpriteLocked(int item, int world, int level)
	{
		if (lockedSprites == null)
		{
			return false;
		}
		if ((item < 0) || (world < 0) || (level < 0))
		{
			return false;
		}
		// one bit per item: 13 items per world, 65 per level row
		int i = level * 65 + world * 13 + item;
		int j = i / 8;
		if (j > lockedSprites.length - 1) {
			return false;
		}
		byte v = lockedSprites[j];
		byte mask = (byte)(1 << i % 8);

		return (0x0 != (v & mask));
	}

	public static boolean isMenuItemLocked(int slot)
	{
		if ((slot < 18) || (slot > 30)) {
			return true;
		}
		if (sprites[slot] != null) {
			return false;
		}
		if ((allowSpecialItems) && ((19 == slot) || (29 == slot))) {
			return true;
		}
		if ((isSpriteLocked(slot - 18, indexOfLevel(currentWorld), currentLevel)) || (slot == 18)) {
			return true;
		}
		return false;
	}

	public static boolean isReady()
	{
		if (frozen) {
			return false;
		}
		return true;
	}

	public static boolean isFrozen()
	{
		return frozen;
	}

	private static void resetGameState()
	{
		loadComplete = false;
		pendingLoad = true;
		loadStep = 0;
		switch (subState)
		{
			case 0:
				loadSteps = 4;
				break;
			case 1:
				loadSteps = 4;
				break;
			case 2:
				loadSteps = 0;
				break;
			case 3:
				loadSteps = 0;
				break;
			case 4:
				loadSteps = 21;
				break;
			case 5:
				loadSteps = 4;
				break;
			case 6:
				loadSteps = 3;
				break;
			case 7:
				loadSteps = 10;
				break;
			default:
				break;
		}
		if ((subState == 4) && (sprites[17] == null))
		{
			CanvasBase.openPack("/F15.png");
			sprites[17] = loadSprite(2, 1, false, false, 17);
			CanvasBase.closePack();
		}
	}

	static void startIntro()
	{
		playSoundChannel(0, 2, false);
		Engine.runScript(findScript(GameData.introEvent));
		startedGameLoad = true;
	}

	private static void openPause()
	{
		Engine.runScript(findScript(GameData.pauseEvent));
		startedGameLoad = true;
	}

	public static int indexOfLevel(int idx)
	{
		if (indexTable == null) {
			return idx;
		}
		for (int i = 0; i < indexTable.length; i++) {
			if (indexTable[i] == idx) {
				return i;
			}
		}
		return -1;
	}

	public static void showWarning()
	{
		if (fullVersion) {
			return;
		}
		if ((!firstHint) && (unlockedLevel >= 1))
		{
			showMessage(CanvasBase.getString(59), 3000, null, -1);
		}
	}

	public static void onMenuAction(int choice)
	{
		if (choice == 1)
		{
			if (fullVersion) {
				return;
			}
			if (firstHint)
			{
				showMessage(CanvasBase.getString(72), 1000, null, -1);
				return;
			}
			firstHint = true;
			saveProgress();
			showMessage(CanvasBase.getString(69), 1000, null, -1);
			return;
		}
		if (choice == 2)
		{
			if (secondHint)
			{
				queueMessage(86, -1, -1, -1);
				return;
			}
			secondHint = true;
			saveProgress();
			player.clearChoices();
			setNextState(4);
			showMessage(CanvasBase.getString(69), 1000, null, -1);
		}
	}

	private static void enterStageState(int result)
	{
		GameData.resultType = result;
		subState = 7;
		stateAfterLoad = 6;
		loadMode = 0;
		if (state == 3)
		{
			resetGameState();
			loadStep = -1;
			return;
		}
		setNextState(3);
	}

	private static void clearStageObjects(boolean all)
	{
		for (int id = 18; id <= 30; id++)
		{
			boolean locked = isSpriteLocked(id - 18, indexOfLevel(currentWorld), currentLevel);
			if (18 == id) {
				locked = true;
			}
			if ((all) || (!locked)) {
				clearSpriteAt(id);
			}
		}
		if (player != null) {
			player.animation.link = null;
		}
	}

	public static void clearSpriteAt(int slot)
	{
		if ((slot >= 0) && (slot < sprites.length)) {
			sprites[slot] = null;
		}
	}

	public static SpriteSheet loadSpriteFull(int id, int frames, boolean applyFrames, boolean reset, boolean looped, int slot)
	{
		return createSprite(id, frames, 0, 0, applyFrames, reset, looped, slot);
	}

	public static SpriteSheet loadSprite(int id, int frames, boolean applyFrames, boolean reset, int slot)
	{
		return createSprite(id, 1, 0, 0, applyFrames, reset, false, slot);
	}

	private static SpriteSheet createSprite(int id, int frameMask, int offsetX, int offsetY, boolean applyFrames, boolean reset,
			boolean looped, int slot)
	{
		byte[] data = CanvasBase.readResource(id);
		if (data.length <= 26) {
			return null;
		}
		SpriteSheet s = new SpriteSheet();
		s.load(data, 0);
		if (looped) {
			s.setLooped(true);
		}
		for (int l = 0; (frameMask >> l != 0) && (l < s.frameCount); l++) {
			if (((frameMask >> l & 1) != 0) && (applyFrames)) {
				s.setFrame(l, 0, -1, -1);
			}
		}
		if ((applyFrames) && (reset))
		{
			s.reset();
		}
		return s;
	}

	public static void loadPanelSprites()
	{
		CanvasBase.openPack("/F16.png");
		if (sprites[23] == null) {
			sprites[23] = loadSprite(5, 1, false, false, 23);
		}
		if (sprites[24] == null) {
			sprites[24] = loadSprite(6, 1, false, false, 24);
		}
		CanvasBase.closePack();
		CanvasBase.openPack("/F15.png");
		if (sprites[15] == null) {
			sprites[15] = loadSprite(0, 1, false, false, 15);
		}
		CanvasBase.closePack();
	}

	public static void setReadBuffer(byte[] data, int start)
	{
		if (readBuffer != null)
		{
			savedBuffer = readBuffer;
			savedReadPos = readPos;
		}
		readBuffer = data;
		if (start < 0) {
			start = 0;
		}
		readPos = start;
	}

	public static void restoreReadBuffer()
	{
		readBuffer = savedBuffer;
		readPos = savedReadPos;
	}

	public static int getReadPos()
	{
		return readPos;
	}

	public static boolean hasMoreData()
	{
		if (readPos < readBuffer.length) {
			return true;
		}
		return false;
	}

	public static boolean readBoolean()
	{
		return (readBuffer[readPos++] & 0xFF) == 1;
	}

	public static int readUnsignedByte()
	{
		return readBuffer[readPos++] & 0xFF;
	}

	public static int readUnsignedShort()
	{
		return (readBuffer[readPos++] & 0xFF) + ((readBuffer[readPos++] & 0xFF) << 8);
	}

	public static byte readByte()
	{
		return readBuffer[readPos++];
	}

	public static short readShort()
	{
		return (short)((readBuffer[readPos++] & 0xFF) + ((readBuffer[readPos++] & 0xFF) << 8));
	}

	public static int readInt()
	{
		return (readBuffer[readPos++] & 0xFF) | (readBuffer[readPos++] & 0xFF) << 8 | (readBuffer[readPos++] & 0xFF) << 16
				| (readBuffer[readPos++] & 0xFF) << 24;
	}

	public static void readInts(int[] dest, int offset, int count)
	{
		for (int i = 0; i < count; i++) {
			dest[i] = readInt();
		}
	}

	public static void skip(int count)
	{
		readPos += count;
	}

	private static void writeBoolean(boolean value)
	{
		readBuffer[(readPos++)] = (byte)(value ? 1 : 0);
	}

	public static void writeByte(int value)
	{
		readBuffer[(readPos++)] = (byte)value;
	}

	public static void writeShort(int value)
	{
		readBuffer[(readPos++)] = (byte)value;
		readBuffer[(readPos++)] = (byte)(value >> 8);
	}

	public static void writeInt(int value)
	{
		readBuffer[(readPos++)] = (byte)value;
		readBuffer[(readPos++)] = (byte)(value >> 8);
		readBuffer[(readPos++)] = (byte)(value >> 16);
		readBuffer[(readPos++)] = (byte)(value >>> 24);
	}

	public static void writeBytes(byte[] src, int offset, int count)
	{
		System.arraycopy(src, 0, readBuffer, readPos, count);
		readPos += count;
	}

	public static void writeInts(int[] src, int offset, int count)
	{
		for (int i = 0; i < count; i++) {
			writeInt(src[i]);
		}
	}

	public static int getNextWaypoint(int index)
	{
		if ((index >= 0) && (index < 256))
		{
			return nextWaypoints[index] & 0xFF;
		}
		System.out.println("" + index);
		return -1;
	}

	public static void loadNextWaypoints(byte[] data)
	{
		nextWaypoints = new byte[256];
		setReadBuffer(data, 0);
		int count = readUnsignedByte();
		for (int i = 0; i < count; i++)
		{
			int index = readUnsignedByte();
			nextWaypoints[index] = readByte();
		}
	}

	public static void loadWaypoints(byte[] data)
	{
		Engine.setTable(data, 0);
	}

	public static void loadStageData(byte[] data)
	{
		Engine.setTable(data, 4);
	}

	public static void loadItemData(byte[] data)
	{
		Engine.setTable(data, 1);
	}

	public static void loadChunkTable(byte[] data, int mode)
	{
		Engine.setTable(data, 2);
	}

	public static boolean isSpecialMode()
	{
		if ((loadMode == 2) || (loadMode == 3)) {
			return true;
		}
		return false;
	}

	public static void clearMessageAll()
	{
		resetCameraTarget();
		clearChoicesAll();
		resetPanels();
		messageText = null;
		messageTimer = -1;
		messageSprite = null;
		setAudioSuspended(true);
		for (GameObject obj = GameObject.objectList[0]; obj != null; obj = obj.next) {
			if (obj.type == 10) {
				targetRef = ((Target)obj);
			}
		}
		Target target = targetRef;
		if (target != null)
		{
			int v = collectedCounts[0];
			if (v > 0) {
				target.addItem(6, v, false);
			}
			v = collectedCounts[1];
			if (v > 0) {
				target.addItem(7, v, false);
			}
			v = collectedCounts[2];
			if (v > 0) {
				target.addItem(8, v, false);
			}
			v = collectedCounts[3];
			if (v > 0) {
				target.addItem(2, v, false);
			}
		}
		int idx = currentLevel;
		if ((idx >= 0) && (idx < 20) && (stageBytes != null) && (stageBytes[idx] != null))
		{
			new StringBuffer().append("\ufffd\ufffd\u0221\ufffd\u00fd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffdstage:").append(idx);
			setReadBuffer(stageBytes[idx], 0);
			short count = readShort();
			pendingStage = readShort();
			while (readPos < count)
			{
				short objId = readShort();
				int value = readInt();
				GameObject obj = GameObject.findObject(objId);
				if (obj != null) {
					obj.value = value;
				}
			}
			restoreReadBuffer();
		}
		if (!isSpecialMode()) {
			Engine.saveState(false, pendingStage);
		}
		Engine.runScript(pendingStage);
		pendingStage = -1;
	}

	static int[][] newIntRows(int rows)
	{
		return new int[rows][];
	}

	static int setRow(int[][] table, int idx, int[] data)
	{
		if ((table == null) || (data == null)) {
			return -1;
		}
		if ((idx < 0) || (idx >= table.length)) {
			return -1;
		}
		table[idx] = data;
		return idx;
	}

	static int[] getRow(int[][] table, int idx)
	{
		if (table == null) {
			return null;
		}
		if ((idx < 0) || (idx >= table.length)) {
			return null;
		}
		return table[idx];
	}

	static void initStageTable()
	{
		stageTable = new int[15][];
	}

	static int[] getStageRow(int idx)
	{
		return getRow(stageTable, idx);
	}

	static void readStageRecord()
	{
		int a = readByte();
		int b = readByte();
		int c = readByte();
		int d = readByte();
		int e = readShort();
		int f = readShort();
		int g = readShort();
		int h = readShort();
		int i = readBoolean() ? -1 : 1;
		int j = readByte();
		int k = readShort();
		int l = readShort();
		int m = readShort();
		int n = readShort();
		if (a > -1) {
			a += 18;
		}
		if (g > -1) {
			g += 18;
		}
		int[] row = new int[14];
		row[0] = a;
		row[1] = b;
		row[2] = c;
		row[3] = d;
		row[4] = e;
		row[5] = f;
		row[6] = g;
		row[7] = h;
		row[8] = i;
		row[9] = j;
		row[10] = (k << 8);
		row[11] = l;
		row[12] = m;
		row[13] = n;
		if (setRow(stageTable, row[2], row) < 0)
		{
			new StringBuffer().append("").append(row[2]);
		}
	}

	static void initItemTable()
	{
		itemTable = new int[30][];
	}

	static int[] getItemRow(int idx)
	{
		return getRow(itemTable, idx);
	}

	static int getItemType(int idx)
	{
		int[] row = getRow(itemTable, idx);
		if (row == null) {
			return 0;
		}
		return row[1];
	}

	static void readItemRecord()
	{
		int a = readByte();
		int b = readByte();
		int c = readShort();
		int d = readShort();
		int e = readShort();
		int f = readShort();
		int g = readByte();
		int h = readByte();
		int i = readByte();
		int j = readByte();
		int k = readByte();
		int l = readShort();
		int m = readShort();
		int n = readByte();
		int o = readByte();
		int p = readByte();
		if (n > -1) {
			n += 18;
		}
		int[] row = new int[16];
		row[0] = a;
		row[1] = b;
		row[2] = c;
		row[3] = d;
		row[4] = e;
		row[5] = f;
		row[6] = g;
		row[7] = h;
		row[8] = (i * 10);
		row[9] = j;
		row[10] = k;
		row[11] = l;
		row[12] = m;
		row[13] = n;
		row[14] = o;
		row[15] = p;
		if (setRow(itemTable, row[0], row) < 0)
		{
			new StringBuffer().append("").append(row[2]);
		}
	}

	public static final String wrapText(String text, int flags, int xMargin)
	{
		if (flags < 0) {
			flags = 255;
		}
		return new StringBuffer().append((char)flags).append(text).append('\u0001').toString();
	}

	public static boolean rectsOverlap(int[] a, GameObject objA, int[] b, GameObject objB)
	{
		int ax = a[0];
		int ay = a[1];
		if (objA != null)
		{
			ax += objA.getX();
			ay += objA.getY();
		}
		int ax2 = ax + a[2];
		int ay2 = ay + a[3];
		int bx = b[0];
		int by = b[1];
		if (objB != null)
		{
			bx += objB.getX();
			by += objB.getY();
		}
		int bx2 = bx + b[2];
		int by2 = by + b[3];
		return CanvasBase.inRect(ax, ay, ax2, ay2, bx, by, bx2, by2);
	}

	public static int toPixels(int x)
	{
		return CanvasBase.toWorld(x);
	}

	public static int toFixed(int x)
	{
		return x << 8;
	}

	static long distanceSq(int ax, int ay, int bx, int by)
	{
		long dx = ax - bx;
		long dy = ay - by;
		return dx * dx + dy * dy;
	}

	public static int approxDist(int dx, int dy)
	{
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int biggest;
		int smallest;
		if (dx < dy)
		{
			smallest = dx;
			biggest = dy;
		}
		else
		{
			smallest = dy;
			biggest = dx;
		}
		// shift-and-add approximation of sqrt(dx*dx + dy*dy)
		return (biggest << 8) + (biggest << 3) - (biggest << 4) - (biggest << 1) + (smallest << 7)
				- (smallest << 5) + (smallest << 3) - (smallest << 1) >> 8;
	}

	public static int blendColor(int color1, int color2, int value)
	{
		int a1 = color1 >>> 24;
		int r1 = color1 >> 16 & 0xFF;
		int g1 = color1 >> 8 & 0xFF;
		int b1 = color1 & 0xFF;
		int a2 = color2 >>> 24;
		int r2 = color2 >> 16 & 0xFF;
		int g2 = color2 >> 8 & 0xFF;
		int b2 = color2 & 0xFF;
		int r = r1 + (r2 - r1) * value / 100 & 0xFF;
		int g = g1 + (g2 - g1) * value / 100 & 0xFF;
		int b = b1 + (b2 - b1) * value / 100 & 0xFF;
		int a = a1 + (a2 - a1) * value / 100 & 0xFF;
		int color = a << 24 | r << 16 | g << 8 | b;
		return color;
	}

	public static int angleBetween(int ax, int ay, int bx, int by)
	{
		int x1 = CanvasBase.toWorld(ax);
		int y1 = CanvasBase.toWorld(ay);
		int x2 = CanvasBase.toWorld(bx);
		int y2 = CanvasBase.toWorld(by);
		int x = x2 - x1;
		int y = -(y2 - y1);
		x <<= 8;
		y <<= 8;
		int bearing = CanvasBase.bearing(x, y);
		bearing *= 360;
		bearing >>= 8;
		int ang;
		if (bearing <= 90) {
			ang = 90 - bearing;
		} else {
			ang = 90 + (360 - bearing);
		}
		return ang;
	}

	public static int[] unionRect(int[] a, int[] b)
	{
		if ((a == null) || (b == null)) {
			return null;
		}
		int[] res = new int[4];
		res[0] = Math.min(a[0], b[0]);
		res[1] = Math.min(a[1], b[1]);
		res[2] = Math.max(a[2], b[2]);
		res[3] = Math.max(a[3], b[3]);
		return res;
	}

	public static void saveProgress()
	{
		byte[] buf = new byte[45];
		setReadBuffer(buf, 0);
		writeByte(6);
		writeByte(settingsVersion);
		writeBoolean(soundEnabled);
		writeByte(0);
		writeBoolean(musicEnabled);
		writeBoolean(sfxEnabled);
		writeByte(unlockedLevel);
		writeBoolean(firstHint);
		writeBoolean(secondHint);
		writeShort(score);
		writeInts(collectedCounts, 0, 8);
		restoreReadBuffer();
		CanvasBase.writeStore("", buf);
	}

	public static void loadSoundBank()
	{
		try
		{
			CanvasBase.openResource("/F0.png");
			if (preloadSounds) {
				soundData = new byte[12][];
			}
			soundTypes = new int[12];
			CanvasBase.openPack("/F9.png");
			for (int i = 0; i < 12; i++)
			{
				if (preloadSounds) {
					soundData[i] = CanvasBase.readResource(i);
				} else {
					CanvasBase.readResource(i);
				}
				soundTypes[i] = CanvasBase.lastTag;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void loadSound(int id)
	{
		if ((id < 0) || (id >= 12)) {
			return;
		}
		int type = soundTypes[id];
		byte[] data;
		if (preloadSounds) {
			data = soundData[id];
		} else {
			CanvasBase.openPack("/F9.png");
			data = CanvasBase.readResource(id);
		}
		if ((data == null) || (data.length <= 0)) {
			return;
		}
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			if (type == 0)
			{
				audioPlayer = Manager.createPlayer(bais, "audio/x-wav");
			}
			else
			{
				audioPlayer = Manager.createPlayer(bais, "audio/midi");
			}
			audioPlayer.realize();
			bais.close();
		}
		catch (Exception e) {}
	}

	public static void playSound(int id)
	{
		playSoundChannel(1, id, false);
	}

	public static void playSoundOn(int id, boolean loop)
	{
		playSoundChannel(0, id, loop);
	}

	public static void playSoundChannel(int channel, int id, boolean loop)
	{
		if (!soundEnabled) {
			return;
		}
		if (id < 0) {
			return;
		}
		if ((id < 0) || (id >= 12)) {
			return;
		}
		if (soundTypes == null) {
			return;
		}
		int priority = soundPriority[id];
		if (soundTypes[id] == 1)
		{
			if ((preloadSounds) && ((soundData == null) || (soundData[id] == null))) {
				return;
			}
			if ((audioPlayer != null) && (playingSound >= 0) && (audioPlayer.getState() == Player.STARTED) && ((soundPriority[playingSound] > priority) || (playingSound == id))) {
				return;
			}
			if (audioPlayer == null) {
				loadSound(id);
			}
			else if (releasePlayers) {
				stopSound();
				loadSound(id);
			}
			if (audioPlayer != null)
			{
				if (loop) {
					audioPlayer.setLoopCount(-1);
				}
				else {
					audioPlayer.setLoopCount(1);
				}
				loopFlag = loop;
				try
				{
					if ((platformFlags & 0xFF) == 19) {
						audioPlayer.realize();
					}
					audioPlayer.start();
				}
				catch (MediaException e)
				{
					throw new RuntimeException(e.toString());
				}
				currentSoundId = id;
				playingSound = id;
			}
			return;
		}
		if (soundTypes[id] == 0)
		{
			if ((preloadSounds) && ((soundData == null) || (soundData[id] == null))) {
				return;
			}
			if ((audioPlayer != null) && (playingSoundSfx >= 0) && (audioPlayer.getState() == Player.STARTED) && ((soundPriority[playingSoundSfx] > priority) || (playingSoundSfx == id))) {
				return;
			}
			if ((audioPlayer != null) && (audioPlayer.getState() == Player.STARTED))
			{
				queuedSound = id;
				queuedSoundTimer = 8;
				return;
			}
			stopSound();
			loadSound(id);
			if (audioPlayer != null)
			{
				try
				{
					if ((platformFlags & 0xFF) == 19) {
						audioPlayer.realize();
					}
					audioPlayer.start();
				}
				catch (MediaException e)
				{
					throw new RuntimeException(e.toString());
				}
				playingSoundSfx = id;
			}
		}
	}

	public static final void stopSound()
	{
		try
		{
			if (audioPlayer != null)
			{
				if ((audioPlayer.getState() == Player.STARTED) && ((platformFlags & 0xFF) == 19)) {
					audioPlayer.close();
				}
				audioPlayer.stop();
				if ((audioPlayer.getState() == Player.PREFETCHED) && (releasePlayers)) {
					audioPlayer.deallocate();
				}
				if (releasePlayers) {
					audioPlayer = null;
				}
			}
			playingSound = -1;
		}
		catch (Exception e)
		{
			playingSound = -1;
		}
		queuedSound = -1;
		queuedSoundTimer = 0;
		try
		{
			if (audioPlayer != null)
			{
				if ((audioPlayer.getState() == Player.STARTED) && ((platformFlags & 0xFF) == 19)) {
					audioPlayer.close();
				}
				audioPlayer.stop();
				if ((audioPlayer.getState() == Player.PREFETCHED) && (releasePlayers)) {
					audioPlayer.deallocate();
				}
				if (releasePlayers) {
					audioPlayer = null;
				}
			}
			playingSoundSfx = -1;
		}
		catch (Exception e)
		{
			playingSoundSfx = -1;
		}
	}

	static void setSoundOption(int channel, int mode)
	{
		int ch;
		boolean enabled;
		if (mode == 1)
		{
			ch = channel;
			enabled = false;
		}
		else if (mode == 2)
		{
			ch = channel;
			enabled = true;
		}
		else
		{
			if (mode != 0) {
				return;
			}
			if ((channel == 0) || (channel == 2))
			{
				setSoundChannel(channel, !soundEnabled);
				return;
			}
			if (channel != 1) {
				return;
			}
			ch = channel;
			if (!musicEnabled) {
				enabled = true;
			} else {
				enabled = false;
			}
		}
		setSoundChannel(ch, enabled);
	}

	private static void setSoundChannel(int channel, boolean enabled)
	{
		if ((channel == 0) || (channel == 2))
		{
			soundEnabled = enabled;
			if (!enabled)
			{
				stopSound();
				return;
			}
			if (channel == 0) {
				playSoundChannel(0, 0, true);
			} else if (channel == 2) {
				playSoundChannel(1, 6, false);
			}
		}
		else if (channel == 1)
		{
			musicEnabled = enabled;
		}
	}

	private static void saveLastSound()
	{
		try
		{
			if ((soundEnabled) && (playingSound >= 0) && (playingSound < 12) && (audioPlayer != null) && (audioPlayer.getState() == Player.STARTED)) {
				soundToResume = playingSound;
			}
			stopSound();
		}
		catch (Exception e)
		{
			soundToResume = -1;
		}
	}

	static void setAudioSuspended(boolean suspended)
	{
		if (suspended)
		{
			soundPaused = true;
		}
		else
		{
			soundPaused = false;
			if (player != null) {
				player.setTargetState(0);
			}
		}
	}

	static void setPlayer(Target obj)
	{
		player = obj;
		if (obj != null)
		{
			lastTargetX = player.getX();
			lastTargetY = player.getY();
		}
	}

	static void enterStage(int typeId)
	{
		if (player != null) {
			player.setTargetState(0);
		}
		GameObject obj = GameObject.createObject(typeId, 10);
		setPlayer((Target)obj);
		if (player != null)
		{
			player.setTargetState(0);
			setCameraTarget(player, 500);
		}
	}

	static void loadTileMap(int index)
	{
		int cols = Animator.getColumns(2);
		int rows = Animator.getRows(2);
		tileLayer = null;
		tileLayer = new byte[cols][rows];
	}

	static void decodeTileMap(int index)
	{
		for (int x = 0; x < tileLayer.length; x++)
		{
			for (int y = 0; y < tileLayer[x].length; y++)
			{
				int val = Animator.getCell(4, x, y) & 0xFF;
				int dst;
				switch (val)
				{
					case 2:
						dst = 9;
						break;
					case 3:
						dst = 16;
						break;
					case 4:
						dst = 1;
						break;
					case 255:
						dst = 0;
						break;
					default:
						dst = 0;
						break;
				}
				tileLayer[x][y] = (byte)dst;
			}
		}
	}

	static boolean isWallAt(int x, int y)
	{
		return isTileFlag(x >> 4, y >> 4, 17);
	}

	static boolean isBlockedAt(int x, int y)
	{
		return isTileFlag(x >> 4, y >> 4, 17);
	}

	static boolean isNearWall(int ax, int ay, int unused)
	{
		int al = ax - 8;
		int at = ay - 8;
		int ar = ax + 7;
		int ab = ay + 7;
		if (isTileFlag(ax >> 4, ay >> 4, 17)) {
			return true;
		}
		if (isTileFlag(al >> 4, ab >> 4, 17)) {
			return true;
		}
		if (isTileFlag(ar >> 4, ab >> 4, 17)) {
			return true;
		}
		if (isTileFlag(al >> 4, at >> 4, 17)) {
			return true;
		}
		if (isTileFlag(ar >> 4, at >> 4, 17)) {
			return true;
		}
		return false;
	}

	static boolean isTileFlag(int tx, int ty, int flag)
	{
		if ((tileLayer == null) || (tx >= tileLayer.length) || (tx < 0)) {
			return true;
		}
		if ((ty >= tileLayer[tx].length) || (ty < 0)) {
			return true;
		}
		if ((tileLayer[tx][ty] & flag) != 0) {
			return true;
		}
		return false;
	}

	static int toTileX(int x)
	{
		return x >> 4;
	}

	static int toTileCoord(int tx)
	{
		return tx << 4;
	}

	public static void resetScripts()
	{
		roomScriptCount = 0;
		globalScriptCount = 0;
		scripts = new byte[250][];
		pendingStage = -1;
	}

	public static void clearRoomScripts()
	{
		for (int i = 50; i < 50 + roomScriptCount; i++) {
			scripts[i] = null;
		}
		roomScriptCount = 0;
		pendingStage = -1;
	}

	public static void addScript(int size, boolean global)
	{
		if (!global)
		{
			if (roomScriptCount + 50 >= 250) {
				return;
			}
			scripts[(roomScriptCount + 50)] = new byte[size + 1];
			System.arraycopy(readBuffer, readPos - 1, scripts[(roomScriptCount + 50)], 0, size + 1);
			roomScriptCount += 1;
		}
		else
		{
			if (globalScriptCount >= 50) {
				return;
			}
			scripts[globalScriptCount] = new byte[size + 1];
			System.arraycopy(readBuffer, readPos - 1, scripts[globalScriptCount], 0, size + 1);
			globalScriptCount += 1;
		}
		skip(size);
	}

	public static void releaseScripts()
	{
		scripts = null;
		roomScriptCount = 0;
		globalScriptCount = 0;
		pendingStage = -1;
	}

	public static int findScript(int id)
	{
		try
		{
			// ids from 1000 up live in the first 50 slots, the rest from slot 50 on
			if (id >= 1000)
			{
				if (globalScriptCount < 0) {
					return -1;
				}
				for (int i = 0; i < globalScriptCount; i++) {
					if ((scripts[i] != null) && (CanvasBase.readShortAt(scripts[i], 1) == id)) {
						return i;
					}
				}
				return -1;
			}
			if (roomScriptCount < 0) {
				return -1;
			}
			for (int i = 50; i < 50 + roomScriptCount; i++) {
				if ((scripts[i] != null) && (CanvasBase.readShortAt(scripts[i], 1) == id)) {
					return i;
				}
			}
			return -1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	public static int mapSectionIndex(int logical)
	{
		if (logical < sectionSizes[0]) {
			return logical;
		}
		if (sectionSizes.length > 1)
		{
			int phys = logical;
			for (int i = 1; (i < sectionSizes.length) && (phys - sectionSizes[(i - 1)] - 1 >= 0); i++) {
				phys -= sectionSizes[(i - 1)] + 1;
			}
			return phys + 157 + 1;
		}
		return logical;
	}

	private static void resetPanels()
	{
		queueIds = new int[15];
		for (int i = 0; i < queueIds.length; i++) {
			queueIds[i] = -1;
		}
		queueScripts = new int[15];
		queueIcons = new int[15];
		queueParams = new int[15];
		queueHead = 0;
		queueTail = 0;
		queueMode = 0;
		panelValues = null;
		panelTargetHeight = 0;
		panelTargetWidth = 0;
		panelHeight = 0;
		panelWidth = 0;
		if (sprites[3] != null)
		{
			panelSprite = new Animator();
			panelSprite.setSprite(sprites[3]);
			panelSprite.setAnim(13, -1);
		}
		if (sprites[15] != null)
		{
			panelIcon = new Animator();
			panelIcon.setSprite(sprites[15]);
		}
	}

	public static int queueMessage(int textId, int script, int icon, int param)
	{
		boolean full = (queueTail == queueHead) && (isPanelActive());
		if ((full) || (textId < 0)) {
			return -1;
		}
		int slot = queueTail;
		queueIds[queueTail] = mapSectionIndex(textId);
		queueScripts[queueTail] = script;
		queueIcons[queueTail] = icon;
		queueParams[queueTail] = param;
		setAudioSuspended(false);
		queueTail = ((queueTail + 1) % 15);
		if (!isPanelActive()) {
			tryStartPanel();
		}
		return slot;
	}

	private static void tryStartPanel()
	{
		boolean empty = (queueTail == queueHead) && (!isPanelActive());
		if ((empty) || (queueIds == null) || (queueIds[queueHead] < 0)) {
			return;
		}
		queueMode = 1;
		drawPanel(true);
		panelHeight = 0;
		panelWidth = panelTargetWidth;
	}

	public static boolean isPanelActive()
	{
		if ((queueMode != 0) && (queueIds != null) && (queueIds[queueHead] >= 0)) {
			return true;
		}
		return false;
	}

	private static int mapPanelType(int type)
	{
		switch (type)
		{
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 3;
			case 5:
				return 5;
			default:
				return -1;
		}
	}

	private static void drawPanelBackground(int x, int y, int w, int h)
	{
		CanvasBase.clipRect(CanvasBase.graphics, 0, y, w, h);
		if (!useOutline)
		{
			CanvasBase.graphics.setColor(0xFF000000);
			CanvasBase.graphics.fillRect(0, y, w, h - 1);
		}
		else
		{
			CanvasBase.setAlpha(0xC0000000);
			CanvasBase.drawRectAt(CanvasBase.graphics, 0, y, w, h - 1);
		}
		CanvasBase.graphics.setColor(-1);
		CanvasBase.drawOutline(0, y, w, 0);
		CanvasBase.drawOutline(0, y + h - 1, w, 0);
	}

	private static void drawPanel(boolean measureOnly)
	{
		if (!isPanelActive()) {
			return;
		}
		// while the panel is still growing or shrinking only its background is drawn
		if ((!measureOnly) && ((panelTargetWidth != panelWidth) || (panelTargetHeight != panelHeight)))
		{
			int y = isPanelOwned() ? 190 : 215;
			drawPanelBackground(0, y - panelHeight / 2, panelWidth, panelHeight);
			return;
		}
		if (isPanelOwned())
		{
			String msg = CanvasBase.getString(queueIds[queueHead]);
			short[] msgLines = sprites[6].measure(msg, 164);
			short[] msgLines2 = new short[msgLines.length];
			System.arraycopy(msgLines, 0, msgLines2, 0, msgLines.length);
			int height = msgLines2[0] * (sprites[6].getCharHeight() + sprites[6].getSpacing()) - sprites[6].getSpacing();
			int totalHeight = height + 10;
			String[] optionText = new String[panelValues.length];
			short[][] optionLines = new short[panelValues.length][];
			int[] optionHeights = new int[panelValues.length];
			for (int i = 0; i < panelValues.length; i++)
			{
				optionText[i] = CanvasBase.getString(panelValues[i]);
				short[] lines = sprites[6].measure(optionText[i], 154);
				optionLines[i] = new short[lines.length];
				System.arraycopy(lines, 0, optionLines[i], 0, lines.length);
				optionHeights[i] = optionLines[i][0] * (sprites[6].getCharHeight() + sprites[6].getSpacing()) - sprites[6].getSpacing();
				totalHeight += optionHeights[i] + 5;
			}
			totalHeight += 20;
			if (totalHeight < 100) {
				totalHeight = 100;
			}
			if (!measureOnly)
			{
				int panelY = 190 - totalHeight / 2;
				drawPanelBackground(0, panelY, 240, totalHeight);
				int y = panelY + 10;
				sprites[6].setMode(1);
				sprites[6].drawMetrics(CanvasBase.graphics, msg, msgLines2, 70, y, 0, -1, Graphics.LEFT | Graphics.TOP, -1);
				y += height + 10;
				for (int i = 0; i < panelValues.length; i++)
				{
					int y2 = y + optionHeights[i] / 2;
					if (i == selectedChoice)
					{
						CanvasBase.graphics.setColor(0xFFFF00);
						CanvasBase.graphics.fillTriangle(72, y2 - 2, 72, y2 + 2, 76, y2);
						sprites[6].setMode(1);
					}
					else
					{
						sprites[6].setMode(0);
					}
					sprites[6].drawMetrics(CanvasBase.graphics, optionText[i], optionLines[i], 80, y2, 0, -1, Graphics.LEFT | Graphics.VCENTER, -1);
					y += optionHeights[i] + 5;
				}
				if (panelSprite != null)
				{
					panelSprite.setPosition(233, panelY + totalHeight - 5 + 4);
					panelSprite.paint();
				}
				CanvasBase.clipRect(CanvasBase.graphics, 0, 0, 240, 320);
				if (panelIcon != null)
				{
					panelIcon.setPosition(240, panelY);
					panelIcon.paint();
				}
				return;
			}
			panelTargetWidth = 240;
			panelTargetHeight = totalHeight;
		}
		else
		{
			String msg = CanvasBase.getString(queueIds[queueHead]);
			sprites[6].setMode(1);
			short[] msgLines = sprites[6].measure(msg, 210);
			int height = msgLines[0] * (sprites[6].getCharHeight() + sprites[6].getSpacing()) - sprites[6].getSpacing() + 20;
			if (height < 86) {
				height = 86;
			}
			if (measureOnly)
			{
				panelTargetWidth = 240;
				panelTargetHeight = height;
				return;
			}
			int y = 215 - height / 2;
			drawPanelBackground(0, y, 240, height);
			sprites[6].setMode(1);
			sprites[6].drawMetrics(CanvasBase.graphics, msg, msgLines, 120, 215, 0, -1, Graphics.HCENTER | Graphics.VCENTER, -1);
			if (panelSprite != null)
			{
				panelSprite.setPosition(233, y + height - 5 + 4);
				panelSprite.paint();
			}
			CanvasBase.clipRect(CanvasBase.graphics, 0, 0, 240, 320);
			int icon = mapPanelType(queueIcons[queueHead]);
			if (icon >= 0)
			{
				panelIcon.setAnim(icon, -1);
				panelIcon.setPosition(120, y);
				panelIcon.paint();
			}
		}
	}

	private static void updatePanel()
	{
		if (!isPanelActive())
		{
			tryStartPanel();
			return;
		}
		if (queueMode == 1)
		{
			if (panelHeight < panelTargetHeight)
			{
				panelHeight += panelTargetHeight / 3;
				panelHeight = Math.min(panelTargetHeight, panelHeight);
			}
			if (panelHeight >= panelTargetHeight) {
				queueMode = 2;
			}
		}
		else if (queueMode == 3)
		{
			if (panelHeight > 0)
			{
				panelHeight -= panelTargetHeight / 3;
				panelHeight = Math.max(0, panelHeight);
			}
			if (panelHeight <= 0)
			{
				if (isPanelOwned())
				{
					int selection = selectedChoice;
					panelValues = null;
					selectedChoice = -1;
					if (selection == cancelOption)
					{
						if (cancelScript > 0)
						{
							if (hasLoadedChunk()) {
								unloadChunk(currentDataIndex);
							}
							Engine.runScript(findScript(cancelScript));
						}
					}
					else if (confirmScript > 0)
					{
						if (hasLoadedChunk()) {
							unloadChunk(currentDataIndex);
						}
						Engine.runScript(findScript(confirmScript));
					}
				}
				setAudioSuspended(true);
				queueMode = 0;
				queueIds[queueHead] = -1;
				if (queueScripts[queueHead] > 0) {
					Engine.runScript(findScript(queueScripts[queueHead]));
				}
				queueScripts[queueHead] = -1;
				queueIcons[queueHead] = -1;
				queueParams[queueHead] = -1;
				panelTargetHeight = 0;
				panelTargetWidth = 0;
				panelHeight = 0;
				panelWidth = 0;
				queueHead = ((queueHead + 1) % 15);
				tryStartPanel();
				redrawFlag = true;
			}
		}
		else if (queueMode == 2)
		{
			if (panelSprite != null) {
				panelSprite.advance(CanvasBase.frameDelta);
			}
			if (panelIcon != null) {
				panelIcon.advance(CanvasBase.frameDelta);
			}
			if (isPanelOwned())
			{
				if ((CanvasBase.isKeyDown(8)) || (CanvasBase.isKeyDown(1)))
				{
					selectedChoice = ((selectedChoice - 1 + panelValues.length) % panelValues.length);
				}
				else if ((CanvasBase.isKeyDown(14)) || (CanvasBase.isKeyDown(2)))
				{
					selectedChoice = ((selectedChoice + 1) % panelValues.length);
				}
				if ((CanvasBase.isKeyDown(5)) || (CanvasBase.isKeyDown(11)))
				{
					CanvasBase.resetFlags();
					queueMode = 3;
				}
			}
			else if ((CanvasBase.isKeyDown(5)) || (CanvasBase.isKeyDown(11)))
			{
				queueMode = 3;
				CanvasBase.resetFlags();
			}
		}
		else
		{
			System.out.println("" + queueMode);
		}
	}

	private static boolean isPanelOwned()
	{
		if ((panelValues != null) && (selectQueueSlot == queueHead)) {
			return true;
		}
		return false;
	}

	public static int queueChoice(int textId, int icon, int param, int[] items, int itemCount, int cancelOption, int cancelScript, int confirmScript)
	{
		int slot = queueMessage(textId, -1, icon, param);
		if (slot >= 0)
		{
			if ((panelValues == null) || (panelValues.length != itemCount)) {
				panelValues = new int[itemCount];
			}
			for (int i = 0; i < itemCount; i++) {
				panelValues[i] = mapSectionIndex(items[i]);
			}
			GameScreen.cancelOption = cancelOption;
			GameScreen.cancelScript = cancelScript;
			GameScreen.confirmScript = confirmScript;
			selectQueueSlot = slot;
			selectedChoice = 0;
		}
		return slot;
	}

	public static void showMessageAt(int id, int delay)
	{
		if (id >= 0) {
			showMessage(CanvasBase.getString(id + 158), delay, null, -1);
		}
	}

	public static void showMessage(String text, int timer)
	{
		showMessage(text, timer, null, -1);
	}

	public static void showMessage(String text, int timer, SpriteSheet sprite, int animId)
	{
		if (text == null) {
			return;
		}
		messageText = text;
		messageTimer = timer;
		if ((sprite != null) && (animId >= 0))
		{
			messageSprite = new Animator();
			messageSprite.setSprite(sprite);
			messageSprite.setAnim(animId, -1);
			return;
		}
		messageSprite = null;
	}

	public static void clearMessage()
	{
		messageText = null;
		messageTimer = 0;
		messageSprite = null;
		redrawFlag = true;
	}

	public static boolean hasMessage()
	{
		if (messageText != null) {
			return true;
		}
		return false;
	}

	private static void drawMessage()
	{
		if (!hasMessage()) {
			return;
		}
		int minHeight = 0;
		int textX = 120;
		int maxWidth = 190;
		int anchor = Graphics.HCENTER | Graphics.VCENTER;
		if (messageSprite != null)
		{
			minHeight = 38;
			textX = 68;
			maxWidth = 147;
			anchor = Graphics.LEFT | Graphics.VCENTER;
		}
		sprites[6].setMode(1);
		short[] lines = sprites[6].measure(messageText, maxWidth);
		int msgHeight = (sprites[6].getSpacing() + sprites[6].getCharHeight()) * lines[0];
		int boxHeight = Math.max(msgHeight, minHeight);
		boxHeight += 10;
		CanvasBase.clipRect(CanvasBase.graphics, 20, 55, 200, boxHeight);
		if (useOutline)
		{
			CanvasBase.setAlpha(0x7F000000);
			CanvasBase.drawRectAt(CanvasBase.graphics, 20, 55, 199, boxHeight - 1);
		}
		CanvasBase.graphics.setColor(-1);
		CanvasBase.drawOutline(20, 55, 199, boxHeight - 1);
		sprites[6].drawMetrics(CanvasBase.graphics, messageText, lines, textX, 55 + boxHeight / 2, 0, -1, anchor, -1);
		if (messageSprite != null)
		{
			int frame = messageSprite.getSprite().getFrame(messageSprite.getAnim(), 0);
			int[] bounds = new int[4];
			messageSprite.getSprite().getBounds(bounds, frame, 0, 0, 0);
			messageSprite.getSprite().draw(CanvasBase.graphics, frame, 44 - (bounds[2] + bounds[0]) / 2, 79 - (bounds[3] + bounds[1]) / 2 + 1, 0, 0, 0);
		}
		CanvasBase.clipRect(CanvasBase.graphics, 0, 0, 240, 320);
	}

	private static void updateMessageTimer()
	{
		if (!hasMessage()) {
			return;
		}
		messageTimer -= frameTime;
		if (messageTimer <= 0) {
			clearMessage();
		}
	}

	static void startTransition(int type, int value, int duration)
	{
		transitionMode = 0;
		transitionTimer = duration;
		transitionType = type;
		transitionValue = value;
		transitionDuration = duration;
		if (transitionType == 0)
		{
			transitionValue = 0;
			transitionTimer = 0;
			transitionDuration = 1;
		}
	}

	static boolean isFadeIdle()
	{
		if (transitionMode == 0) {
			return true;
		}
		return false;
	}

	static void updateTransition()
	{
		if (transitionMode == 0)
		{
			transitionTimer -= frameTime;
			if (transitionTimer <= 0) {
				transitionMode = 1;
			}
		}
	}

	private static void resetTransition()
	{
		transitionMode = -1;
		transitionTimer = 0;
		transitionType = 0;
		transitionValue = 0;
		transitionDuration = 1;
	}

	private static int mapLevelSlot(int id)
	{
		int slot = -1;
		if ((id >= 18) && (id <= 30)) {
			slot = id + 0 - 18;
		} else if ((id >= 0) && (id <= 5)) {
			slot = id + 13;
		} else if ((id >= 11) && (id <= 14)) {
			slot = id + 19 - 11;
		} else if ((id >= 15) && (id <= 17)) {
			slot = id + 23 - 15;
		}
		return slot;
	}

	static void setSpriteSlot(int id, SpriteSheet spr)
	{
		if (spriteTable == null) {
			return;
		}
		int slot = mapLevelSlot(id);
		if ((slot >= 0) && (slot < spriteTable.length)) {
			spriteTable[slot] = spr;
		}
	}

	static void clearSpriteSlot(int id)
	{
		if (spriteTable == null) {
			return;
		}
		int slot = mapLevelSlot(id);
		if ((slot >= 0) && (slot < spriteTable.length) && (spriteTable[slot] != null)) {
			spriteTable[slot] = null;
		}
	}

	static void registerGameObjects()
	{
		for (int type = 0; type < 2; type++)
		{
			for (GameObject obj = GameObject.objectList[type]; obj != null; obj = obj.next)
			{
				addGameObject(obj);
			}
		}
	}

	private static void addGameObject(GameObject obj)
	{
		if ((obj != null) && (gameObjectCount < gameObjects.length)) {
			gameObjects[(gameObjectCount++)] = obj;
		}
	}

	static boolean hasLoadedChunk()
	{
		if (currentDataIndex >= 0) {
			return true;
		}
		return false;
	}

	static void clearStage()
	{
		for (int i = 0; i < gameObjectCount; i++) {
			gameObjects[i] = null;
		}
		gameObjectCount = 1;
		for (int i = 0; i < spriteTable.length; i++) {
			spriteTable[i] = null;
		}
		chunkData = null;
		spawnOffsets = null;
		spawned = null;
		spawnSizes = null;
		spawnElapsed = null;
		spawnTypes = null;
		spawnFlags = null;
		spawnObjIdx = null;
		spawnTrackPos = null;
		spawnKeysDone = null;
		spawnKeyOffset = null;
		chunkIds = null;
		chunkCounts = null;
		currentDataIndex = -1;
		resetTransition();
		currentMarker = null;
		isBusy = false;
	}

	static void loadChunkData(byte[] data)
	{
		if (data != null)
		{
			chunkData = data;
			setReadBuffer(data, 0);
			chunkTotal = readUnsignedByte();
			chunkIds = new short[chunkTotal];
			chunkCounts = new byte[chunkTotal];
			spawnTotal = 0;
			for (int i = 0; i < chunkTotal; i++)
			{
				chunkIds[i] = readShort();
				chunkCounts[i] = readByte();
				spawnTotal += chunkCounts[i];
			}
			spawnOffsets = new short[spawnTotal];
			spawned = new boolean[spawnTotal];
			spawnSizes = new short[spawnTotal];
			spawnElapsed = new int[spawnTotal];
			spawnTypes = new byte[spawnTotal];
			spawnFlags = new int[spawnTotal];
			spawnObjIdx = new int[spawnTotal];
			spawnTrackPos = new int[spawnTotal];
			spawnKeysDone = new int[spawnTotal];
			spawnKeyOffset = new int[spawnTotal];
			for (int i = 0; i < spawnTotal; i++)
			{
				spawnOffsets[i] = (short)readPos;
				spawnTypes[i] = readByte();
				spawnFlags[i] = readByte();
				if ((spawnTypes[i] == 2) || (spawnTypes[i] == 3)) {
					skip(2);
				}
				short links = readShort();
				for (int j = 0; j < links; j++)
				{
					skip(2);
					byte size = readByte();
					for (int k = 0; k < size; k++)
					{
						Engine.advance(readUnsignedByte());
					}
				}
				spawnSizes[i] = (short)(readPos - spawnOffsets[i]);
			}
			restoreReadBuffer();
		}
		for (int i = 18; i <= 30; i++) {
			setSpriteSlot(i, sprites[i]);
		}
		currentDataIndex = -1;
		transitionMode = -1;
		transitionTimer = 0;
		skipAllowed = false;
		currentMarker = null;
		isBusy = false;
	}

	private static void resetSpawn(int spawnIndex)
	{
		if ((spawnIndex >= spawnTotal) || (spawnIndex <= -1)) {
			return;
		}
		spawned[spawnIndex] = false;
		spawnKeysDone[spawnIndex] = 0;
		spawnKeyOffset[spawnIndex] = 0;
		spawnTrackPos[spawnIndex] = -1;
		spawnElapsed[spawnIndex] = 0;
		if ((spawnObjIdx[spawnIndex] >= 0) && (gameObjects[spawnObjIdx[spawnIndex]] != null))
		{
			gameObjects[spawnObjIdx[spawnIndex]].setFlag(256, false);
			if (gameObjects[spawnObjIdx[spawnIndex]].hasFlag(512))
			{
				gameObjects[spawnObjIdx[spawnIndex]].destroy();
				gameObjects[spawnObjIdx[spawnIndex]] = null;
			}
		}
	}

	static int findChunk(int chunkId)
	{
		for (int i = 0; i < chunkTotal; i++)
		{
			if (chunkIds[i] == chunkId) {
				return i;
			}
		}
		return -1;
	}

	static int chunkOffset(int chunkIndex)
	{
		if ((chunkIndex >= chunkTotal) || (chunkIndex <= -1)) {
			return -1;
		}
		int offset = 0;
		for (int i = 0; i < chunkIndex; i++)
		{
			offset += chunkCounts[i];
		}
		return offset;
	}

	static boolean loadChunk(int chunkIndex)
	{
		return loadChunkInternal(chunkIndex, 0, false, false);
	}

	static boolean loadChunkInternal(int chunkIndex, int preroll, boolean skipped, boolean play)
	{
		if ((chunkIndex < 0) || (isBusy)) {
			return false;
		}
		if (preroll < 0) {
			preroll = 0;
		}
		unloadChunk(currentDataIndex);
		currentDataIndex = chunkIndex;
		isSkipped = skipped;
		isPlaying = play;
		currentMarker = null;
		skipAllowed = false;
		int first = chunkOffset(currentDataIndex);
		if (first < 0) {
			return false;
		}
		transitionMode = -1;
		if (!isSkipped) {
			setAudioSuspended(false);
		}
		for (int n = 0; n < chunkCounts[currentDataIndex]; n++)
		{
			int idx = first + n;
			if ((idx < spawnTotal) && (idx > -1))
			{
				resetSpawn(idx);
				spawned[idx] = true;
				setReadBuffer(chunkData, spawnOffsets[idx] + 2);
				switch (spawnTypes[idx])
				{
					case 2:
					{
						short id = readShort();
						int found = -1;
						for (int i = 0; i < gameObjectCount; i++)
						{
							if ((gameObjects[i] != null) && (gameObjects[i].id == id))
							{
								found = i;
								break;
							}
						}
						spawnObjIdx[idx] = found;
						gameObjects[spawnObjIdx[idx]].setFlag(256, true);
						break;
					}
					case 3:
					{
						short id = readShort();
						spawnObjIdx[idx] = gameObjectCount;
						int[] properties = { 0, 0, 0 };
						if (spriteTable[id] == sprites[23])
						{
							properties[2] = 999;
						}
						GameObject newObj = GameObject.create(14, properties);
						newObj.setSprite(spriteTable[id]);
						newObj.setFlag(512, true);
						newObj.setFlag(256, true);
						newObj.reset();
						addGameObject(newObj);
						break;
					}
					default:
						break;
				}
				skip(2);
				spawnTrackPos[idx] = readPos;
				if (play) {
					spawnFlags[idx] |= 2;
				} else {
					spawnFlags[idx] &= ~2;
				}
				restoreReadBuffer();
			}
		}
		isBusy = (preroll > 0);
		int savedTime = frameTime;
		// fast-forward the chunk scripts in fixed 62 ms steps
		frameTime = 62;
		for (int n = 0; n < chunkCounts[currentDataIndex]; n++)
		{
			int time = preroll * 100;
			do {
				Engine.tickSpawn(first + n, currentDataIndex);
			}
			while ((time -= frameTime) > frameTime);
		}
		frameTime = savedTime;
		isBusy = false;
		return true;
	}

	static void unloadChunk(int chunkIndex)
	{
		if (chunkIndex >= 0)
		{
			int first = chunkOffset(chunkIndex);
			if (first != -1)
			{
				for (int n = 0; n < chunkCounts[chunkIndex]; n++) {
					resetSpawn(first + n);
				}
			}
		}
		if (!isSkipped) {
			setAudioSuspended(true);
		}
		currentDataIndex = -1;
		setCameraTarget(player, 500);
		isSkipped = true;
		isPlaying = false;
		skipAllowed = false;
		resetTransition();
	}

	static boolean isChunkClear(int chunkIndex)
	{
		if (chunkIndex == -1) {
			return true;
		}
		int first = chunkOffset(chunkIndex);
		if (first == -1) {
			return true;
		}
		for (int n = 0; n < chunkCounts[chunkIndex]; n++)
		{
			if ((spawned[(first + n)]) && (spawnTrackPos[(first + n)] != -1) && ((spawnFlags[(first + n)] & 0x4) == 0))
			{
				return false;
			}
		}
		return true;
	}

	static void setObjectPos(GameObject obj, int x, int y)
	{
		if (obj == null) {
			return;
		}
		obj.setPosition(x, y);
		if (obj == player)
		{
			lastTargetX = player.getX();
			lastTargetY = player.getY();
		}
	}

	static void setObjectTarget(GameObject obj, int x, int y)
	{
		if (obj == null) {
			return;
		}
		if (obj.animation == null) {
			return;
		}
		obj.animation.setAnim(x, -1);
	}

	static void setObjectFlag(GameObject obj, int type, boolean enabled)
	{
		if (obj == null) {
			return;
		}
		if (enabled)
		{
			if ((obj.animation != null) && ((type & 0x1) != 0))
			{
				obj.animation.flags |= 2;
				obj.addFlags(4112);
			}
			if ((type & 0x800000) != 0) {
				obj.setFlag(64, true);
			}
		}
		else
		{
			if ((obj.animation != null) && ((type & 0x1) != 0))
			{
				obj.animation.flags &= ~2;
				obj.addFlags(8256);
			}
			if ((type & 0x800000) != 0) {
				obj.setFlag(64, false);
			}
		}
	}

	static boolean runScriptById(int index)
	{
		int idx;
		if ((idx = findScript(index)) < 0) {
			return false;
		}
		try
		{
			int payload = CanvasBase.readTypeAt(scripts[idx], 0);
			if ((isBusy) && ((payload == 63) || (payload == 64))) {
				return false;
			}
			Engine.runScript(idx);
			if (payload == 62) {
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static void clearChoicesAll()
	{
		choiceKeys = null;
		choiceElapsed = 0;
		choiceTimeLimit = 0;
		choiceSuccessEvent = -1;
		choiceFailEvent = -1;
		choiceState = 0;
		choiceSprites = null;
		choiceCursor = -1;
		choiceSlot = -1;
		choiceDone = true;
	}

	public static void setChoices(int key1, int key2, int key3, int timeLimit, int successEvent, int failEvent, int unused)
	{
		choiceKeys = new int[3];
		choiceKeys[0] = key1;
		choiceKeys[1] = key2;
		choiceKeys[2] = key3;
		choiceElapsed = 0;
		choiceTimeLimit = timeLimit;
		choiceSuccessEvent = successEvent;
		choiceFailEvent = failEvent;
		choiceState = 1;
		choiceSprites = new Animator[3];
		choiceCursor = 0;
		choiceSlot = 0;
		for (int i = 0; i < 3; i++)
		{
			if (choiceKeys[i] != 0)
			{
				int anim;
				switch (choiceKeys[i])
				{
					case 1:
						anim = 16;
						break;
					case 2:
						anim = 19;
						break;
					case 3:
					case 13:
					case 32:
						anim = 22;
						break;
					case 4:
						anim = 25;
						break;
					case 5:
					case 15:
					case 34:
						anim = 28;
						break;
					case 6:
					case 17:
					case 36:
						anim = 31;
						break;
					case 7:
					case 16:
					case 35:
						anim = 34;
						break;
					case 8:
						anim = 37;
						break;
					case 9:
					case 14:
					case 33:
						anim = 40;
						break;
					case 10:
						anim = 43;
						break;
					default:
						anim = -1;
						break;
				}
				if (anim >= 0)
				{
					choiceSprites[i] = new Animator();
					choiceSprites[i].setSprite(sprites[23]);
					choiceSprites[i].setAnim(anim, -1);
				}
			}
		}
		setAudioSuspended(false);
		choiceDone = false;
	}

	private static void finishChoices()
	{
		choiceElapsed = 0;
		choiceTimeLimit = 0;
		choiceKeys = null;
		choiceSprites = null;
		choiceCursor = -1;
		if (choiceState == 3)
		{
			Engine.runScript(findScript(choiceSuccessEvent));
		}
		else if (choiceState == 4)
		{
			Engine.runScript(findScript(choiceFailEvent));
		}
		choiceState = 0;
		choiceDone = true;
	}

	private static boolean hasChoices()
	{
		if (choiceState != 0) {
			return true;
		}
		return false;
	}

	private static void updateChoices()
	{
		if (!hasChoices()) {
			return;
		}
		if (player.isDead())
		{
			choiceState = 0;
			finishChoices();
			return;
		}
		if (choiceSprites != null)
		{
			for (int i = 0; i < 3; i++)
			{
				if (choiceSprites[i] != null) {
					advanceAnimator(choiceSprites[i]);
				}
			}
		}
		switch (choiceState)
		{
			case 0:
				return;
			case 1:
				choiceState = 2;
				return;
			case 2:
				choiceElapsed += CanvasBase.frameDelta;
				boolean chosen;
				switch (choiceKeys[choiceCursor])
				{
					case 1:
						chosen = CanvasBase.isKeyDown(6);
						break;
					case 2:
						chosen = CanvasBase.isKeyDown(7);
						break;
					case 3:
						chosen = CanvasBase.isKeyDown(8);
						break;
					case 4:
						chosen = CanvasBase.isKeyDown(9);
						break;
					case 5:
						chosen = CanvasBase.isKeyDown(10);
						break;
					case 6:
						chosen = CanvasBase.isKeyDown(11);
						break;
					case 7:
						chosen = CanvasBase.isKeyDown(12);
						break;
					case 8:
						chosen = CanvasBase.isKeyDown(13);
						break;
					case 9:
						chosen = CanvasBase.isKeyDown(14);
						break;
					case 10:
						chosen = CanvasBase.isKeyDown(15);
						break;
					case 11:
						chosen = CanvasBase.isKeyDown(16);
						break;
					case 12:
						chosen = CanvasBase.isKeyDown(17);
						break;
					case 13:
						chosen = CanvasBase.isKeyDown(1);
						break;
					case 14:
						chosen = CanvasBase.isKeyDown(2);
						break;
					case 15:
						chosen = CanvasBase.isKeyDown(3);
						break;
					case 16:
						chosen = CanvasBase.isKeyDown(4);
						break;
					case 17:
						chosen = CanvasBase.isKeyDown(5);
						break;
					case 32:
						chosen = (CanvasBase.isKeyDown(8)) || (CanvasBase.isKeyDown(1));
						break;
					case 33:
						chosen = (CanvasBase.isKeyDown(14)) || (CanvasBase.isKeyDown(2));
						break;
					case 34:
						chosen = (CanvasBase.isKeyDown(10)) || (CanvasBase.isKeyDown(3));
						break;
					case 35:
						chosen = (CanvasBase.isKeyDown(12)) || (CanvasBase.isKeyDown(4));
						break;
					case 36:
						chosen = (CanvasBase.isKeyDown(11)) || (CanvasBase.isKeyDown(5));
						break;
					default:
						chosen = false;
						break;
				}
				if (chosen)
				{
					if (choiceSprites[choiceCursor] != null) {
						choiceSprites[choiceCursor].setAnim(choiceSprites[choiceCursor].getAnim() + 1, 1);
					}
					int next = -1;
					for (int i = choiceCursor + 1; i < 3; i++)
					{
						if (choiceKeys[i] != 0)
						{
							next = i;
							break;
						}
					}
					if (next < 0)
					{
						choiceState = 3;
					}
					else
					{
						choiceElapsed = 0;
						choiceCursor = next;
					}
					CanvasBase.resetFlags();
					return;
				}
				if (choiceElapsed >= choiceTimeLimit)
				{
					for (int i = choiceCursor; i < 3; i++)
					{
						if (choiceSprites[i] != null) {
							choiceSprites[i].setAnim(choiceSprites[i].getAnim() + 2, 1);
						}
					}
					choiceState = 4;
					return;
				}
				break;
			case 3:
			case 4:
				if ((choiceSprites != null) && ((choiceSprites[choiceCursor] == null) || (choiceSprites[choiceCursor].isDone()))) {
					choiceSprites = null;
				}
				if (choiceSlot == 0) {
					choiceDone = true;
				}
				if ((choiceDone) && (choiceSprites == null)) {
					finishChoices();
				}
				break;
			default:
				break;
		}
	}

	public static boolean tryPickChoice(int chunkA, int stageA, int chunkB, int stageB)
	{
		if (choiceDone) {
			return false;
		}
		boolean loaded = false;
		if (3 == choiceState) {
			loaded = loadChunkInternal(findChunk(chunkA), stageA, false, false);
		} else if (4 == choiceState) {
			loaded = loadChunkInternal(findChunk(chunkB), stageB, false, false);
		}
		choiceDone = true;
		return loaded;
	}

	static void enterPanelMode()
	{
		CanvasBase.clearKeys();
		borderTimers = new int[3];
		blackoutTimer = 0;
		resetFlash();
	}

	static void exitPanelMode()
	{
		borderTimers = null;
		blackoutTimer = 0;
		resetFlash();
	}

	private static void drawFlash()
	{
		Graphics g = CanvasBase.graphics;
		if (borderTimers == null) {
			return;
		}
		for (int i = 0; i < 3; i++)
		{
			// blink the screen border while the timer runs
			if ((state == 4) && (borderTimers[i] > 0) && (System.currentTimeMillis() % 600L > 300L))
			{
				g.setColor(flashColors[i][0]);
				g.drawRect(0, 0, 239, 319);
				g.setColor(flashColors[i][1]);
				g.drawRect(1, 1, 237, 317);
				g.setColor(flashColors[i][2]);
				g.drawRect(2, 2, 235, 315);
				g.setColor(flashColors[i][3]);
				g.drawRect(3, 3, 233, 313);
			}
		}
	}

	private static void updateTimers()
	{
		if (borderTimers != null)
		{
			for (int i = 0; i < 3; i++)
			{
				if (borderTimers[i] > 0)
				{
					borderTimers[i] -= CanvasBase.frameDelta;
					if (borderTimers[i] <= 0) {
						borderTimers[i] = 0;
					}
				}
			}
		}
		if (blackoutTimer > 0)
		{
			blackoutTimer -= CanvasBase.frameDelta;
			if (blackoutTimer <= 0) {
				blackoutTimer = 0;
			}
		}
		if (flashTimer > 0)
		{
			flashTimer -= CanvasBase.frameDelta;
			if (flashTimer <= 0) {
				flashTimer = 0;
			}
		}
	}

	public static void setFlashTimer(int duration, int index)
	{
		if (borderTimers == null) {
			return;
		}
		borderTimers[index] = duration;
	}

	public static boolean isBlackedOut()
	{
		if (blackoutTimer > 0) {
			return true;
		}
		return false;
	}

	public static void setBlackoutTimer(int duration)
	{
		if (duration == -1) {
			duration = Integer.MAX_VALUE;
		}
		blackoutTimer = duration;
	}

	public static void clearBlackout()
	{
		blackoutTimer = 0;
	}

	private static void fillBlack(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	private static void resetFlash()
	{
		flashTimer = 0;
		flashColor = 0xFFFFFF;
	}

	private static boolean isFlashing()
	{
		if (flashTimer > 0) {
			return true;
		}
		return false;
	}

	public static void setFlash(int duration, int argb)
	{
		new StringBuffer().append("FlashScreen(").append(duration).append(",").append(Integer.toHexString(argb)).append(")");
		if (duration == -1) {
			duration = Integer.MAX_VALUE;
		}
		flashTimer = duration;
		flashColor = argb;
	}

	private static void fillFlash(Graphics g)
	{
		g.setColor(flashColor);
		g.fillRect(0, 0, 240, 320);
	}

	private static void resetCameraTarget()
	{
		cameraTarget = null;
		cameraVel[6] = 0;
		if (player != null)
		{
			cameraX = player.getX();
			cameraY = player.getY();
		}
		else
		{
			cameraX = 0;
			cameraY = 0;
		}
		setCameraTarget(player);
	}

	public static void setCameraTile(int tx, int ty)
	{
		setCamera(tx << 8, ty << 8);
	}

	public static void setCamera(int x, int y)
	{
		if (scrollEnabled)
		{
			if (x < 0)
			{
				x = 0;
			}
			else if (CanvasBase.toWorld(x) + 240 >= Animator.getWidth(2))
			{
				x = (Animator.getWidth(2) - 240) << 8;
			}
			if (y < 0)
			{
				y = 0;
			}
			else if (CanvasBase.toWorld(y) + 320 >= Animator.getHeight(2))
			{
				y = (Animator.getHeight(2) - 320) << 8;
			}
		}
		cameraX = x;
		cameraY = y;
	}

	static void setCameraTarget(GameObject obj)
	{
		if (obj != null)
		{
			cameraTarget = obj;
			return;
		}
		cameraTarget = null;
	}

	static void setCameraTarget(GameObject obj, int zoom)
	{
		if (obj != null) {
			cameraTarget = obj;
		}
	}

	private static void updateCamera()
	{
		if (cameraTarget != null) {
			// centre the 240x320 view on the target (fixed point, 8 fraction bits)
			setCamera(cameraTarget.x - 30720, cameraTarget.y - 40960);
		}
		moveShake();
		clampCamera();
	}

	private static void clampCamera()
	{
		if (!scrollEnabled) {
			return;
		}
		int x = CanvasBase.toWorld(cameraX);
		int y = CanvasBase.toWorld(cameraY);
		if (x > Animator.getWidth(2) - 240) {
			x = Animator.getWidth(2) - 240;
		}
		if (y > Animator.getHeight(2) - 320) {
			y = Animator.getHeight(2) - 320;
		}
		if (isSplitView)
		{
			int dstX;
			int dstY;
			if (camMode == 1)
			{
				dstX = x / 3 % Animator.getWidth(0);
				dstY = y * Animator.getHeight(0) / Animator.getHeight(1);
			}
			else if (camMode == 2)
			{
				dstX = x * Animator.getWidth(0) / Animator.getWidth(1);
				dstY = y * Animator.getHeight(0) / Animator.getHeight(1);
			}
			else if (camMode == 3)
			{
				dstX = x;
				dstY = y;
				if (dstX + 240 > Animator.getWidth(0)) {
					dstX = Animator.getWidth(0) - 240;
				}
				if (dstY + 320 > Animator.getHeight(0)) {
					dstY = Animator.getHeight(0) - 320;
				}
			}
			else
			{
				dstX = 0;
				dstY = 0;
			}
			Animator.scrollLayer(0, dstX, dstY);
		}
		for (int i = 1; i <= 2; i++) {
			if (sprites[(i + 7)] != null) {
				Animator.scrollLayer(i, x, y);
			}
		}
	}

	static void startShake(int duration, int ax, int ay, int radius)
	{
		cameraVel[6] = duration;
		CanvasBase.random();
		cameraVel[0] = 0 << 8;
		CanvasBase.random();
		cameraVel[1] = 0 << 8;
		cameraVel[4] = 1 << 8;
		cameraVel[5] = 1 << 8;
		cameraVel[2] = ((cameraVel[4] << 1) / 40);
		cameraVel[3] = ((cameraVel[5] << 1) / 40);
	}

	static void stopShake()
	{
		cameraVel[6] = 0;
	}

	private static void moveShake()
	{
		if (cameraVel[6] <= 0) {
			return;
		}
		int dt = frameTime;
		cameraVel[6] -= dt;
		if (cameraVel[6] <= 0) {
			cameraVel[6] = 0;
		}
		cameraVel[0] += cameraVel[2] * dt;
		if (Math.abs(cameraVel[0]) > Math.abs(cameraVel[4]))
		{
			if (cameraVel[2] > 0) {
				cameraVel[0] = cameraVel[4];
			} else {
				cameraVel[0] = (-cameraVel[4]);
			}
			cameraVel[2] = (-cameraVel[2]);
		}
		cameraVel[1] += cameraVel[3] * dt;
		if (Math.abs(cameraVel[1]) > Math.abs(cameraVel[5]))
		{
			if (cameraVel[3] > 0) {
				cameraVel[1] = cameraVel[5];
			} else {
				cameraVel[1] = (-cameraVel[5]);
			}
			cameraVel[3] = (-cameraVel[3]);
		}
		cameraX += cameraVel[0];
		cameraY += cameraVel[1];
	}

	static void setupLayer(int layer, int param)
	{
		boolean found = false;
		for (int i = 0; i < sectionIds.length; i++)
		{
			if (layer == sectionIds[i])
			{
				found = true;
				break;
			}
		}
		if (!found) {
			return;
		}
		int base;
		if (layer == 0)
		{
			if (isSpecialMode()) {
				return;
			}
			base = difficulty * 3;
		}
		else
		{
			base = 6 + (worldIndex - 2) * 12 + (layer - 1) * 3;
		}
		SpriteSheet tiles = sprites[layer + 7];
		if (layer == 4) {
			tiles = null;
		}
		byte[] data = CanvasBase.readResource(base + 1);
		Animator.loadLayer(layer, CanvasBase.readResource(base), data, CanvasBase.readResource(base + 2), tiles, param, 16, 0, 0);
	}

	public static int getMapWidth()
	{
		return Animator.getWidth(2);
	}

	public static int getMapHeight()
	{
		return Animator.getHeight(2);
	}

	private static void drawHud()
	{
		if ((player != null) && ((!hasLoadedChunk()) || (transitionMode == -1)))
		{
			SpriteSheet hud = sprites[15];
			int health = player.health;
			int maxHealth = player.bounds[3];
			int[] bounds = new int[4];
			hud.getBounds(bounds, 1, 0, 0, 0);
			int barW = bounds[2] - bounds[0];
			int barH = bounds[3] - bounds[1];
			int barX = bounds[0];
			int barY = bounds[1];
			int top = 1;
			if ((platformFlags & 0xFF) == 24) {
				top = -12;
			}
			hud.setMode(0);
			hud.draw(CanvasBase.graphics, 0, 1, top, 0, 0, 0);
			if (health * 100 < maxHealth * 30) {
				setFlashTimer(500, 0);
			}
			int fill = health * barW / maxHealth;
			CanvasBase.clipRect(CanvasBase.graphics, barX + 1, top + barY, fill, barH);
			hud.draw(CanvasBase.graphics, 1, 1, top, 0, 0, 0);
			CanvasBase.clipRect(CanvasBase.graphics, 0, 0, CanvasBase.screenWidth, CanvasBase.screenHeight);
			hud.setMode(0);
			int[] bounds2 = new int[4];
			hud.getBounds(bounds2, 2, 0, 0, 0);
			int bar2W = bounds2[2] - bounds2[0];
			int bar2H = bounds2[3] - bounds2[1];
			int bar2X = bounds2[0];
			int bar2Y = bounds2[1];
			int fill2 = player.bounds[5] * bar2W / player.bounds[4];
			CanvasBase.clipRect(CanvasBase.graphics, bar2X + 1, top + bar2Y, fill2, bar2H);
			hud.draw(CanvasBase.graphics, 2, 1, top, 0, 0, 0);
			CanvasBase.clipRect(CanvasBase.graphics, 0, 0, CanvasBase.screenWidth, CanvasBase.screenHeight);
			hud.setMode(0);
		}
	}

	public static void initStageBytes()
	{
		stageBytes = new byte[20][];
	}

	public static void saveStageBytes(int slot, boolean unused)
	{
		if ((slot < 0) || (slot >= 20)) {
			return;
		}
		if (stageBytes == null) {
			return;
		}
		stageBytes[slot] = new byte[256];
		new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\u00fd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffdstage:").append(slot);
		setReadBuffer(stageBytes[slot], 2);
		writeShort(pendingStage);
		for (GameObject obj = GameObject.objectList[0]; obj != null; obj = obj.next)
		{
			switch (obj.type)
			{
				case 16:
				case 23:
				case 25:
				case 65:
					writeShort(obj.id);
					writeInt(obj.value);
					break;
				default:
					break;
			}
		}
		int length = readPos;
		restoreReadBuffer();
		setReadBuffer(stageBytes[slot], 0);
		writeShort(length);
		restoreReadBuffer();
	}

	public static byte[] packStageBytes()
	{
		if (stageBytes == null) {
			return null;
		}
		int size = 2;
		byte[] data = null;
		try
		{
			for (int i = 0; i < 20; i++)
			{
				if (stageBytes[i] != null) {
					size += CanvasBase.readShortAt(stageBytes[i], 0) + 1;
				}
			}
			data = new byte[size];
			setReadBuffer(data, 0);
			writeShort(size);
			for (int i = 0; i < 20; i++)
			{
				if (stageBytes[i] != null)
				{
					writeByte(i);
					writeBytes(stageBytes[i], 0, CanvasBase.readShortAt(stageBytes[i], 0));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		restoreReadBuffer();
		new StringBuffer().append("").append(size);
		return data;
	}

	public static void loadStageBytes(byte[] data, int unused)
	{
		if (data == null) {
			return;
		}
		initStageBytes();
		setReadBuffer(data, 3);
		short end = readShort();
		while (readPos < end)
		{
			int slot = readUnsignedByte();
			stageBytes[slot] = new byte[256];
			short length = readShort();
			System.arraycopy(data, readPos - 2, stageBytes[slot], 0, length);
			skip(length - 2);
		}
		restoreReadBuffer();
	}

	public static boolean clampToBounds(GameObject obj, int newX, int newY, boolean unused)
	{
		boolean moved = false;
		int x = newX;
		int y = newY;
		for (GameObject wall = GameObject.objectList[0]; wall != null; wall = wall.next)
		{
			if ((wall.type == 18) && (!wall.isHidden()) && (!wall.isDone()) && (wall.bounds[2] != 0))
			{
				int flags = wall.bounds[2];
				int bx = wall.getX();
				int by = wall.getY();
				int bx2 = bx + wall.bounds[0];
				int by2 = by + wall.bounds[1];
				boolean changed = false;
				if ((x != lastTargetX) || (y != lastTargetY))
				{
					if (((flags & 1) != 0) && (y > by) && (y < by2) && (x > bx) && (lastTargetX <= bx))
					{
						x = bx;
						changed = true;
					}
					if (((flags & 2) != 0) && (y > by) && (y < by2) && (x < bx2) && (lastTargetX >= bx2))
					{
						x = bx2;
						changed = true;
					}
					if (((flags & 4) != 0) && (x > bx) && (x < bx2) && (y > by) && (lastTargetY <= by))
					{
						y = by;
						changed = true;
					}
					if (((flags & 8) != 0) && (x > bx) && (x < bx2) && (y < by2) && (lastTargetY >= by2))
					{
						y = by2;
						changed = true;
					}
					if (changed)
					{
						moved = true;
						obj.moveTo(x, y);
					}
				}
			}
		}
		boolean clamped = false;
		int cx = newX;
		int cy = newY;
		if ((newX != lastTargetX) || (newY != lastTargetY))
		{
			int maxX = 8 + Animator.getWidth(2) - 8;
			int maxY = 8 + Animator.getHeight(2) - 8;
			if ((newX < 8) && (lastTargetX >= 8))
			{
				cx = 8;
				clamped = true;
			}
			if ((cx > maxX) && (lastTargetX <= maxX))
			{
				cx = maxX;
				clamped = true;
			}
			if ((newY < 8) && (lastTargetY >= 8))
			{
				cy = 8;
				clamped = true;
			}
			if ((cy > maxY) && (lastTargetY <= maxY))
			{
				cy = maxY;
				clamped = true;
			}
			if (clamped)
			{
				moved = true;
				obj.moveTo(cx, cy);
			}
		}
		lastTargetX = obj.getX();
		lastTargetY = obj.getY();
		return moved;
	}

	public static void initWaypoints()
	{
		waypoints = new int[30][];
		waypoints[0] = new int[0];
	}

	public static int[] getWaypoint(int idx)
	{
		if ((idx >= 1) && (idx < 30)) {
			return waypoints[idx];
		}
		return null;
	}

	public static int getWaypointField(int idx, int field)
	{
		int[] row = getWaypoint(idx);
		if (row == null) {
			return -1;
		}
		return row[field];
	}

	public static void setWaypoint(int[] values, int idx)
	{
		if ((idx >= 0) && (idx < waypoints.length))
		{
			waypoints[idx] = new int[7];
			System.arraycopy(values, 0, waypoints[idx], 0, 7);
		}
	}

	public static void initStageRecords()
	{
		stageRecords = new int[20][];
	}

	public static void addStageRecord(int[] values)
	{
		int slot = -1;
		for (int i = 0; i < 20; i++)
		{
			if (stageRecords[i] == null)
			{
				slot = i;
				break;
			}
		}
		if (slot < 0) {
			return;
		}
		stageRecords[slot] = new int[3];
		System.arraycopy(values, 0, stageRecords[slot], 0, 3);
	}

	private static int nextLevelIndex(int level)
	{
		if (cheatSkip) {
			return -1;
		}
		if (level >= GameData.levelCount - 1) {
			return -1;
		}
		level++;
		return level;
	}

	static boolean isFinalWorld()
	{
		if (indexOfLevel(currentWorld) == 9) {
			return true;
		}
		return false;
	}

	public static void loadStage(int level, int stageIndex, boolean restart)
	{
		if (stopSoundOnLoad) {
			stopSound();
		}
		if ((!restart) && ((level < 0) || (stageIndex <= 0)))
		{
			flashDuration = 0;
			enterStageState(102);
			return;
		}
		currentLevel = level;
		loadStageIndex = stageIndex;
		if (restart) {
			loadMode = 3;
		} else {
			loadMode = 2;
		}
		subState = 4;
		stateAfterLoad = 4;
		setNextState(3);
	}

	static void initStatValues()
	{
		statValues = new int[14];
	}

	public static void resetHighScores()
	{
		entryCount = 0;
	}

	public static boolean addHighScore(int score, int stageObjId, int objId, int category)
	{
		entries[(entryCount << 2)] = score;
		entries[(entryCount << 2) + 1] = stageObjId;
		entries[(entryCount << 2) + 2] = objId;
		entries[(entryCount << 2) + 3] = category;
		entryCount += 1;
		return true;
	}

	public static int[] getHighScore(int category)
	{
		if (category <= 0) {
			return null;
		}
		int[] res = new int[2];
		for (int i = 0; (i < entryCount) && (i < 40); i++)
		{
			if (entries[(i * 4)] == category)
			{
				res[0] = entries[(i * 4 + 1)];
				res[1] = entries[(i * 4 + 2)];
				return res;
			}
		}
		return null;
	}

	public static int getHighScoreSlot(int category)
	{
		if (category <= 0) {
			return -1;
		}
		for (int i = 0; (i < entryCount) && (i < 40); i++) {
			if (entries[(i * 4)] == category) {
				return entries[(i * 4 + 3)];
			}
		}
		return -1;
	}

	private static boolean handleCheats()
	{
		int key = CanvasBase.getKey();
		if ((state == 6) && (key == unlockCode[unlockCodeIdx]))
		{
			if (++unlockCodeIdx == unlockCode.length)
			{
				unlockCodeIdx = 0;
				unlockedLevel = GameData.levelCount;
				GameData.unlockItem(GameData.itemIndex(GameData.rewardId), -1);
				showMessage(CanvasBase.getString(74), 3000, null, -1);
				saveProgress();
				return true;
			}
		}
		else if (key != -1)
		{
			unlockCodeIdx = 0;
		}
		if ((state == 4) && (key == invertXCode[invertXCodeIdx]))
		{
			if (++invertXCodeIdx == invertXCode.length)
			{
				invertXCodeIdx = 0;
				invertX = (!invertX);
				return true;
			}
		}
		else if (key != -1)
		{
			invertXCodeIdx = 0;
		}
		if ((state == 4) && (key == invertYCode[invertYCodeIdx]))
		{
			if (++invertYCodeIdx == invertYCode.length)
			{
				invertYCodeIdx = 0;
				invertY = (!invertY);
				return true;
			}
		}
		else if (key != -1)
		{
			invertYCodeIdx = 0;
		}
		if (key == fpsCode[fpsCodeIdx])
		{
			if (++fpsCodeIdx == fpsCode.length)
			{
				fpsCodeIdx = 0;
				fpsEnabled = (!fpsEnabled);
				return true;
			}
		}
		else if (key != -1)
		{
			fpsCodeIdx = 0;
		}
		if (state == 4)
		{
			if (levelPick > 0)
			{
				if (stopSoundOnLoad) {
					stopSound();
				}
				loadStage(currentLevel + levelPick, -1, true);
				levelPick = -1;
				levelPickIdx = 0;
				return true;
			}
			if (levelPick == 0)
			{
				if ((key >= 7) && (key <= 15))
				{
					levelPick = key - 6;
				}
				else if (key != -1)
				{
					levelPick = -1;
					levelPickIdx = 0;
				}
			}
			if (levelPick < 0)
			{
				if (levelPickIdx == levelPickCode.length)
				{
					levelPick = 0;
				}
				else if (key == levelPickCode[levelPickIdx])
				{
					levelPickIdx += 1;
				}
			}
		}
		else if (key != -1)
		{
			levelPickIdx = 0;
			levelPick = -1;
		}
		if ((state == 4) && (key == clearCode[clearCodeIdx]))
		{
			if (++clearCodeIdx == clearCode.length)
			{
				clearCodeIdx = 0;
				if (stopSoundOnLoad) {
					stopSound();
				}
				enterStageState(102);
				return true;
			}
		}
		else if (key != -1)
		{
			clearCodeIdx = 0;
		}
		if ((state == 4) && (key == finishCode[finishCodeIdx]))
		{
			if (++finishCodeIdx == finishCode.length)
			{
				finishCodeIdx = 0;
				cheatSkip = (!cheatSkip);
				enterStageState(102);
				return true;
			}
		}
		else if (key != -1)
		{
			finishCodeIdx = 0;
		}
		return false;
	}

	private static void advanceAnimator(Animator spr)
	{
		if (!isSkipped)
		{
			spr.advance(frameTime * 10 / 16);
			return;
		}
		spr.advance(frameTime);
	}

	GameScreen(Object owner, Object display)
	{
		super(owner, display);
		String platform = "";
		String locale = "";
		indexTable = null;
		// platform-specific settings
		if (platform.equals("")) {
			platformFlags |= 1;
		} else if (platform.equals("")) {
			platformFlags |= 2;
		} else if (platform.equals("")) {
			platformFlags |= 3;
		} else if (platform.equals("")) {
			platformFlags |= 4;
		} else if (platform.equals("")) {
			platformFlags |= 5;
			indexTable = indexMap;
		} else if (platform.equals("")) {
			platformFlags |= 6;
		} else if (platform.equals("")) {
			platformFlags |= 7;
		} else if (platform.equals("")) {
			platformFlags |= 8;
			indexTable = indexMap;
		} else if (platform.equals("")) {
			platformFlags |= 9;
			indexTable = indexMap;
		} else if (platform.equals("")) {
			platformFlags |= 0xa;
		} else if (platform.equals("")) {
			platformFlags |= 0xb;
		} else if (platform.equals("")) {
			platformFlags |= 0xc;
		} else if (platform.equals("")) {
			platformFlags |= 0xd;
			releasePlayers = false;
		} else if (platform.equals("")) {
			platformFlags |= 0xe;
			releasePlayers = false;
			stopSoundOnLoad = true;
			lowMemoryMode = true;
			simpleMode = true;
		} else if (platform.equals("")) {
			platformFlags |= 0xf;
			lowMemoryMode = true;
			simpleMode = true;
		} else if (platform.equals("")) {
			platformFlags |= 0x10;
		} else if (platform.equals("")) {
			platformFlags |= 0x11;
			lowMemoryMode = true;
			simpleMode = true;
		} else if (platform.equals("")) {
			platformFlags |= 0x12;
			releasePlayers = false;
			stopSoundOnLoad = true;
			lowMemoryMode = true;
			simpleMode = true;
		} else if (platform.equals("")) {
			platformFlags |= 0x13;
		} else if (platform.equals("")) {
			platformFlags |= 0x14;
			releasePlayers = false;
			stopSoundOnLoad = true;
		} else if (platform.equals("")) {
			simpleMode = true;
			platformFlags |= 0x15;
			releasePlayers = false;
			stopSoundOnLoad = true;
			pointerEnabled = true;
		} else if (platform.equals("")) {
			platformFlags |= 0x16;
		} else if (platform.equals("")) {
			platformFlags |= 0x17;
		} else if (platform.equals("")) {
			platformFlags |= 0x18;
		} else if (platform.equals("")) {
			simpleMode = true;
			platformFlags |= 0x19;
			releasePlayers = false;
			stopSoundOnLoad = true;
			pointerEnabled = true;
		}
		if (locale.equals(""))
		{
			if (indexTable == null) {
				extraData = new byte[]{};
			} else {
				extraData = new byte[]{};
			}
			platformFlags |= 0x1000;
		}
		switch (platformFlags)
		{
			case 4097:
			case 8193:
				isSplitView = true;
				isTiled = true;
				break;
			case 4098:
			case 4100:
			case 4101:
			case 4102:
			case 4103:
			case 4104:
			case 4105:
			case 4106:
			case 4108:
			case 4109:
			case 4110:
			case 4111:
			case 4112:
			case 4113:
			case 4114:
			case 4115:
			case 4116:
			case 4117:
			case 4121:
			case 8196:
			case 8197:
			case 8199:
			case 8200:
			case 8201:
			case 8205:
				isSplitView = false;
				isTiled = false;
				isLegacy = true;
				break;
			case 4099:
			case 4107:
			case 8194:
			case 8195:
			case 8198:
			case 8202:
			case 8203:
			case 8206:
			case 8207:
			case 8208:
			case 8209:
			case 8211:
			case 8212:
			case 8213:
			case 8217:
				isSplitView = false;
				isTiled = true;
				break;
			default:
				isSplitView = true;
				isTiled = true;
				break;
		}
		if ((platformFlags != 4103) && (platformFlags != 8199) && (platformFlags != 4106) && (platformFlags != 8202) && (platformFlags != 4102) && (platformFlags != 8198) && (platformFlags != 4100)
				&& (platformFlags != 8196) && (platformFlags != 4101) && (platformFlags != 8197) && (platformFlags != 4105) && (platformFlags != 8201) && (platformFlags != 4104)
				&& (platformFlags != 8200) && (platformFlags != 4108) && (platformFlags != 8204) && (platformFlags != 4115) && (platformFlags != 8211) && (platformFlags != 4110)
				&& (platformFlags != 8206) && (platformFlags != 4111) && (platformFlags != 8207) && (platformFlags != 4112) && (platformFlags != 8208) && (platformFlags != 4109)
				&& (platformFlags != 8205) && (platformFlags != 4113) && (platformFlags != 8209) && (platformFlags != 4107) && (platformFlags != 8203) && (platformFlags != 4114)
				&& (platformFlags != 8210) && (platformFlags != 4116) && (platformFlags != 8212) && (platformFlags != 4117) && (platformFlags != 8213) && (platformFlags != 4098)
				&& (platformFlags != 8194) && (platformFlags != 4120) && (platformFlags != 8216)) {
			useOutline = true;
		} else {
			useOutline = false;
		}
		if ((platformFlags != 4100) && (platformFlags != 8196)) {
			frozen = false;
		} else {
			frozen = true;
		}
		if ((platformFlags != 4110) && (platformFlags != 8206) && (platformFlags != 4109) && (platformFlags != 8205) && (platformFlags != 4103) && (platformFlags != 8199) && (platformFlags != 4105)
				&& (platformFlags != 8201) && (platformFlags != 4104) && (platformFlags != 8200) && (platformFlags != 4101) && (platformFlags != 8197) && (platformFlags != 4114)
				&& (platformFlags != 8210)) {
			GameObject.flagBool = true;
		} else {
			GameObject.flagBool = false;
		}
		CanvasBase.setKeyMap(false, KEY_NUM2, 8);
		CanvasBase.setKeyMap(false, KEY_NUM4, 10);
		CanvasBase.setKeyMap(false, KEY_NUM6, 12);
		CanvasBase.setKeyMap(false, KEY_NUM8, 14);
		CanvasBase.setKeyMap(false, KEY_NUM5, 11);
		if ((platformFlags & 0xFF) == 22)
		{
			CanvasBase.setKeyMap(false, KEY_NUM7, 13);
			CanvasBase.setKeyMap(false, KEY_NUM9, 15);
			CanvasBase.setKeyMap(false, KEY_STAR, 6);
		}
		if ((platformFlags & 0xFF) == 23)
		{
			CanvasBase.setKeyMap(false, 109, 6);
			CanvasBase.setKeyMap(false, 114, 7);
			CanvasBase.setKeyMap(false, 116, 8);
			CanvasBase.setKeyMap(false, 121, 9);
			CanvasBase.setKeyMap(false, 102, 10);
			CanvasBase.setKeyMap(false, 103, 11);
			CanvasBase.setKeyMap(false, 104, 12);
			CanvasBase.setKeyMap(false, 118, 13);
			CanvasBase.setKeyMap(false, 98, 14);
			CanvasBase.setKeyMap(false, 110, 15);
			CanvasBase.setKeyMap(false, 117, 16);
			CanvasBase.setKeyMap(false, 106, 17);
		}
		state = 1;
		pendingState = -1;
		stateChangePending = false;
		firstFrame = true;
		stateTicks = 0;
		stateMillis = 0;
		if (("".equals("") || "".equals("")) && "".equals("")) {
			allowSpecialItems = true;
		}
		soundEnabled = JYWrapper.soundDefault;
		CanvasBase.openPack("/F10.png");
		byte[] data = CanvasBase.readResource(1);
		if (data.length <= 26)
		{
			splash = null;
		}
		else
		{
			SpriteSheet sp = new SpriteSheet();
			sp.load(data, 0);
			splash = new Animator();
			splash.setSprite(sp);
			splash.setAnim(1, -1);
			splash.setPosition(120, 160);
		}
		CanvasBase.closePack();
	}

	static byte[] getExtraData()
	{
		return extraData;
	}

	final void paintFrame()
	{
		if ((platformFlags & 0xFF) == 22)
		{
			CanvasBase.clipRect(CanvasBase.graphics, 0, 0, getWidth(), getWidth());
			if (redrawFlag)
			{
				CanvasBase.graphics.setColor(0);
				CanvasBase.fillRectAt(CanvasBase.graphics, 0, 0, getWidth(), getWidth());
			}
			CanvasBase.graphics.translate(60, 0);
		}
		runState(2);
		if (splash != null)
		{
			splash.paint();
			advanceAnimator(splash);
		}
		if ((platformFlags & 0xFF) == 22)
		{
			CanvasBase.graphics.translate(-60, 0);
		}
		if (fpsEnabled)
		{
			fpsFrames += 1;
			long now = System.currentTimeMillis();
			if (now - fpsTime > 1000L)
			{
				fps = (1000 * fpsFrames / (int)(now - fpsTime));
				fpsFrames = 0;
				fpsTime = now;
			}
			if ((sprites != null) && (sprites[6] != null))
			{
				CanvasBase.clipRect(CanvasBase.graphics, 0, 0, CanvasBase.screenWidth, CanvasBase.screenHeight);
				CanvasBase.graphics.setColor(0xFF000000);
				CanvasBase.fillRectAt(CanvasBase.graphics, 0, 0, CanvasBase.screenWidth, 20);
				sprites[6].setMode(1);
				sprites[6].drawText(CanvasBase.graphics, "" + fps, 5, 5, Graphics.LEFT | Graphics.TOP, true);
				long tot = Runtime.getRuntime().totalMemory() / 1024L;
				long mem = Runtime.getRuntime().freeMemory() / 1024L;
				sprites[6].setMode(1);
				sprites[6].drawText(CanvasBase.graphics, "" + mem + "/" + tot, 235, 5, Graphics.RIGHT | Graphics.TOP, true);
			}
		}
	}

	public final void tickFrame()
	{
		if ((lowMemoryMode) && (Runtime.getRuntime().freeMemory() < 20000L))
		{
			System.gc();
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {
			}
		}
		if (stateChangePending)
		{
			runState(3);
			stateChangePending = false;
			firstFrame = true;
			state = pendingState;
			pendingState = -1;
		}
		if (firstFrame)
		{
			firstFrame = false;
			stateTicks = 0;
			stateMillis = 0;
			runState(0);
		}
		runState(1);
		stateTicks += 1;
		stateMillis += CanvasBase.frameDelta;
		if ((CanvasBase.isPaused) || (endRequested)) {
			return;
		}
		if ((queuedSoundTimer > 0) && (--queuedSoundTimer <= 0))
		{
			queuedSound = -1;
			queuedSoundTimer = 0;
		}
		if ((queuedSound >= 0) && ((audioPlayer == null) || (audioPlayer.getState() != Player.STARTED)))
		{
			playSoundChannel(1, queuedSound, false);
			queuedSound = -1;
			queuedSoundTimer = 0;
		}
		if (stateChangePending) {
			return;
		}
		try {
			// resume the interrupted music after a short delay
			if (soundToResume >= 0)
			{
				if (resumeDelay <= 0)
				{
					playSoundChannel(0, soundToResume, loopFlag);
					soundToResume = -1;
					return;
				}
				resumeDelay--;
			}
		} catch (Exception ex) {
		}
	}

	public final void onHide()
	{
		boolean wasPaused = CanvasBase.isPaused;
		super.onHide();
		if (!wasPaused) {
			saveLastSound();
		}
	}

	public final void onShow()
	{
		if (CanvasBase.isPaused)
		{
			if ((state == 4) && (!menuBlocked))
			{
				endRequested = true;
				openPause();
			}
			resumeDelay = 12;
		}
		super.onShow();
		redrawFlag = true;
	}

	protected final void pointerPressed(int x, int y)
	{
		if (!pointerEnabled) {
			return;
		}
	}

	protected final void pointerReleased(int x, int y)
	{
		if (!pointerEnabled) {
			return;
		}
		switch (state)
		{
			case 1:
				return;
			case 3:
				return;
			case 4:
				if ((x >= 5) && (x <= 55) && (y >= 298) && (y <= 320))
				{
					keyPressed(KEY_NUM0);
					return;
				}
				if ((x >= 55) && (x < 105) && (y >= 298) && (y <= 320))
				{
					keyPressed(KEY_NUM7);
					return;
				}
				if ((x >= 105) && (x < 155) && (y >= 298) && (y <= 320))
				{
					keyPressed(KEY_NUM9);
					return;
				}
				if ((x >= 200) && (x <= 240) && (y >= 298) && (y <= 320))
				{
					keyPressed(-7);
					return;
				}
				break;
			case 5:
			case 6:
				if ((x >= 0) && (x <= 45) && (y >= 288) && (y <= 310))
				{
					keyPressed(-6);
					return;
				}
				if ((x >= 195) && (x <= 240) && (y >= 288) && (y <= 310)) {
					keyPressed(-7);
				}
				break;
			default:
				break;
		}
	}

	protected final void pointerDragged(int x, int y)
	{
		if (!pointerEnabled) {
			return;
		}
	}

	static void loadProgress()
	{
		byte[] data = CanvasBase.readStore("");
		if ((data != null) && (data.length >= 45) && (data[0] == 6))
		{
			setReadBuffer(data, 0);
			readUnsignedByte();
			settingsVersion = readUnsignedByte();
			readBoolean();
			readByte();
			musicEnabled = readBoolean();
			sfxEnabled = readBoolean();
			unlockedLevel = readUnsignedByte();
			firstHint = readBoolean();
			secondHint = readBoolean();
			score = readShort();
			readInts(collectedCounts, 0, 8);
			restoreReadBuffer();
			settingsVersion = 8;
			return;
		}
		settingsVersion = 8;
		unlockedLevel = 0;
		if (fullVersion) {
			firstHint = true;
		} else {
			firstHint = false;
		}
		secondHint = false;
		score = 0;
		collectedCounts = new int[8];
		saveProgress();
	}

	static void applyLoadedSlot()
	{
		resetCameraTarget();
		resetPanels();
		if (GameData.resultType != 104) {
			GameData.introPending = false;
		}
		int id = -1;
		if ((GameData.resultType != 104) && (GameData.resultType != 103))
		{
			if (GameData.resultType == 101)
			{
				playSoundChannel(0, 0, true);
				id = findChunk(GameData.finishChunkId);
			}
			else if (GameData.resultType == 102)
			{
				playSoundChannel(0, 1, false);
				id = findChunk(GameData.clearChunkId);
				Target target = targetRef;
				if (target != null)
				{
					int a = target.findItem(6);
					if (a >= 0) {
						collectedCounts[0] = target.itemValues[a][1];
					}
					a = target.findItem(7);
					if (a >= 0) {
						collectedCounts[1] = target.itemValues[a][1];
					}
					a = target.findItem(8);
					if (a >= 0) {
						collectedCounts[2] = target.itemValues[a][1];
					}
					a = target.findItem(2);
					if (a >= 0) {
						collectedCounts[3] = target.itemValues[a][1];
					}
				}
				statValues[2] = (statValues[1] * 1000);
				statValues[4] = (statValues[3] * 100);
				statValues[6] = (statValues[5] * 150);
				statValues[8] = (statValues[7] * -500);
				statValues[11] = (statValues[10] * 100);
				statValues[9] = 50 * (collectedCounts[0] + collectedCounts[4]);
				statValues[9] += 100 * (collectedCounts[1] + collectedCounts[5]);
				statValues[9] += 150 * (collectedCounts[2] + collectedCounts[6]);
				statValues[13] = 0 * (collectedCounts[3] + collectedCounts[7]);
				statValues[0] = (1000 + statValues[2] + statValues[4] + statValues[6] + statValues[8] + statValues[9] + statValues[13]);
				if (statValues[0] < 0) {
					statValues[0] = 0;
				}
				statValues[12] = Math.min(3, statValues[7]);
				score += statValues[0];
				if ((currentWorld >= unlockedLevel - 1) && (unlockedLevel < GameData.levelCount)) {
					unlockedLevel += 1;
				}
				if ((!firstHint) && (unlockedLevel >= 1))
				{
					unlockedLevel = 1;
					queueMessage(59, -1, -1, -1);
				}
				if (nextLevelIndex(currentWorld) <= 0) {
					queueMessage(85, -1, -1, -1);
				}
				saveProgress();
			}
			loadChunkInternal(id, 0, false, false);
			return;
		}
		Engine.runScript(pendingStage);
		playSoundChannel(0, 0, true);
	}

	static void resetGame(boolean full)
	{
		if (full)
		{
			GameData.reset();
			releaseScripts();
			GameObject.clearAll();
			Engine.reset();
			stageBytes = null;
		}
		else
		{
			GameObject.resetAll(0);
			GameObject.resetLists();
		}
		GameObject.disposeAll();
		clearStage();
		exitPanelMode();
		cameraTarget = null;
		if (full) {
			player = null;
		}
		scene = null;
		targetRef = null;
		clearChoicesAll();
		if (full)
		{
			stageRecords = null;
			waypoints = null;
		}
		clearMessage();
		queueIds = null;
		queueScripts = null;
		queueIcons = null;
		queueParams = null;
		queueHead = 0;
		queueTail = 0;
		queueMode = 0;
		panelValues = null;
		panelTargetHeight = 0;
		panelTargetWidth = 0;
		panelHeight = 0;
		panelWidth = 0;
		panelSprite = null;
		panelIcon = null;
		if (full)
		{
			stageTable = null;
			itemTable = null;
		}
	}

	static void resetAll()
	{
		clearSpriteAt(7);
		clearSpriteAt(8);
		clearSpriteAt(9);
		clearSpriteAt(10);
		for (int i = 15; i <= 17; i++) {
			clearSpriteAt(i);
		}
		clearStageObjects(true);
	}

	static void releaseLayers(boolean full)
	{
		if (full)
		{
			Animator.releaseLayer(0, full);
			scrollEnabled = false;
		}
		Animator.releaseLayer(1, full);
		Animator.releaseLayer(2, full);
	}

	static void resetToTitle()
	{
		GameObject.clearAll();
		GameData.resultType = 0;
		GameData.reset();
		clearSpriteAt(2);
	}

	static void clearEnemies(boolean unused)
	{
		clearStageObjects(false);
	}

	static void startStage(int result)
	{
		enterStageState(result);
	}

	static void startLevelAt(int levelIndex)
	{
		int idx = levelIndex;
		flashDuration = 0;
		if (stopSoundOnLoad) {
			stopSound();
		}
		GameData.prepareLevel();
		if (idx == -1)
		{
			if ((!firstHint) && (unlockedLevel >= 1)) {
				idx = -1;
			} else {
				idx = nextLevelIndex(currentWorld);
			}
		}
		if (idx < 0)
		{
			enterStageState(101);
			return;
		}
		currentWorld = idx;
		currentLevel = 0;
		cheatSkip = false;
		loadMode = 1;
		subState = 4;
		stateAfterLoad = 4;
		setNextState(3);
	}

}
