import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 1: the MIDlet shows the white screen, the loading dots, then the title. */
class BootTest
{
	@Test
	void bootsThroughLoadingToTitle()
	{
		Phone.start();
		Phone.frames(1);
		assertEquals(1, Phone.state());
		Phone.frames(2);
		assertEquals(3, Phone.state());
		int lit = 0;
		for (int x = 110; x < 130; x++) {
			for (int y = 270; y < 290; y++) {
				lit |= Phone.pixel(x, y);
			}
		}
		assertTrue(lit != 0, "the loading dots");
		Phone.frames(10);
		assertEquals(6, Phone.state());
		assertNotNull(GameScreen.sprites[6]);
		assertNotNull(GameScreen.sprites[15]);
		assertEquals("ADVENTURE", CanvasBase.getString(0));
	}
}
