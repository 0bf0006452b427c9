/*
 * Plays timed frame animations of a SpriteSheet at a set position, and keeps static tile layers
 * that every instance shares. A caller gives a sheet with setSprite and starts an animation with
 * setAnim, then each frame calls advance with the elapsed milliseconds before paint, which draws
 * into CanvasBase.graphics. The static part stores each layer's cell grid, size, tiles and scroll,
 * set by loadLayer and scrollLayer. getCell reads that grid, and drawLayer draws the part of it
 * that falls on the screen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays a SpriteSheet's animations; also holds the room's tile layers 0-4
 * (0 back, 1-2 the drawn room, 4 collision).
 */
public class Animator
{
	/**
	 * Cell bytes of each layer, row by row, indexed by layer number; null while a layer is
	 * unloaded, which makes getCell return 0 and drawLayer draw nothing.
	 */
	private static byte[][] layerCells = new byte[5][];

	private static int[] layerCols = new int[5];

	private static int[] layerRows = new int[5];

	/**
	 * Pixel size of one square tile per layer; getWidth, getHeight and drawLayer multiply cell
	 * counts by it.
	 */
	private static int[] layerTile = new int[5];

	private static SpriteSheet[] layerTiles = new SpriteSheet[5];

	private static int[] layerScrollX = new int[5];

	private static int[] layerScrollY = new int[5];

	/**
	 * Only the bit of value 2 is used here: paint passes flags & 2 to SpriteSheet.draw.
	 */
	public int flags;

	public Animator link;

	private SpriteSheet sprite;

	/**
	 * -1 means no animation; advance and paint do nothing until setAnim gives an index within the
	 * sheet's anims.
	 */
	private int anim = -1;

	private int frameIndex;

	private int time;

	private int loops;

	private boolean done;

	private int posX;

	private int posY;

	public void setSprite(SpriteSheet s)
	{
		sprite = s;
	}

	public SpriteSheet getSprite()
	{
		return sprite;
	}

	/** Starts animation anim, played loops times (-1: for ever). */
	public void setAnim(int anim, int loops)
	{
		this.anim = anim;
		this.loops = loops;
		// Restarting from frame 0 with no carried time, so a call mid-animation replays from the
		// start and clears done.
		frameIndex = 0;
		time = 0;
		done = false;
	}

	public int getAnim()
	{
		return anim;
	}

	/** The frame within the current animation. */
	public int getFrameIndex()
	{
		return frameIndex;
	}

	public void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	/** Advances the animation by ms. */
	public void advance(int ms)
	{
		if ((sprite == null) || (anim < 0) || (anim >= sprite.anims.length) || (done)) {
			return;
		}
		int len = sprite.anims[anim].length;
		int step = sprite.animTimes[anim];
		if ((len == 0) || (step <= 0)) {
			return;
		}
		time += ms;
		// Catches up on several frames when ms spans more than one step: with step 100, time 0 and
		// ms 250, two frames pass and 50 ms carry over.
		while (time >= step)
		{
			time -= step;
			if (++frameIndex >= len)
			{
				// Only a positive count ends the animation: with loops 1 and 3 frames, passing
				// frame 2 leaves frameIndex at 2 and sets done; loops 0 or -1 never reach zero
				// here, so they wrap for ever.
				if ((loops > 0) && (--loops == 0))
				{
					frameIndex = len - 1;
					done = true;
					return;
				}
				frameIndex = 0;
			}
		}
	}

	/** Whether an animation played a set number of times has ended. */
	public boolean isDone()
	{
		return done;
	}

	public void paint()
	{
		if ((sprite == null) || (anim < 0) || (anim >= sprite.anims.length)) {
			return;
		}
		sprite.draw(CanvasBase.graphics, sprite.getFrame(anim, frameIndex), posX, posY, flags & 2, 0, 0);
	}

	/** Sets up a layer: size holds u16 columns and rows, cells a cell byte each, row by row. */
	public static void loadLayer(int layer, byte[] size, byte[] cells, byte[] unused, SpriteSheet tiles, int param, int tileSize, int x, int y)
	{
		if (size.length < 4) {
			return;
		}
		// Column and row counts are read as signed little-endian shorts from the first four bytes
		// of size.
		layerCols[layer] = CanvasBase.readShortAt(size, 0);
		layerRows[layer] = CanvasBase.readShortAt(size, 2);
		layerCells[layer] = cells;
		layerTiles[layer] = tiles;
		layerTile[layer] = tileSize;
		layerScrollX[layer] = x;
		layerScrollY[layer] = y;
	}

	public static void releaseLayer(int layer, boolean full)
	{
		layerCells[layer] = null;
		layerTiles[layer] = null;
		layerCols[layer] = 0;
		layerRows[layer] = 0;
	}

	public static int getColumns(int layer)
	{
		return layerCols[layer];
	}

	public static int getRows(int layer)
	{
		return layerRows[layer];
	}

	public static int getWidth(int layer)
	{
		return layerCols[layer] * layerTile[layer];
	}

	public static int getHeight(int layer)
	{
		return layerRows[layer] * layerTile[layer];
	}

	public static int getCell(int layer, int x, int y)
	{
		// Cells outside the grid read as 0, the empty cell, and the byte comes back signed, so
		// callers mask it with 0xFF as drawLayer does.
		if ((layerCells[layer] == null) || (x < 0) || (y < 0) || (x >= layerCols[layer]) || (y >= layerRows[layer])) {
			return 0;
		}
		return layerCells[layer][y * layerCols[layer] + x];
	}

	public static void scrollLayer(int layer, int x, int y)
	{
		layerScrollX[layer] = x;
		layerScrollY[layer] = y;
	}

	/** Draws the layer's visible cells (a cell n > 0 is tile frame n - 1), scrolled, offset by x, y. */
	public static void drawLayer(Graphics g, int x, int y, int layer)
	{
		SpriteSheet tiles = layerTiles[layer];
		if ((tiles == null) || (layerCells[layer] == null)) {
			return;
		}
		if (g == null) {
			g = CanvasBase.graphics;
		}
		int size = layerTile[layer];
		int ox = x - layerScrollX[layer];
		int oy = y - layerScrollY[layer];
		// Only cells overlapping the screen are visited: with tile size 16, ox -40 and a 240 wide
		// screen, drawing starts at column 2 and stops before column min(cols, 280 / 16 + 1 = 18).
		int c0 = Math.max(0, -ox / size);
		int r0 = Math.max(0, -oy / size);
		int c1 = Math.min(layerCols[layer], (CanvasBase.screenWidth - ox) / size + 1);
		int r1 = Math.min(layerRows[layer], (CanvasBase.screenHeight - oy) / size + 1);
		for (int r = r0; r < r1; r++)
		{
			for (int c = c0; c < c1; c++)
			{
				int cell = getCell(layer, c, r) & 0xFF;
				if (cell > 0) {
					tiles.draw(g, cell - 1, ox + c * size, oy + r * size, 0, 0, 0);
				}
			}
		}
	}
}
