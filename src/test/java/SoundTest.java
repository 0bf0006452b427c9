import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Job 15: with sound on the music plays through MMAPI; with sound off nothing plays. */
class SoundTest
{
	static Player playing() throws Exception
	{
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("audioPlayer");
		f.setAccessible(true);
		return (Player)f.get(null);
	}

	@Test
	void musicPlaysOnlyWithSoundOn() throws Exception
	{
		JYWrapper.soundDefault = true;
		Phone.start();
		Phone.frames(15);
		assertEquals(Player.STARTED, playing().getState());
		assertTrue(playing().getClass().getName().contains("Midi"));
		GameScreen.setSoundOption(0, 0);
		assertFalse(GameScreen.soundEnabled);
		assertNull(playing());
		GameScreen.playSound(4);
		assertNull(playing());
		GameScreen.setSoundOption(0, 0);
		GameScreen.stopSound();
		GameScreen.playSound(4);
		java.lang.reflect.Field clip = playing().getClass().getDeclaredField("clip");
		clip.setAccessible(true);
		javax.sound.sampled.Clip wav = (javax.sound.sampled.Clip)clip.get(playing());
		for (int i = 0; (i < 50) && (wav.getFramePosition() == 0); i++) {
			Thread.sleep(10);
		}
		assertTrue(wav.getFramePosition() > 0, "an effect as WAV plays");
	}
}
