/*
 * Starts the MIDlet with its own frame loop, then polls the state every 5 ms, up to 500 times,
 * until it reaches 6; while the state is 3, a 20 by 20 patch near the bottom must show a pixel
 * that is not black.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The MIDlet shows the white screen, the loading dots, then the title. */
class BootTest
{
	@Test
	void bootsThroughLoadingToTitle() throws Exception
	{
		Phone.phone();
		JYWrapper midlet = new JYWrapper();
		midlet.startApp();
		Phone.screen = midlet.screen;
		assertEquals(1, Phone.state());
		boolean dots = false;
		for (int i = 0; (i < 500) && (Phone.state() != 6); i++)
		{
			if (Phone.state() == 3)
			{
				for (int x = 110; x < 130; x++) {
					for (int y = 270; y < 290; y++) {
						dots |= Phone.pixel(x, y) != 0;
					}
				}
			}
			Thread.sleep(5);
		}
		// The frame loop is stopped before the asserts, so a failure cannot leave it running.
		midlet.destroyApp(true);
		assertTrue(dots, "the loading dots");
		assertEquals(6, Phone.state());
		assertNotNull(GameScreen.sprites[6]);
		assertNotNull(GameScreen.sprites[15]);
		assertEquals("ADVENTURE", CanvasBase.getString(0));
	}
}
