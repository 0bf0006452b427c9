/**
 * The player: walks (left/right), jumps (up), attacks (fire) against the
 * collision layer, goes through doors (up), picks up items, and restarts its
 * room when its health runs out.
 */
public class Target
		extends GameObject
{
	int health;

	int[][] itemValues = new int[0][];

	/**
	 * Vertical speed in pixels a second, negative upward; gravity adds 900 a second, up to 600.
	 */
	private int speedY;

	private boolean onGround;

	/**
	 * Ms left in a swing; while it is above zero the hit box hurts turrets and no new swing
	 * starts.
	 */
	private int attackTimer;

	/**
	 * Ms during which isReady is true, so applyDamage ignores further hits.
	 */
	private int hurtTimer;

	private int deathTimer;

	/** The ms toward the next point of energy. */
	private int energyTime;

	void init(int objectType, int[] params)
	{
		super.init(objectType, params);
		hitRect = new int[]{ -6, -23, 12, 23 };
		// bounds[3] is the maximum health, bounds[4] the maximum energy and bounds[5] the energy
		// that attacks spend.
		bounds[3] = 100;
		bounds[4] = 100;
		bounds[5] = 100;
		health = bounds[3];
	}

	boolean isDead()
	{
		return health <= 0;
	}

	boolean isReady()
	{
		return isDead() || (hurtTimer > 0);
	}

	void clearChoices()
	{
		attackTimer = 0;
		CanvasBase.clearKeys();
	}

	void setTargetState(int s)
	{
		speedY = 0;
		attackTimer = 0;
		setAction(0, -1);
	}

	int findItem(int itemId)
	{
		for (int i = 0; i < itemValues.length; i++) {
			if (itemValues[i][0] == itemId) {
				return i;
			}
		}
		return -1;
	}

	void addItem(int itemId, int n, boolean sound)
	{
		int i = findItem(itemId);
		if (i < 0)
		{
			int[][] grown = new int[itemValues.length + 1][];
			System.arraycopy(itemValues, 0, grown, 0, itemValues.length);
			i = itemValues.length;
			grown[i] = new int[]{ itemId, 0 };
			itemValues = grown;
		}
		itemValues[i][1] += n;
		if (sound) {
			GameScreen.playSound(7);
		}
	}

	void applyDamage(int direction, int amount)
	{
		if (isReady()) {
			return;
		}
		// Health never goes below 0, so isDead is exactly health 0.
		health = Math.max(0, health - amount);
		hurtTimer = 1000;
		GameScreen.playSound(8);
	}

	private boolean blocked(int fx, int fy)
	{
		int px = fx >> 8;
		int py = fy >> 8;
		// Tests two columns, px - 6 and px + 5, at heights 1, 12 and 23 above the feet.
		for (int dy = 1; dy <= 23; dy += 11)
		{
			if ((GameScreen.isWallAt(px - 6, py - dy)) || (GameScreen.isWallAt(px + 5, py - dy))) {
				return true;
			}
		}
		return false;
	}

	/** Moves by (dx, dy) in 8.8 a pixel at a time; false when a wall stopped it. */
	private boolean moveBy(int dx, int dy)
	{
		while ((dx != 0) || (dy != 0))
		{
			// Steps of at most one pixel on each axis keep a thin wall from being skipped; when
			// blocked, the position stays at the last free pixel.
			int sx = Math.max(-256, Math.min(256, dx));
			int sy = Math.max(-256, Math.min(256, dy));
			if (blocked(x + sx, y + sy)) {
				return false;
			}
			x += sx;
			y += sy;
			dx -= sx;
			dy -= sy;
		}
		return true;
	}

	private boolean touches(GameObject o, int[] box)
	{
		int[] r = o.boundsRect();
		return (r != null) && CanvasBase.inRect(box[0], box[1], box[2], box[3], r[0], r[1], r[2], r[3]);
	}

	void updateLogic()
	{
		// No flag 8 check, unlike the base: death here is health, handled below.
		if (updated) {
			return;
		}
		updated = true;
		int dt = GameScreen.frameTime;
		update();
		advance(dt);
		if (hurtTimer > 0) {
			hurtTimer -= dt;
		}
		if (isDead())
		{
			deathTimer += dt;
			if (deathTimer >= 1500)
			{
				deathTimer = 0;
				GameScreen.loadStage(GameScreen.currentLevel, GameScreen.loadStageIndex, true);
			}
			// While dead there is no input or movement, only the countdown to reloading the room.
			return;
		}
		boolean control = GameScreen.inputLocked && isActive();
		int dir = 0;
		if (control && (CanvasBase.isKeyPressed(3) || CanvasBase.isKeyPressed(10))) {
			dir = -1;
		}
		// Checked second, right wins when both directions are held.
		if (control && (CanvasBase.isKeyPressed(4) || CanvasBase.isKeyPressed(12))) {
			dir = 1;
		}
		if (GameScreen.invertX) {
			dir = -dir;
		}
		if (dir != 0) {
			// 4112 is 0x1010, facing left; 8256 is 0x2040, facing right.
			setDirection(dir < 0 ? 4112 : 8256);
		}
		// isKeyDown is true only on the frame a key arrives, so up and fire act once per press
		// while walking follows isKeyPressed.
		boolean up = control && (CanvasBase.isKeyDown(GameScreen.invertY ? 2 : 1) || CanvasBase.isKeyDown(GameScreen.invertY ? 14 : 8));
		int[] box = { getX() - 6, getY() - 23, getX() + 6, getY() };
		for (GameObject o = objectList[0]; o != null; o = o.next)
		{
			int kind = o.getItemKind();
			if ((o == this) || (o.isHidden()) || (!touches(o, box))) {
				continue;
			}
			// value 1 marks the item taken, which also stops it being drawn, and a trigger runs
			// only once.
			if ((kind == ITEM) && (o.value == 0))
			{
				o.value = 1;
				addItem(o.props[4], 1, true);
			}
			else if ((kind == TRIGGER) && (o.value == 0))
			{
				o.value = 1;
				GameScreen.runScriptById(o.props[4]);
			}
			else if ((kind == DOOR) && (up))
			{
				// The room is saved before the next is loaded; the return is needed because the
				// object list is replaced.
				GameScreen.saveStageBytes(GameScreen.currentLevel, false);
				GameScreen.loadStage(o.props[4], o.props[5], false);
				return;
			}
		}
		if ((up) && (onGround))
		{
			// At -330 px/s against 900 px/s², the apex is about 330²/1800 ≈ 60 px up.
			speedY = -330;
			GameScreen.playSound(4);
		}
		if (control && (CanvasBase.isKeyDown(5) || CanvasBase.isKeyDown(11)) && (attackTimer <= 0) && (bounds[5] >= 10))
		{
			attackTimer = 300;
			bounds[5] -= 10;
			setAction(2, 1);
			GameScreen.playSound(5);
		}
		// One point of energy every 40 ms, the remainder carried: a 50 ms frame adds 1 and keeps
		// 10.
		energyTime += dt;
		bounds[5] = Math.min(bounds[4], bounds[5] + energyTime / 40);
		energyTime %= 40;
		if (attackTimer > 0)
		{
			attackTimer -= dt;
			// The hit box is 24 by 16 in front: x - 30 to x - 6 facing left, x + 6 to x + 30
			// facing right.
			int ax = ((flags & 0x1010) != 0) ? getX() - 30 : getX() + 6;
			int[] hit = { ax, getY() - 20, ax + 24, getY() - 4 };
			for (GameObject o = objectList[0]; o != null; o = o.next)
			{
				if ((o.getItemKind() == TURRET) && (!o.isReady()) && (touches(o, hit)))
				{
					o.timeLeft -= dt;
					o.setState(5);
				}
			}
			if (attackTimer <= 0) {
				setAction(dir != 0 ? 1 : 0, -1);
			}
		}
		else if ((dir != 0) != (getAction() == 1))
		{
			// Switches only when walking and the walk animation (1) disagree, so a looping
			// animation is not restarted each frame.
			setAction(dir != 0 ? 1 : 0, -1);
		}
		// 90 px/s; at 40 ms this is 921 in 8.8, about 3.6 pixels.
		moveBy(dir * 90 * dt * 256 / 1000, 0);
		speedY = Math.min(600, speedY + 900 * dt / 1000);
		boolean falling = speedY > 0;
		onGround = false;
		if (!moveBy(0, speedY * dt * 256 / 1000))
		{
			// A stop while rising (a ceiling) zeroes the speed but does not count as ground.
			onGround = falling;
			speedY = 0;
		}
		GameScreen.clampToBounds(this, getX(), getY(), false);
	}
}
