/*
 * Checks the audio player GameScreen keeps in its private static audioPlayer, read by reflection.
 * With sound on, music is a started MIDI player and an effect plays as WAV through a Java Sound
 * Clip. Turning sound off or hiding the canvas leaves the field null, a new music stops the last,
 * and the title's sound line redraws the frame after fire.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** With sound on the music plays through MMAPI, one at a time; with sound off, or the game hidden, nothing plays. */
class SoundTest
{
	static Player playing() throws Exception
	{
		// The field is private, so it is opened with setAccessible before reading.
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
		// Each setSoundOption(0, 0) flips sound. The first turns it off and drops the player, so
		// playSound(4) then starts nothing; the second turns it back on.
		GameScreen.setSoundOption(0, 0);
		assertFalse(GameScreen.soundEnabled);
		assertNull(playing());
		GameScreen.playSound(4);
		assertNull(playing());
		GameScreen.setSoundOption(0, 0);
		GameScreen.stopSound();
		GameScreen.playSound(4);
		// The effect's Clip sits in the private field "clip". It starts on its own thread, so the
		// frame position is polled up to 50 times, 10 ms apart.
		java.lang.reflect.Field clip = playing().getClass().getDeclaredField("clip");
		clip.setAccessible(true);
		javax.sound.sampled.Clip wav = (javax.sound.sampled.Clip)clip.get(playing());
		for (int i = 0; (i < 50) && (wav.getFramePosition() == 0); i++) {
			Thread.sleep(10);
		}
		assertTrue(wav.getFramePosition() > 0, "an effect as WAV plays");
	}

	/** The title's sound line, as the back buffer shows it. */
	static int[] soundLine() throws Exception
	{
		// A 240 by 16 strip of the back buffer from y 208, where the sound line is drawn.
		int[] rgb = new int[240 * 16];
		java.lang.reflect.Field f = CanvasBase.class.getDeclaredField("buffer");
		f.setAccessible(true);
		((javax.microedition.lcdui.Image)f.get(null)).getRGB(rgb, 0, 240, 0, 208, 240, 16);
		return rgb;
	}

	@Test
	void theSoundLineShowsTheChoiceOnTheFrameAfterFire() throws Exception
	{
		Phone.title();
		Phone.key(Phone.code(Canvas.DOWN));
		Phone.key(Phone.code(Canvas.DOWN));
		int[] on = soundLine();
		// Press and release are sent apart so each fire counts once, with one frame drawn after
		// it.
		Phone.screen.keyPressed(Phone.fire());
		Phone.frames(1);
		assertFalse(GameScreen.soundEnabled);
		assertFalse(java.util.Arrays.equals(on, soundLine()), "Sound: Off");
		Phone.screen.keyReleased(Phone.fire());
		Phone.frames(1);
		Phone.screen.keyPressed(Phone.fire());
		Phone.frames(1);
		assertArrayEquals(on, soundLine(), "Sound: On");
	}

	@Test
	void oneMusicAtATimeAndSoundOffLeavesNoneStarted() throws Exception
	{
		JYWrapper.soundDefault = true;
		GameData.introPending = true;
		Phone.start();
		// The boot music can start a few frames in, so frames are stepped until a player appears.
		for (int i = 0; (i < 15) && (playing() == null); i++) {
			Phone.frames(1);
		}
		Player boot = playing();
		assertEquals(Player.STARTED, boot.getState(), "the boot music");
		Phone.frames(15);
		assertTrue(GameScreen.isPanelActive(), "the intro");
		assertNotSame(boot, playing());
		assertNotEquals(Player.STARTED, boot.getState(), "the boot music stopped for the intro's");
		Phone.dismissPanels();
		Phone.key(Phone.code(Canvas.DOWN));
		Phone.key(Phone.code(Canvas.DOWN));
		Phone.key(Phone.fire());
		assertFalse(GameScreen.soundEnabled);
		assertNull(playing());
		assertNotEquals(Player.STARTED, boot.getState());
	}

	@Test
	void hidingStopsTheMusicAndShowingPausesUntilResumeBringsItBack() throws Exception
	{
		JYWrapper.soundDefault = true;
		GameScreen s = Phone.play();
		assertEquals(Player.STARTED, playing().getState());
		s.hideNotify();
		assertTrue(CanvasBase.isPaused);
		assertNull(playing(), "hidden, the music stops");
		s.showNotify();
		Phone.frames(4);
		assertTrue(GameScreen.endRequested, "shown again, the pause");
		assertNull(playing());
		Phone.key(Phone.fire());
		Phone.frames(20);
		assertFalse(GameScreen.endRequested);
		assertEquals(Player.STARTED, playing().getState(), "the music again after Resume");
	}
}
