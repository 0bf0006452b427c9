/**
 * An object of the room: position in 8.8 fixed (x the centre, y the feet),
 * an animation, a type row (GameScreen.getItemRow), and the lists that tick
 * and draw them (0: the room's objects, 1: effects).
 */
public class GameObject
{
	static final int TURRET = 20;

	static final int ITEM = 25;

	static final int DOOR = 16;

	static final int TRIGGER = 23;

	static GameObject[] objectList = new GameObject[2];

	static boolean flagBool;

	private static GameObject current;

	GameObject next;

	int list;

	int type;

	int id;

	int value;

	int x;

	int y;

	int[] bounds = new int[8];

	int[] props = new int[8];

	Animator animation = new Animator();

	/** The facing: 0x1010 left, 0x2040 right. */
	int flags = 8256;

	private int objFlags;

	int[] stats = new int[16];

	int timeLeft;

	int[] hitRect;

	int[] rangeRect;

	int highlight;

	int screenX;

	int screenY;

	boolean updated;

	private int action = -1;

	private int moveX;

	private int moveSpeed;

	private boolean moving;

	/**
	 * Pushes onto the head, so the newest object is ticked and drawn first; list is 0 for room
	 * objects, 1 for effects.
	 */
	static void attach(GameObject obj, int list)
	{
		obj.list = list;
		obj.next = objectList[list];
		objectList[list] = obj;
	}

	/** The factory: an object of a type row, with its room props (x, y, z, id, then the type's own). */
	static GameObject create(int type, int[] props)
	{
		// Turrets are built and returned by Turret.create; only type 10 becomes a Target.
		if (GameScreen.getItemType(type) == TURRET) {
			return Turret.create(type, 0, props);
		}
		GameObject obj = (type == 10) ? new Target() : new GameObject();
		obj.init(type, props);
		attach(obj, 0);
		return obj;
	}

	static GameObject createObject(int typeId, int kind)
	{
		// The object stands at the entry point with id 0; kind is not read.
		return create(typeId, new int[]{ Engine.entryX, Engine.entryY, 0, 0 });
	}

	void init(int objectType, int[] params)
	{
		type = objectType;
		// At most 8 props are taken; slots past params.length keep their earlier values, 0 on a
		// new object.
		System.arraycopy(params, 0, props, 0, Math.min(params.length, props.length));
		setPosition(props[0], props[1]);
		id = props[3];
		int[] row = getData();
		// A type with no row gets no sprite, no rangeRect and zero stats.
		if (row != null)
		{
			// An out-of-range sprite index leaves the object without a sprite, so boundsRect
			// returns null and nothing can touch it.
			if ((row[13] >= 0) && (row[13] < GameScreen.sprites.length)) {
				setSprite(GameScreen.sprites[row[13]]);
			}
			rangeRect = new int[]{ row[2], row[3], row[4], row[5] };
			stats[4] = row[6];
			stats[8] = row[7];
			stats[11] = row[11];
			setStats(row[8], row[11], row[15]);
		}
		// Every type copies props[4] here; items carry their item id in that slot, and doors their
		// target room.
		stats[5] = props[4];
		if (getItemKind() == 18)
		{
			bounds[0] = props[4];
			bounds[1] = props[5];
			bounds[2] = props[6];
		}
		// This resetBase is what loads timeLeft from row[8], because setStats ran its own
		// resetBase before stats[0] was set.
		reset();
	}

	int getItemKind()
	{
		return GameScreen.getItemType(type);
	}

	void setStats(int a, int b, int c)
	{
		resetBase();
		setStatsIndex(0, a, 1);
		setStatsIndex(1, b, 1);
		setStatsIndex(2, c, 1);
	}

	final void setStatsIndex(int index, int value, int scale)
	{
		stats[index] = value * scale;
	}

	/** Back to the start: the charge full, not moving, the idle animation. */
	final void resetBase()
	{
		timeLeft = stats[0];
		updated = false;
		highlight = 0;
		stopMoving();
	}

	public void reset()
	{
		resetBase();
		setAction(0, -1);
	}

	/** Spent: the object no longer acts nor is drawn. */
	void resetState()
	{
		resetBase();
		setFlag(8, true);
	}

	int[] getData()
	{
		return GameScreen.getItemRow(type);
	}

	int[] getLinkData()
	{
		return GameScreen.getStageRow(id);
	}

	public int getX()
	{
		// An arithmetic shift rounds down, e.g. -0x80 gives -1, not 0.
		return x >> 8;
	}

