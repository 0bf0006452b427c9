/*
 * Loads a cutscene chunk in the second room and checks its letterbox, an actor's track, Skip, and
 * the timing of its track keys.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A script loads a chunk: actors move by their tracks under the letterbox, and Skip ends it. */
class CutsceneTest
{
	static GameObject actor()
	{
		for (GameObject o = GameObject.objectList[0]; o != null; o = o.next) {
			// Type 14 is the actor the chunks move.
			if (o.type == 14) {
				return o;
			}
		}
		return null;
	}

	static void toRoom2()
	{
		Phone.play();
		Phone.enter(480);
		Phone.frames(30);
	}

	@Test
	void aCutscenePlaysUnderItsLetterboxAndSkipEndsIt()
	{
		toRoom2();
		// Standing at x 200 on the floor is what loads the chunk.
		Phone.moveTo(200, 336);
		assertTrue(GameScreen.hasLoadedChunk());
		Phone.frames(20);
		// The bar at y 30 is black while y 60 below it is not.
		assertEquals(0, Phone.pixel(120, 30), "the letterbox");
		assertNotEquals(0, Phone.pixel(120, 60));
		int x = actor().getX();
		Phone.frames(5);
		assertNotEquals(x, actor().getX(), "an actor walks");
		// Key -6 skips to the chunk's end: its actors are destroyed, and the state goes back to 4.
		Phone.key(-6);
		assertFalse(GameScreen.hasLoadedChunk(), "skipped to its end");
		assertNull(actor(), "its actors gone");
		assertEquals(4, Phone.state());
	}

	@Test
	void trackKeysRunWhenTheirTimeComesAndTheChunkEndsAfterItsLast()
	{
		toRoom2();
		GameScreen.loadChunk(GameScreen.findChunk(902));
		Phone.frames(59);
		assertEquals(1, actor().animation.getAnim());
		Phone.frames(3);
		assertEquals(0, actor().animation.getAnim(), "the key at 2500 ms");
		Phone.frames(22);
		assertTrue(GameScreen.hasLoadedChunk());
		Phone.frames(3);
		assertFalse(GameScreen.hasLoadedChunk(), "over after the key at 3500 ms");
	}
}
