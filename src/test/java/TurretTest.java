/*
 * Checks the Turret found as object 5, along with the player's damage and items. The main test
 * walks a turret through the states in stats[13]: patrol, closing in, contact damage, fire until
 * state 6, then death and the item it drops. Other tests cover state timers, items saved at a
 * clear, and damage and item counts.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Turrets patrol, close in, hurt, are charged until they blow up; items are picked up and kept. */
class TurretTest
{
	static Turret turret()
	{
		return (Turret)GameObject.findObject(5);
	}

	@Test
	void aTurretPatrolsHuntsAndIsChargedUntilItBlowsUp()
	{
		Phone.play();
		Turret t = turret();
		Phone.frames(110);
		assertEquals(240, t.getX(), "patrolled to its first waypoint");
		Phone.frames(60);
		assertTrue(t.getX() > 240, "and on to the next");
		int seen = t.getX();
		// Standing 40 pixels behind where it was seen draws it closer.
		Phone.moveTo(seen - 40, 336);
		Phone.frames(20);
		assertTrue(t.getX() < seen, "closed in");
		Phone.moveTo(t.getX(), 336);
		Phone.frames(2);
		assertEquals(90, GameScreen.player.health, "hurt on contact");
		Phone.moveTo(t.getX() - 20, 336);
		// Fire repeats 3 frames apart until stats[13] reaches 6. In state 5, a white charge bar is
		// drawn 15 pixels left of and 65 above its screen position.
		for (int i = 0; (i < 20) && (t.stats[13] != 6); i++)
		{
			Phone.key(Phone.fire());
			if (t.stats[13] == 5) {
				assertEquals(0xFFFFFF, Phone.pixel(t.screenX - 15, t.screenY - 65), "the charge bar");
			}
			Phone.frames(3);
		}
		Phone.frames(40);
		assertTrue(t.isDead());
		assertEquals(1, GameScreen.statValues[3], "a kill");
		GameObject drop = GameObject.objectList[0];
		assertEquals(GameObject.ITEM, drop.type, "its item dropped");
		Phone.moveTo(drop.getX(), 336);
		assertEquals(1, GameScreen.player.itemValues[GameScreen.player.findItem(6)][1]);
	}

	@Test
	void itemsTakenAreSavedAtTheClearAndComeBack()
	{
		Phone.play();
		Phone.moveTo(200, 336);
		// The item picked up at x 200 is written into the save when the exit at 570 clears the
		// world.
		Phone.enter(570);
		Phone.frames(45);
		byte[] save = CanvasBase.readStore("");
		assertEquals(1, save[11 + 4], "item 7's count in the save");
		Phone.key(Phone.fire());
		Phone.frames(30);
		assertEquals(1, GameScreen.currentWorld);
		assertEquals(1, GameScreen.player.itemValues[GameScreen.player.findItem(7)][1], "back in the next room");
	}

	@Test
	void turretStatesSetTheirTimers()
	{
		Phone.play();
		Turret t = turret();
		t.setState(0);
		assertEquals(1500, t.stats[14]);
		t.setState(3);
		assertEquals(200, t.stats[14]);
		t.setState(5);
		assertEquals(-1, t.stats[15]);
		assertFalse(t.canMove(), "charged, but not spent");
		t.timeLeft = 0;
		assertTrue(t.isReady());
		// With stats[0] cleared, reset sends the turret straight to state 7.
		t.stats[0] = 0;
		t.reset();
		assertEquals(7, t.stats[13], "spent at reset: straight to its drop");
	}

	@Test
	void contactDamageThenAMomentUnhurt()
	{
		Phone.play();
		Target p = GameScreen.player;
		p.applyDamage(0, 30);
		p.applyDamage(0, 30);
		assertEquals(70, p.health);
		// The second 30 lands within the unhurt moment, so only one counts. 26 frames outlast it,
		// and 80 then drops health to 0, not below.
		Phone.frames(26);
		p.applyDamage(0, 80);
		assertEquals(0, p.health, "never below none");
		assertTrue(p.isDead());
		assertEquals(-1, p.findItem(99));
		// Adding an item already held adds to its count: 2 + 3 = 5.
		p.addItem(99, 2, false);
		p.addItem(99, 3, false);
		assertEquals(5, p.itemValues[p.findItem(99)][1]);
	}
}
