/*
 * Types the key sequences on the title and in play, one press and release per character, and
 * checks each one's effect on GameScreen and GameData.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** The key sequences, each typed where it is meant for. */
class CheatsTest
{
	static void type(String keys)
	{
		for (int i = 0; i < keys.length(); i++) {
			Phone.key(keys.charAt(i));
		}
	}

	static int reward()
	{
		// findItem gives -1 when the player holds none, so this throws rather than returning 0.
		return GameScreen.player.itemValues[GameScreen.player.findItem(GameData.rewardId)][1];
	}

	@Test
	void eachCodeDoesWhatItSays()
	{
		Phone.title();
		type("*1379#");
		assertEquals(GameData.levelCount, GameScreen.unlockedLevel, "all worlds");
		assertEquals(2, CanvasBase.readStore("")[6]);
		Phone.key(Phone.code(Canvas.RIGHT));
		Phone.key(Phone.fire());
		Phone.frames(30);
		assertEquals(1, GameScreen.currentWorld);
		assertEquals(99, reward(), "the reward item");
		type("*46#");
		int x = GameScreen.player.getX();
		// With invertX set, holding left for 10 frames moves the player right.
		Phone.hold(Phone.code(Canvas.LEFT), 10);
		assertTrue(GameScreen.player.getX() > x, "left walks right");
		type("*46#");
		type("*28#");
		int y = GameScreen.player.getY();
		// With invertY set, down takes up's place, so a press starts a jump and y goes down.
		Phone.screen.keyPressed(Phone.code(Canvas.DOWN));
		Phone.frames(4);
		Phone.screen.keyReleased(Phone.code(Canvas.DOWN));
		assertTrue(GameScreen.player.getY() < y, "down jumps");
		type("*28#");
		type("*00#");
		assertEquals(0, Phone.pixel(10, 15), "the FPS line over the HUD");
		type("*00#");
		Phone.play();
		// The digit after # picks the room, here level 1.
		type("*3#1");
		Phone.frames(30);
		assertEquals(1, GameScreen.currentLevel, "the room picked");
		type("*99#");
		Phone.frames(45);
		assertEquals(102, GameData.resultType, "skipped to the clear");
		Phone.play();
		assertEquals(99, reward(), "as many as 99, after the clear too");
		type("*77#");
		Phone.frames(45);
		Phone.dismissPanels();
		Phone.key(Phone.fire());
		Phone.frames(20);
		assertEquals(101, GameData.resultType, "and on to the finish");
	}

	@Test
	void aWrongKeyInTheMiddleStartsTheSequenceOver()
	{
		Phone.play();
		type("*4");
		// The stray 5 starts the sequence over, so the 6# that follows completes nothing.
		type("5");
		type("6#");
		assertFalse(GameScreen.invertX);
		type("*46#");
		assertTrue(GameScreen.invertX);
		type("*46#");
		assertFalse(GameScreen.invertX, "typed again, it turns back");
	}
}
