/*
 * Drives the game end to end through the Phone harness, which sends key codes, steps frames and
 * reads pixels as a player would. Tests cover the title and intro, walking, jumping and camera
 * follow, doors between levels, continuing from the "c" checkpoint, clears up to the finish, and
 * the restart at zero health. Phone.state() is compared as a raw number: 3 while loading, 4 in
 * play, 6 after the exit.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** The title, a room in play, doors, the world clear, death. */
class RoomsTest
{
	@Test
	void titleRunsTheIntroThenStartsTheWorldPicked()
	{
		GameData.introPending = true;
		Phone.start();
		Phone.frames(15);
		assertTrue(GameScreen.isPanelActive(), "the intro's first panel");
		Phone.dismissPanels();
		GameScreen s = Phone.screen;
		// Right tries the next world, but none is unlocked, so the start below still opens world
		// 0. The two downs reach the sound line.
		Phone.key(Phone.code(Canvas.RIGHT));
		Phone.key(Phone.code(Canvas.DOWN));
		Phone.key(Phone.code(Canvas.DOWN));
		Phone.key(Phone.fire());
		assertFalse(GameScreen.soundEnabled, "the sound line turns sound off");
		Phone.key(Phone.code(Canvas.UP));
		Phone.key(Phone.code(Canvas.UP));
		Phone.key(Phone.fire());
		assertEquals(3, Phone.state());
		assertNotNull(GameScreen.sprites[17], "the loading bar");
		Phone.frames(30);
		assertEquals(4, Phone.state());
		assertEquals(0, GameScreen.currentWorld, "no world past the last unlocked");
	}

	@Test
	void thePlayerWalksJumpsAndTheCameraFollows()
	{
		GameScreen s = Phone.play();
		Target p = GameScreen.player;
		int y = p.getY();
		Phone.hold(Phone.code(Canvas.LEFT), 20);
		assertEquals(22, p.getX(), "the wall stops the player");
		Phone.moveTo(600, y);
		Phone.hold(Phone.code(Canvas.RIGHT), 5);
		assertEquals(600, p.getX(), "the camera wall holds the player");
		assertEquals(600 - 240, CanvasBase.toWorld(GameScreen.cameraX), "and the camera");
		s.keyPressed(Phone.code(Canvas.UP));
		Phone.frames(5);
		assertTrue(p.getY() < y - 20, "jumped");
		s.keyReleased(Phone.code(Canvas.UP));
		Phone.frames(30);
		assertEquals(y, p.getY(), "landed");
		assertEquals(0xE00000, Phone.pixel(10, 5), "the health bar");
		// Emptying the attack energy and stepping 20 frames of 50 ms each checks that the refill
		// follows elapsed time; it ends at 25.
		p.bounds[5] = 0;
		for (int i = 0; i < 20; i++) {
			s.runFrame(50);
		}
		assertEquals(25, p.bounds[5], "the attack's energy comes back by the time, at 50 ms a frame too");
	}

	@Test
	void doorsLeadBetweenRoomsAndKeepTheirObjects()
	{
		Phone.play();
		// Entering a world writes its number as the first byte of the checkpoint store.
		assertEquals(0, CanvasBase.readStore("c")[0], "the checkpoint of the world entered");
		Phone.moveTo(200, 336);
		assertEquals(1, GameObject.findObject(6).value, "the item taken");
		// The doors at x 480 and x 40 lead to level 1 and back; 30 frames cover each room change.
		Phone.enter(480);
		Phone.frames(30);
		assertEquals(1, GameScreen.currentLevel);
		Phone.moveTo(300, 336);
		Phone.enter(40);
		Phone.frames(30);
		assertEquals(0, GameScreen.currentLevel);
		assertEquals(470, GameScreen.player.getX(), "at the door's entry point");
		assertEquals(1, GameObject.findObject(6).value, "still taken");
		// Zero health starts the room over after about 70 frames. Taken objects and carried items
		// must outlive both the doors and the death.
		GameScreen.player.health = 0;
		Phone.frames(70);
		assertEquals(100, GameScreen.player.health, "started over");
		assertEquals(1, GameObject.findObject(6).value, "still taken after the death");
		assertEquals(1, GameScreen.player.itemValues[GameScreen.player.findItem(7)][1], "carried through the doors and the death");
		assertEquals(1, GameScreen.player.itemValues[GameScreen.player.findItem(8)][1]);
	}

	@Test
	void continueStartsFromTheCheckpoint()
	{
		Phone.phone();
		// A checkpoint whose first byte names world 1; Down then fire picks Continue on the title.
		CanvasBase.writeStore("c", new byte[]{ 1, 0, 1, 2, 0 });
		Phone.title();
		Phone.key(Phone.code(Canvas.DOWN));
		Phone.key(Phone.fire());
		Phone.frames(30);
		assertEquals(4, Phone.state());
		assertEquals(1, GameScreen.currentWorld);
	}

	@Test
	void theExitClearsTheWorldAndTheLastOneFinishes()
	{
		Phone.play();
		// x 570 is the exit. After 14 frames the clear's chunk is loaded with its actor first in
		// the object list, and 31 more frames end it with result 102.
		Phone.enter(570);
		Phone.frames(14);
		assertEquals(6, Phone.state());
		assertEquals(GameScreen.findChunk(GameData.clearChunkId), GameScreen.currentDataIndex, "the clear's chunk");
		assertEquals(14, GameObject.objectList[0].type, "and its actor");
		Phone.frames(31);
		assertEquals(102, GameData.resultType);
		assertEquals(1, GameScreen.unlockedLevel);
		assertEquals(1, CanvasBase.readStore("")[6], "the unlock is saved");
		// Fire goes on to world 1. Its exit is the last world's, so after its panels the result is
		// 101.
		Phone.key(Phone.fire());
		Phone.frames(30);
		assertEquals(1, GameScreen.currentWorld);
		Phone.enter(570);
		Phone.frames(45);
		Phone.dismissPanels();
		Phone.key(Phone.fire());
		Phone.frames(20);
		assertEquals(101, GameData.resultType, "the finish");
	}

	@Test
	void atNoHealthTheRoomStartsOver()
	{
		Phone.play();
		// Moved off the start point, so the restart's x of 40 shows the return to it.
		Phone.moveTo(300, 300);
		GameScreen.player.health = 0;
		Phone.frames(70);
		assertEquals(4, Phone.state());
		assertEquals(100, GameScreen.player.health);
		assertEquals(40, GameScreen.player.getX());
	}
}
