/*
 * Exercises the rules under the rooms by calling GameScreen directly rather than through keys. It
 * covers collision cells decoded into wall flags, the camera clamped to the map, object values
 * carried through the packed stage bytes, and the unlock a world clear applies.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules under the rooms: collision decoding, the camera clamp, room state, the clear's unlock. */
class RoomRulesTest
{
	@Test
	void collisionCellsDecodeToWallFlags()
	{
		Phone.start();
		byte[] size = { 5, 0, 1, 0 };
		Animator.loadLayer(2, size, new byte[5], new byte[0], null, 0, 16, 0, 0);
		// Layer 4 is one row of five collision cells, with 16-pixel cells per the 16 passed. The
		// assertion expects 1 to decode to 0, 2 to 9, 3 to 16, 4 to 1 and 255 to 0.
		Animator.loadLayer(4, size, new byte[]{ 1, 2, 3, 4, (byte)255 }, new byte[0], null, 0, 16, 0, 0);
		GameScreen.loadTileMap(0);
		GameScreen.decodeTileMap(0);
		assertArrayEquals(new int[]{ 0, 9, 16, 1, 0 }, new int[]{ GameScreen.tileLayer[0][0], GameScreen.tileLayer[1][0],
				GameScreen.tileLayer[2][0], GameScreen.tileLayer[3][0], GameScreen.tileLayer[4][0] });
		// x 5 lies in cell 0, whose flag is 0, and x 20 in cell 1, whose flag is 9. y 16 is below
		// the single row, so it counts as outside.
		assertFalse(GameScreen.isWallAt(5, 5));
		assertTrue(GameScreen.isWallAt(20, 5));
		assertTrue(GameScreen.isWallAt(-1, 5), "outside the map is wall");
		assertTrue(GameScreen.isWallAt(5, 16));
	}

	@Test
	void theCameraStaysInsideTheRoom()
	{
		Phone.play();
		// Positions are shifted by 8 bits. -5 clamps to 0, and 900 clamps to the map height less
		// the 320-pixel view.
		GameScreen.setCamera(-5 << 8, 900 << 8);
		assertEquals(0, GameScreen.cameraX);
		assertEquals((GameScreen.getMapHeight() - 320) << 8, GameScreen.cameraY);
		GameScreen.setCamera(100 << 8, 10 << 8);
		assertEquals(100 << 8, GameScreen.cameraX);
	}

	@Test
	void roomValuesSurviveTheCheckpoint()
	{
		Phone.play();
		GameObject.findObject(6).value = 1;
		GameObject.findObject(9).value = 7;
		GameScreen.saveStageBytes(0, false);
		// The packed bytes go back in behind three leading zero bytes, added by withHeader.
		GameScreen.loadStageBytes(withHeader(GameScreen.packStageBytes()), 0);
		// Zeroed after the load, so the assertions show the values return when clearMessageAll
		// applies the loaded stage bytes.
		GameObject.findObject(6).value = 0;
		GameObject.findObject(9).value = 0;
		GameScreen.clearMessageAll();
		assertEquals(1, GameObject.findObject(6).value);
		assertEquals(7, GameObject.findObject(9).value);
	}

	private static byte[] withHeader(byte[] packed)
	{
		byte[] data = new byte[packed.length + 3];
		System.arraycopy(packed, 0, data, 3, packed.length);
		return data;
	}

	@Test
	void aClearUnlocksOnlyTheNextWorld()
	{
		Phone.play();
		// Result 102 is a clear. From world 0 with 2 unlocked, the unlock stays 2; from world 1
		// with 1 unlocked, it becomes 2; a repeat must not pass levelCount.
		GameData.resultType = 102;
		GameScreen.unlockedLevel = 2;
		GameScreen.currentWorld = 0;
		GameScreen.applyLoadedSlot();
		assertEquals(2, GameScreen.unlockedLevel, "replaying an old world unlocks nothing");
		GameScreen.unlockedLevel = 1;
		GameScreen.currentWorld = 1;
		GameScreen.applyLoadedSlot();
		assertEquals(2, GameScreen.unlockedLevel);
		GameScreen.applyLoadedSlot();
		assertEquals(GameData.levelCount, GameScreen.unlockedLevel, "no more than there are");
	}
}