	public int getY()
	{
		return y >> 8;
	}

	/** Places the object at fx (8.8); a walk startMove began ends there. */
	final void setX(int fx)
	{
		x = fx;
		moving = false;
	}

	void setPosition(int px, int py)
	{
		// Pixels to 8.8, e.g. 200 becomes 51200.
		x = px << 8;
		y = py << 8;
	}

	void moveTo(int px, int py)
	{
		setPosition(px, py);
	}

	void setDirection(int dir)
	{
		flags = dir;
		// Any 0x1010 bit means facing left and sets the animation's mirror bit 2.
		if ((dir & 0x1010) != 0) {
			animation.flags |= 2;
		} else {
			animation.flags &= ~2;
		}
	}

	void addFlags(int f)
	{
		setDirection(f);
	}

	void setFlag(int f, boolean on)
	{
		if (on) {
			objFlags |= f;
		} else {
			objFlags &= ~f;
		}
	}

	boolean hasFlag(int f)
	{
		return (objFlags & f) != 0;
	}

	boolean isHidden()
	{
		return hasFlag(64);
	}

	boolean isHidden(int f)
	{
		return hasFlag(f);
	}

	boolean isDone()
	{
		return hasFlag(1);
	}

	final boolean isRemoved()
	{
		return isDone();
	}

	boolean isDead()
	{
		return hasFlag(8);
	}

	boolean isReady()
	{
		return isDead() || isHidden();
	}

	/** Driven by a cutscene track, the object leaves the game logic alone. */
	final boolean isActive()
	{
		return !hasFlag(256);
	}

	void setState(int s)
	{
		stats[13] = s;
	}

	void destroy()
	{
		// The done flag is set even if the object is in no list.
		setFlag(1, true);
		GameObject prev = null;
		for (GameObject o = objectList[list]; o != null; prev = o, o = o.next)
		{
			if (o == this)
			{
				if (prev == null) {
					// This object's next is left as it is, so a tick loop standing on it still
					// reaches the rest of the list.
					objectList[list] = next;
				} else {
					prev.next = next;
				}
				return;
			}
		}
	}

	void setSprite(SpriteSheet s)
	{
		animation.setSprite(s);
	}

	final int getAction()
	{
		return action;
	}

	/** Plays animation a: loops 1 plays it once, -1 for ever. */
	final void setAction(int a, int loops)
	{
		action = a;
		animation.setAnim(a, loops);
	}

	/** The sprite's current frame as left, top, right, bottom in pixels; null without a sprite. */
	int[] boundsRect()
	{
		SpriteSheet s = animation.getSprite();
		if (s == null) {
			return null;
		}
		int[] r = new int[4];
		// Before the first setAction the anim is -1, so frame 0 of animation 0 stands in.
		s.getBounds(r, s.getFrame(Math.max(0, animation.getAnim()), animation.getFrameIndex()), getX(), getY(), animation.flags & 2);
		return r;
	}

	final void startMove(int tx, int ty, int speed, int unused)
	{
		moveX = tx << 8;
		moveSpeed = speed;
		moving = true;
	}

	final boolean isMoveFinished()
	{
		return !moving;
	}

	final void stopMoving()
	{
		moving = false;
	}

	final void clearRoute()
	{
		stopMoving();
	}

	final void clearPath()
	{
		stopMoving();
	}

	final void clearCache()
	{
		hitRect = null;
	}

	final void clearTarget()
	{
		stopMoving();
	}

	/** The placeholder art has no attack pose to hold. */
	final void setAttacking(boolean on)
	{
	}

	/** Nothing is kept a frame: the walk goes on in update(). */
	final void stopAll()
	{
	}

	/** Drops the marker drawn above the object (drawAt). */
	final void clearMessage()
	{
		animation.link = null;
	}

	/** The common logic: walks toward the point startMove set. */
	final void update()
	{
		if (!moving) {
			return;
		}
		// Pixels per second to 8.8 per frame, e.g. speed 90 at 40 ms gives 921 (about 3.6 px).
		int step = moveSpeed * GameScreen.frameTime * 256 / 1000;
		int dx = moveX - x;
		// Snapping within one step keeps the walk from overshooting and swinging back and forth.
		if (Math.abs(dx) <= step)
		{
			x = moveX;
			moving = false;
		}
		else
		{
			x += (dx > 0) ? step : -step;
		}
	}

	/** Runs the animation on by ms. */
	final void advance(int ms)
	{
		animation.advance(ms);
	}

