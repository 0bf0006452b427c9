/*
 * Checks that progress written by saveProgress survives a restart of the simulated phone, and that
 * loadProgress treats a record with a different first byte as a new game and saves a fresh one
 * over it.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** What saveProgress wrote comes back at the next start; sound starts from soundDefault. */
class ProgressTest
{
	@Test
	void progressSurvivesARestart()
	{
		Phone.start();
		Phone.frames(15);
		GameScreen.unlockedLevel = 1;
		GameScreen.musicEnabled = true;
		GameScreen.soundEnabled = false;
		GameScreen.saveProgress();
		GameScreen.unlockedLevel = 0;
		// Set after the save, so the restarted sound setting can only come from this default.
		JYWrapper.soundDefault = true;
		Phone.start();
		Phone.frames(15);
		assertEquals(1, GameScreen.unlockedLevel);
		assertTrue(GameScreen.musicEnabled);
		assertTrue(GameScreen.soundEnabled, "sound comes from soundDefault, not the save");
	}

	@Test
	void aRecordOfAnotherKindGivesANewGame()
	{
		Phone.start();
		Phone.frames(15);
		byte[] bad = new byte[45];
		// The first byte marks another kind of record. Byte 6 holds the unlock, so if the record
		// were accepted, the 1 here would read as world 1 unlocked.
		bad[0] = 5;
		bad[6] = 1;
		CanvasBase.writeStore("", bad);
		GameScreen.unlockedLevel = 1;
		GameScreen.loadProgress();
		assertEquals(0, GameScreen.unlockedLevel);
		assertEquals(6, CanvasBase.readStore("")[0], "the new game is saved over it");
	}
}
