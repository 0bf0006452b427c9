import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames and animations. The data carries no art, so a frame
 * is its rectangle, filled in its colour. As the font the text is drawn with
 * the phone's font, in the colour of the mode set.
 *
 * Data (little-endian): u8 frames, each s16 x, y, w, h and u8 r, g, b;
 * u8 animations, each u8 count, u16 ms a frame, then count frame numbers.
 */
public class SpriteSheet
{
	/**
	 * Indexed by mode & 7, so any mode picks one of these eight.
	 */
	private static final int[] modeColors = { 0xFFFFFF, 0xFFFF00, 0xC0C0C0, 0xFF0000, 0x00FF00, 0x0080FF, 0x000000, 0xFFFFFF };

	public int frameCount;

	private short[] frameRects;

	private int[] frameColors;

	byte[][] anims;

	int[] animTimes;

	private int mode;

	/** The rectangle draw works in, kept to spare an allocation per tile drawn. */
	private final int[] drawRect = new int[4];

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public void load(byte[] data, int off)
	{
		GameScreen.setReadBuffer(data, off);
		frameCount = GameScreen.readUnsignedByte();
		frameRects = new short[frameCount * 4];
		frameColors = new int[frameCount];
		for (int i = 0; i < frameCount; i++)
		{
			for (int j = 0; j < 4; j++) {
				frameRects[i * 4 + j] = GameScreen.readShort();
			}
			// Read in the order r, g, b to give 0xRRGGBB.
			frameColors[i] = GameScreen.readUnsignedByte() << 16 | GameScreen.readUnsignedByte() << 8 | GameScreen.readUnsignedByte();
		}
		int count = GameScreen.readUnsignedByte();
		anims = new byte[count][];
		animTimes = new int[count];
		for (int i = 0; i < count; i++)
		{
			anims[i] = new byte[GameScreen.readUnsignedByte()];
			animTimes[i] = GameScreen.readUnsignedShort();
			for (int j = 0; j < anims[i].length; j++) {
				// Stored as signed bytes; getFrame masks them back, so 200 stays 200.
				anims[i][j] = GameScreen.readByte();
			}
		}
		GameScreen.restoreReadBuffer();
	}

	/** Animations loop by the count Animator.setAnim is given. */
	public void setLooped(boolean looped)
	{
	}

	/** Palette swaps: the placeholder art has none to apply. */
	public void setFrame(int frame, int a, int b, int c)
	{
	}

	public void reset()
	{
		mode = 0;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getFrame(int anim, int i)
	{
		// An unknown or empty animation gives -1, which getBounds and draw take as no frame.
		if ((anim < 0) || (anim >= anims.length) || (anims[anim].length == 0)) {
			return -1;
		}
		// i wraps over the animation, e.g. 3 frames and i 7 gives the entry at 1.
		return anims[anim][i % anims[anim].length] & 0xFF;
	}

	/** The frame's rectangle at (x, y) as left, top, right, bottom; flip mirrors it. */
	public void getBounds(int[] out, int frame, int x, int y, int flip)
	{
		if ((frame < 0) || (frame >= frameCount))
		{
			// An empty rectangle at (x, y), so a missing frame touches nothing.
			out[0] = x;
			out[1] = y;
			out[2] = x;
			out[3] = y;
			return;
		}
		int fx = frameRects[frame * 4];
		int w = frameRects[frame * 4 + 2];
		if (flip != 0) {
			// Mirrors about x, e.g. offset -2 width 8 covers x-6..x+2 in place of x-2..x+6.
			fx = -fx - w;
		}
		out[0] = x + fx;
		out[1] = y + frameRects[frame * 4 + 1];
		out[2] = out[0] + w;
		out[3] = out[1] + frameRects[frame * 4 + 3];
	}

	public void draw(Graphics g, int frame, int x, int y, int flip, int a, int b)
	{
		if ((frame < 0) || (frame >= frameCount)) {
			return;
		}
		int[] r = drawRect;
		getBounds(r, frame, x, y, flip);
		g.setColor(frameColors[frame]);
		g.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
	}

	public int getCharHeight()
	{
		return font.getHeight();
	}

	public int getSpacing()
	{
		return 2;
	}

	/** Breaks s into lines no wider than width: [0] the line count, then each line's end. */
	public short[] measure(String s, int width)
	{
		// Room for one line per character, plus slot 0 for the count.
		short[] ends = new short[s.length() + 2];
		int count = 0;
		int start = 0;
		while (start < s.length())
		{
			int end = start;
			int lastSpace = -1;
			while ((end < s.length()) && (s.charAt(end) != '\n'))
			{
				if (s.charAt(end) == ' ') {
					lastSpace = end;
				}
				// end > start keeps at least one character on a line, so one wider than width
				// still moves on.
				if ((font.substringWidth(s, start, end - start + 1) > width) && (end > start)) {
					break;
				}
				end++;
			}
			// A line cut for width goes back to its last space, unless that space is at the line's
			// start.
			if ((end < s.length()) && (s.charAt(end) != '\n') && (lastSpace > start)) {
				end = lastSpace;
			}
			ends[++count] = (short)end;
			// The space or newline at a break belongs to no line.
			start = ((end < s.length()) && ((s.charAt(end) == ' ') || (s.charAt(end) == '\n'))) ? end + 1 : end;
		}
		short[] res = new short[count + 1];
		System.arraycopy(ends, 1, res, 1, count);
		res[0] = (short)count;
		return res;
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor, boolean unused)
	{
		g.setFont(font);
		g.setColor(modeColors[mode & 7]);
		g.drawString(s, x, y, anchor);
	}

	/** Draws count lines (-1: all) from first of s broken by lines; anchor 2 centres them on y. */
	public void drawMetrics(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int c)
	{
		if ((count < 0) || (first + count > lines[0])) {
			count = lines[0] - first;
		}
		int lineH = getCharHeight() + getSpacing();
		if ((anchor & 2) != 0)
		{
			// E.g. 3 lines of height 12 with spacing 2: lineH 14, block 40, y goes up 20.
			y -= (count * lineH - getSpacing()) / 2;
			anchor = (anchor & ~2) | Graphics.TOP;
		}
		int start = 0;
		for (int i = 0; i < first + count; i++)
		{
			int end = lines[i + 1];
			if (i >= first) {
				drawText(g, s.substring(start, end), x, y + (i - first) * lineH, anchor, true);
			}
			// This must skip separators exactly as measure does, or the lines drift.
			start = ((end < s.length()) && ((s.charAt(end) == ' ') || (s.charAt(end) == '\n'))) ? end + 1 : end;
		}
	}
}
