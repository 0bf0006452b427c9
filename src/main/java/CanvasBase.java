/*
 * Runs the game loop on its own thread, ticking and painting each frame into an off-screen image
 * that paint then copies to the screen. A subclass supplies tickFrame and paintFrame, and start
 * launches the loop. Key events from the platform thread become game key numbers, collected as bit
 * sets under a lock, and runFrame latches them once per frame for isKeyDown and getKey. The static
 * helpers read resource packs, the cached string table and single-record saves, and provide
 * drawing, collision and angle arithmetic.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class CanvasBase
		extends Canvas
		implements Runnable
{
	/**
	 * Graphics of the off-screen buffer; every frame's drawing goes here and paint copies the
	 * buffer to the screen.
	 */
	public static Graphics graphics;

	public static int screenWidth = 240;

	public static int screenHeight = 320;

	public static int frameDelta;

	public static boolean isPaused;

	public static boolean isKeyHeld;

	/**
	 * Milliseconds during which runFrame discards key input; it counts down by each frame's delta.
	 */
	public static int stateDelay;

	public static String encoding = "UTF-8";

	/**
	 * Tag byte of the last entry read by readResource, 0 when the read fell outside the pack.
	 */
	public static int lastTag;

	private static Image buffer;

	/**
	 * Maps key codes to game keys set by setKeyMap; it is also the lock shared by the key event
	 * handlers and the frame latch.
	 */
	private static Hashtable keyMap = new Hashtable();

	/**
	 * Game key bit sets: pressedKeys gathers presses since the last frame, heldKeys holds keys
	 * currently down, framePressed the presses latched for the current frame.
	 */
	private static int pressedKeys;

	private static int heldKeys;

	private static int framePressed;

	private static int frameKey = -1;

	private static int lastKey = -1;

	private static byte[][] pack;

	private static int[] packTags;

	private static String[] strings;

	private static int alphaColor;

	private static Random rng = new Random();

	private volatile boolean running;

	private long lastTime;

	CanvasBase(Object owner, Object display)
	{
		setFullScreenMode(true);
		buffer = Image.createImage(screenWidth, screenHeight);
		graphics = buffer.getGraphics();
	}

	abstract void paintFrame();

	abstract void tickFrame();

	/** Starts the frame loop on its own thread. */
	final void start()
	{
		running = true;
		lastTime = System.currentTimeMillis();
		new Thread(this).start();
	}

	final void stop()
	{
		running = false;
	}

	public final void run()
	{
		while (running)
		{
			long now = System.currentTimeMillis();
			int delta = (int)(now - lastTime);
			lastTime = now;
			// A long stall counts as at most 100 ms, so game timers do not jump far in one tick.
			runFrame(delta > 100 ? 100 : delta);
			long spent = System.currentTimeMillis() - now;
			try {
				// Sleeps whatever is left of a 40 ms frame, and at least 1 ms so other threads
				// still run when the frame overran.
				Thread.sleep(spent < 40 ? 40 - spent : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: latch the keys, tick the game by delta ms, paint it. */
	final void runFrame(int delta)
	{
		frameDelta = delta;
		// Latching under the lock moves presses made since the last frame into framePressed and
		// clears them, so each press is seen in exactly one frame although key events arrive on
		// another thread.
		synchronized (keyMap)
		{
			framePressed = pressedKeys;
			frameKey = lastKey;
			pressedKeys = 0;
			lastKey = -1;
		}
		if (stateDelay > 0)
		{
			// input is held back for a moment after a state change
			stateDelay -= delta;
			framePressed = 0;
			frameKey = -1;
		}
		tickFrame();
		paintFrame();
		// serviceRepaints waits for paint to copy the finished buffer before the next tick draws
		// over it.
		repaint();
		serviceRepaints();
	}

	protected final void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Shown again: GameScreen.onShow opens the pause when the game was hidden. */
	protected void showNotify()
	{
		onShow();
	}

	/** Hidden: GameScreen.onHide keeps the music to play again when the game was shown. */
	protected void hideNotify()
	{
		onHide();
	}

	public void onHide()
	{
		isPaused = true;
	}

	public void onShow()
	{
		isPaused = false;
		clearKeys();
	}

	public static void setKeyMap(boolean unused, int keyCode, int gameKey)
	{
		keyMap.put(new Integer(keyCode), new Integer(gameKey));
	}

	/**
	 * Custom mappings win; otherwise digits 0-9 become game keys 6-15 (KEY_NUM5 gives 11), star
	 * 16, pound 17, codes -6 and -7 give 18 and 19, and directions and fire fall back to
	 * getGameAction as 1 to 5; anything else is -1 and ignored.
	 */
	private int toGameKey(int keyCode)
	{
		Integer k = (Integer)keyMap.get(new Integer(keyCode));
		if (k != null) {
			return k.intValue();
		}
		if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
			return keyCode - KEY_NUM0 + 6;
		}
		switch (keyCode)
		{
			case KEY_STAR:
				return 16;
			case KEY_POUND:
				return 17;
			case -6:
				return 18;
			case -7:
				return 19;
		}
		int action = 0;
		// getGameAction throws for key codes the device does not recognise; such keys fall through
		// to -1.
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action)
		{
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 5;
		}
		return -1;
	}

	protected void keyPressed(int keyCode)
	{
		int k = toGameKey(keyCode);
		if (k < 0) {
			return;
		}
		synchronized (keyMap)
		{
			pressedKeys |= 1 << k;
			heldKeys |= 1 << k;
			lastKey = k;
			// isKeyHeld follows game key 19 only.
			isKeyHeld = (heldKeys & (1 << 19)) != 0;
		}
	}

	protected void keyReleased(int keyCode)
	{
		int k = toGameKey(keyCode);
		if (k < 0) {
			return;
		}
		synchronized (keyMap)
		{
			heldKeys &= ~(1 << k);
			isKeyHeld = (heldKeys & (1 << 19)) != 0;
		}
	}

	/** The key pressed this frame. */
	public static boolean isKeyDown(int k)
	{
		return (framePressed & (1 << k)) != 0;
	}

	/** The key held down now. */
	public static boolean isKeyPressed(int k)
	{
		// Reads heldKeys live, not the per-frame latch, so the answer can change between calls
		// within one frame.
		return (heldKeys & (1 << k)) != 0;
	}

	/** This frame's key, or -1; reading it does not consume it. */
	public static int getKey()
	{
		return frameKey;
	}

	public static void resetFlags()
	{
		framePressed = 0;
		frameKey = -1;
	}

	public static void clearKeys()
	{
		// Clears latched, pending and held keys together, so a key still down when the game is
		// shown again counts as released.
		synchronized (keyMap)
		{
			resetFlags();
			pressedKeys = 0;
			heldKeys = 0;
			lastKey = -1;
			isKeyHeld = false;
		}
	}

	public static InputStream openResource(String path)
	{
		return CanvasBase.class.getResourceAsStream(path);
	}

	/**
	 * Opens a pack: a little-endian u16 entry count, then for each entry a
	 * tag byte (kept in lastTag when read), a u32 length and the bytes.
	 */
	public static void openPack(String path)
	{
		pack = null;
		packTags = null;
		try
		{
			DataInputStream in = new DataInputStream(openResource(path));
			// Count and lengths are little-endian: bytes 0x03 0x00 give 3 entries, and length
			// bytes 0x10 0x00 0x00 0x00 give 16.
			int count = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			byte[][] entries = new byte[count][];
			int[] tags = new int[count];
			for (int i = 0; i < count; i++)
			{
				tags[i] = in.readUnsignedByte();
				int len = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
				entries[i] = new byte[len];
				in.readFully(entries[i]);
			}
			in.close();
			// The new pack is stored only after every entry is read; a failed read leaves pack
			// null, so readResource then returns empty arrays.
			pack = entries;
			packTags = tags;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static byte[] readResource(int id)
	{
		// Without an open pack, or for an id out of range, this yields an empty array and lastTag
		// 0 instead of failing.
		if ((pack == null) || (id < 0) || (id >= pack.length))
		{
			lastTag = 0;
			return new byte[0];
		}
		lastTag = packTags[id];
		return pack[id];
	}

	public static void closePack()
	{
		pack = null;
		packTags = null;
	}

	/** String id of the strings pack /F0.png, decoded in encoding. */
	public static String getString(int id)
	{
		if (strings == null)
		{
			// The strings pack is read through the same pack fields, so the caller's open pack is
			// saved and put back afterwards; the strings are decoded once and cached.
			byte[][] keep = pack;
			int[] keepTags = packTags;
			openPack("/F0.png");
			String[] s = new String[pack == null ? 0 : pack.length];
			for (int i = 0; i < s.length; i++)
			{
				try {
					// Falls back to the platform default encoding if encoding is not supported.
					s[i] = new String(pack[i], encoding);
				} catch (Exception e) {
					s[i] = new String(pack[i]);
				}
			}
			strings = s;
			pack = keep;
			packTags = keepTags;
		}
		if ((id < 0) || (id >= strings.length)) {
			return "";
		}
		return strings[id];
	}

	public static byte[] readStore(String name)
	{
		try
		{
			// Each name has its own record store prefixed with save, holding one record with id 1;
			// the result is null when the store is empty or cannot be read.
			RecordStore rs = RecordStore.openRecordStore("save" + name, true);
			byte[] data = null;
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
			}
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static void writeStore(String name, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("save" + name, true);
			// Overwrites record 1 when it exists and otherwise adds it, so the store keeps a
			// single record.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void clipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	public static void fillRectAt(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	public static void setAlpha(int argb)
	{
		alphaColor = argb;
	}

	/** Fills the rectangle in the colour given to setAlpha, with its alpha. */
	public static void drawRectAt(Graphics g, int x, int y, int w, int h)
	{
		if ((w <= 0) || (h <= 0)) {
			return;
		}
		// One row of w pixels in the stored ARGB colour is drawn h times with processAlpha true,
		// so the fill blends with what lies under it.
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = alphaColor;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	public static void drawOutline(int x, int y, int w, int h)
	{
		// A height of 0 draws only the top edge, as a line.
		if (h == 0) {
			graphics.drawLine(x, y, x + w, y);
		} else {
			graphics.drawRect(x, y, w, h);
		}
	}

	/** The timer mark around a quick-time key: a square of half-size r. */
	public static void drawBar(Graphics g, int x, int y, int r, int colour)
	{
		g.setColor(colour);
		g.drawRect(x - r, y - r, r * 2, r * 2);
	}

	public static int toWorld(int v)
	{
		// The arithmetic shift drops 8 fraction bits: 1280 gives 5, and -1 gives -1 because it
		// rounds down.
		return v >> 8;
	}

	public static int readShortAt(byte[] b, int off)
	{
		// Little-endian and sign-extended through the short cast: bytes 0x10 0x00 give 16, and
		// 0xFF 0xFF give -1.
		return (short)((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8);
	}

	public static int readTypeAt(byte[] b, int off)
	{
		return b[off] & 0xFF;
	}

	/** Whether the rectangles (ax,ay)-(ax2,ay2) and (bx,by)-(bx2,by2) meet. */
	public static boolean inRect(int ax, int ay, int ax2, int ay2, int bx, int by, int bx2, int by2)
	{
		// Strict comparisons, so rectangles that only share an edge (ax2 equal to bx) do not meet.
		return (ax < bx2) && (bx < ax2) && (ay < by2) && (by < ay2);
	}

	/** The bearing of (x, y) in 1/256 turns, clockwise from the y axis (octants, linear within each). */
	public static int bearing(int x, int y)
	{
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		if ((ax == 0) && (ay == 0)) {
			return 0;
		}
		// Within an octant the angle follows the ratio: (1, 1) gives 32, (1, 0) 64, (0, -1) 128
		// and (-1, 0) 192, while (-1, 100) reaches 256, which the mask turns into 0.
		int a = (ax <= ay) ? 32 * ax / ay : 64 - 32 * ay / ax;
		if (y < 0) {
			a = 128 - a;
		}
		if (x < 0) {
			a = 256 - a;
		}
		return a & 0xFF;
	}

	public static int random()
	{
		return rng.nextInt();
	}
}
