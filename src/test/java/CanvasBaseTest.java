/*
 * Drives a GameScreen one 40 ms frame at a time through Phone and checks CanvasBase's key state,
 * pack reads and SpriteSheet.measure.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** The rules under the start: key mapping, pack reading, the font's line breaks. */
class CanvasBaseTest
{
	@Test
	void phoneKeysMapToGameKeysForOneFrame()
	{
		GameScreen s = Phone.start();
		Phone.frames(15);
		// Each pair is a phone key code and the game key it must map to.
		int[][] cases = { { Canvas.KEY_NUM0, 6 }, { Canvas.KEY_NUM9, 15 }, { Canvas.KEY_STAR, 16 }, { Canvas.KEY_POUND, 17 },
				{ -6, 18 }, { -7, 19 }, { s.getKeyCode(Canvas.LEFT), 3 }, { s.getKeyCode(Canvas.RIGHT), 4 } };
		for (int i = 0; i < cases.length; i++)
		{
			s.keyPressed(cases[i][0]);
			s.runFrame(40);
			assertEquals(cases[i][1], CanvasBase.getKey());
			// getKey keeps returning the key until the next frame, not until it is read.
			assertEquals(cases[i][1], CanvasBase.getKey(), "reading the key does not consume it");
			assertTrue(CanvasBase.isKeyDown(cases[i][1]));
			s.keyReleased(cases[i][0]);
			s.runFrame(40);
			assertFalse(CanvasBase.isKeyDown(cases[i][1]));
		}
		// After this, 'q' maps to game key 9, which shows how the two queries differ: isKeyPressed
		// holds while the key is held, and isKeyDown only on the frame the key arrived.
		CanvasBase.setKeyMap(false, 'q', 9);
		s.keyPressed('q');
		s.runFrame(40);
		assertEquals(9, CanvasBase.getKey());
		assertTrue(CanvasBase.isKeyPressed(9), "held until released");
		s.runFrame(40);
		assertFalse(CanvasBase.isKeyDown(9), "pressed only the frame it came");
		assertTrue(CanvasBase.isKeyPressed(9));
		s.keyReleased('q');
	}

	@Test
	void inputWaitsOutTheStateDelay()
	{
		GameScreen s = Phone.start();
		Phone.frames(15);
		// Right after a state change, keys are dropped. Eight frames later, KEY_NUM1 reads as game
		// key 7, one past KEY_NUM0's 6.
		GameScreen.setNextState(6);
		s.keyPressed(Canvas.KEY_NUM1);
		s.runFrame(40);
		assertEquals(-1, CanvasBase.getKey());
		Phone.frames(8);
		s.keyPressed(Canvas.KEY_NUM1);
		s.runFrame(40);
		assertEquals(7, CanvasBase.getKey());
	}

	@Test
	void packEntriesCarryTheirTags()
	{
		Phone.start();
		CanvasBase.openPack("/F9.png");
		// lastTag follows the last entry read. A missing entry, or any entry once closePack has
		// run, gives an empty array rather than null.
		assertTrue(CanvasBase.readResource(0).length > 0);
		assertEquals(1, CanvasBase.lastTag, "music is MIDI");
		assertEquals('R', CanvasBase.readResource(4)[0]);
		assertEquals(0, CanvasBase.lastTag, "effects are WAV");
		assertEquals(0, CanvasBase.readResource(12).length, "no such entry");
		CanvasBase.closePack();
		assertEquals(0, CanvasBase.readResource(0).length);
	}

	@Test
	void fontBreaksLinesAtSpacesWithinTheWidth()
	{
		Phone.start();
		Phone.frames(15);
		SpriteSheet font = GameScreen.sprites[6];
		String text = "one two three four five six seven eight nine ten";
		short[] lines = font.measure(text, 80);
		assertTrue(lines[0] > 1);
		int start = 0;
		for (int i = 1; i <= lines[0]; i++)
		{
			String line = text.substring(start, lines[i]);
			assertFalse(line.startsWith(" ") || line.endsWith(" "), line);
			// Face 0, style 0 and size 8 are the system, plain and small font that SpriteSheet
			// measures with.
			assertTrue(javax.microedition.lcdui.Font.getFont(0, 0, 8).stringWidth(line) <= 80, line);
			// The +1 skips the space that ended the line; this text has no newlines.
			start = lines[i] + 1;
		}
		assertEquals(text.length(), lines[lines[0]]);
		assertEquals(2, font.measure("a\nb", 200)[0], "a newline breaks");
	}
}