	void updateLogic()
	{
		// updated keeps an object to one run per tick; spent objects (flag 8) neither move nor
		// animate.
		if ((updated) || (hasFlag(8))) {
			return;
		}
		updated = true;
		update();
		advance(GameScreen.frameTime);
		// Flag 4 objects, the effects, remove themselves once their one-shot animation ends.
		if (hasFlag(4) && animation.isDone()) {
			destroy();
		}
	}

	final void prepareRender()
	{
		screenX = getX() - CanvasBase.toWorld(GameScreen.cameraX);
		screenY = getY() - CanvasBase.toWorld(GameScreen.cameraY);
	}

	/** Draws the animation at screenX, screenY; a highlighted one blinks white. */
	final void prepare()
	{
		animation.setPosition(screenX, screenY);
		animation.paint();
		if (highlight != 0)
		{
			int[] r = boundsRect();
			if (r != null)
			{
				CanvasBase.graphics.setColor(0xFFFFFF);
				// boundsRect is in world pixels; taking off getX/getY and adding screenX/screenY
				// moves it to the screen.
				CanvasBase.graphics.drawRect(r[0] - getX() + screenX, r[1] - getY() + screenY, r[2] - r[0], r[3] - r[1]);
			}
		}
	}

	public void render()
	{
		// A picked-up item (value set) is no longer drawn.
		if (isDone() || isHidden() || hasFlag(8) || ((getItemKind() == ITEM) && (value != 0))) {
			return;
		}
		prepareRender();
		prepare();
	}

	static void drawAt(GameObject obj, int x, int y)
	{
		Animator a = obj.animation.link;
		if (a != null)
		{
			a.setPosition(x, y);
			a.paint();
		}
	}

	static void tick()
	{
		// Every flag is cleared before any object runs, so each object runs once this tick.
		for (int l = 0; l < 2; l++) {
			for (GameObject o = objectList[l]; o != null; o = o.next) {
				o.updated = false;
			}
		}
		for (int l = 0; l < 2; l++)
		{
			for (GameObject o = objectList[l]; o != null; o = o.next)
			{
				// spawnItem reads current to know where to drop.
				current = o;
				o.updateLogic();
			}
		}
		current = null;
	}

	/** Runs the animations on by n frames, without the objects' logic. */
	static void setStep(int n)
	{
		for (int l = 0; l < 2; l++) {
			for (GameObject o = objectList[l]; o != null; o = o.next) {
				o.advance(GameScreen.frameTime * n);
			}
		}
	}

	/** The title's objects are drawn and ticked as any others. */
	static void setMode(int m)
	{
	}

	static void render(int layer)
	{
		for (int l = 0; l < 2; l++) {
			for (GameObject o = objectList[l]; o != null; o = o.next) {
				// The player is skipped here and drawn last, on top of the rest.
				if (o != GameScreen.player) {
					o.render();
				}
			}
		}
		if (GameScreen.player != null) {
			GameScreen.player.render();
		}
	}

	static void renderAll()
	{
		renderScene();
		render(0);
	}

	/** The title: the game's name and the menu GameData keeps. */
	static void renderScene()
	{
		GameData.drawTitle();
	}

	static GameObject findObject(int id)
	{
		// Only room objects are searched; effects carry id -1.
		for (GameObject o = objectList[0]; o != null; o = o.next) {
			if (o.id == id) {
				return o;
			}
		}
		return null;
	}

	static void spawnEffect(int id, int px, int py)
	{
		GameObject fx = new GameObject();
		fx.init(id, new int[]{ px, py, 0, -1 });
		fx.setAction(0, 1);
		fx.setFlag(4, true);
		attach(fx, 1);
	}

	/** Drops item id where the object being updated stands. */
	static void spawnItem(int id)
	{
		// An id of 0 or less means no drop, and outside tick nothing stands to drop it.
		if ((id <= 0) || (current == null)) {
			return;
		}
		// Item props: x, y, z 0, id -1, then the item id in slot 4, which pickup reads.
		create(ITEM, new int[]{ current.getX(), current.getY(), 0, -1, id });
	}

	static void clearAll()
	{
		objectList[0] = null;
		objectList[1] = null;
	}

	static void resetAll(int list)
	{
		for (GameObject o = objectList[list]; o != null; o = o.next) {
			o.reset();
		}
	}

	static void resetLists()
	{
		// Only the effects are dropped; the room's objects stay.
		objectList[1] = null;
	}

	static void disposeAll()
	{
		current = null;
	}
}
