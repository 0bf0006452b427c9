/*
 * Checks scripted events in play: messages and choices queued by triggers, quick-time keys with a
 * time limit, shake, flash and blackout effects, the low-health border, and the pause panel.
 * Private GameScreen state is read by field name through Phone.get.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** Dialogue and choices, quick-time keys, screen effects, the pause. */
class ScriptsTest
{
	static String shownText()
	{
		// The message currently drawn, read from a private field.
		return (String)Phone.get("messageText");
	}

	static String panelText()
	{
		// The text of the panel at the head of the queue: the string id stored at queueHead,
		// looked up with getString.
		return CanvasBase.getString(((int[])Phone.get("queueIds"))[((Integer)Phone.get("queueHead")).intValue()]);
	}

	@Test
	void aTriggerShowsMessagesThenAChoiceWhoseAnswerRunsItsScript()
	{
		Phone.play();
		// x 120 is the stranger's trigger.
		Phone.moveTo(120, 336);
		Phone.frames(4);
		assertEquals("A stranger stands by the road.", panelText());
		Phone.key(Phone.fire());
		Phone.frames(10);
		assertEquals("Will you help me?", panelText());
		// Down selects the second item, No, which runs the cancel script.
		Phone.key(Phone.code(Canvas.DOWN));
		Phone.key(Phone.fire());
		Phone.frames(6);
		assertFalse(GameScreen.isPanelActive());
		assertEquals("Too bad.", shownText(), "No: the cancel script");
		assertTrue(((int[])Phone.get("cameraVel"))[6] > 0, "and its shake");
		// The confirm script, run directly. Its flash follows a wait, hence the 12 frames before
		// the pixel check.
		Engine.runScript(GameScreen.findScript(1));
		Phone.dismissPanels();
		assertEquals("Thank you!", shownText(), "Yes: the confirm script");
		Phone.frames(12);
		assertEquals(0xFFFFFF, Phone.pixel(120, 160), "its flash, after its wait");
	}

	@Test
	void quickTimeKeysInTimeSucceedAndTooLateFail()
	{
		Phone.play();
		Phone.moveTo(420, 336);
		Phone.frames(2);
		// choiceState 2 is the quick-time prompt opened by the trigger at x 420.
		assertEquals(2, ((Integer)Phone.get("choiceState")).intValue());
		Phone.key(Phone.code(Canvas.UP));
		Phone.key(Phone.fire());
		Phone.frames(10);
		assertEquals("Well done!", shownText());
		Engine.runScript(GameScreen.findScript(2));
		// Script 2 opens the prompt again. Up alone, without fire, and 80 idle frames let the time
		// run out.
		Phone.frames(2);
		Phone.key(Phone.code(Canvas.UP));
		Phone.frames(80);
		assertEquals("Too slow!", shownText());
		assertTrue(GameScreen.isBlackedOut(), "the dark of the fail script");
	}

	@Test
	void aKeyWithNoIconStillEndsTheQuickTimeKeys()
	{
		Phone.play();
		// A prompt set directly. Star is a key with no icon, and pressing it must still end the
		// prompt.
		GameScreen.setChoices(11, 0, 0, 3000, 5, 6, 0);
		Phone.frames(2);
		Phone.key(Canvas.KEY_STAR);
		Phone.frames(10);
		assertEquals("Well done!", shownText());
	}

	@Test
	void aChoiceQueuedBehindAnotherShowsAllItsOwnItems()
	{
		Phone.play();
		// The second choice has three items, id 42 twice then 43. After the first panel is
		// dismissed, Up from its first item wraps to the third.
		GameScreen.queueChoice(41, -1, -1, new int[]{ 42, 43 }, 2, 1, 4, 3);
		GameScreen.queueChoice(41, -1, -1, new int[]{ 42, 42, 43 }, 3, 2, 4, 3);
		Phone.frames(4);
		Phone.key(Phone.fire());
		Phone.frames(10);
		Phone.key(Phone.code(Canvas.UP));
		Phone.key(Phone.fire());
		Phone.frames(6);
		assertEquals("Too bad.", shownText(), "up from the first item is the third, the cancel");
	}

	@Test
	void lowHealthBlinksTheBorder() throws Exception
	{
		Phone.play();
		GameScreen.player.health = 20;
		boolean red = false;
		// The blink follows wall-clock time, so up to 20 frames are stepped 50 ms apart until the
		// border at x 0 turns red.
		for (int i = 0; (i < 20) && (!red); i++)
		{
			Phone.frames(1);
			red = Phone.pixel(0, 200) == 0xFF0000;
			Thread.sleep(50);
		}
		assertTrue(red);
	}

	@Test
	void theMenuKeyPausesToResumeOrQuit()
	{
		GameScreen s = Phone.play();
		// -7 is the raw code the game takes as the menu key.
		Phone.key(-7);
		Phone.frames(4);
		assertTrue(GameScreen.endRequested);
		assertEquals("Paused", panelText());
		int x = GameScreen.player.getX();
		Phone.screen.keyPressed(Phone.code(Canvas.RIGHT));
		Phone.frames(5);
		assertEquals(x, GameScreen.player.getX(), "the game stands still");
		Phone.screen.keyReleased(Phone.code(Canvas.RIGHT));
		Phone.key(Phone.fire());
		Phone.frames(6);
		assertFalse(GameScreen.endRequested, "resumed");
		assertEquals(4, Phone.state());
		// Hiding then showing the canvas must raise the same pause panel as the menu key.
		s.hideNotify();
		s.showNotify();
		Phone.frames(4);
		assertEquals("Paused", panelText(), "hiding the game pauses it too");
		Phone.key(Phone.code(Canvas.DOWN));
		Phone.key(Phone.fire());
		Phone.frames(10);
		assertEquals(6, Phone.state(), "quit to the title");
	}

	@Test
	void panelsShowInTheOrderQueued()
	{
		Phone.play();
		GameScreen.queueMessage(44, -1, -1, -1);
		GameScreen.queueMessage(45, -1, -1, -1);
		Phone.frames(4);
		assertEquals("Thank you!", panelText());
		Phone.key(Phone.fire());
		Phone.frames(4);
		assertEquals("Too bad.", panelText());
	}
}
