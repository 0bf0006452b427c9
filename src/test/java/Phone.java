/** Test helper: the MIDlet started on MicroEmulator's headless phone, driven frame by frame. */
final class Phone
{
	private static boolean started;

	static GameScreen screen;

	static void phone()
	{
		if (!started)
		{
			// The headless emulator starts once per JVM; "--rms memory" keeps record stores in
			// memory.
			org.microemu.app.Headless.main(new String[]{ "--rms", "memory" });
			started = true;
		}
	}

	static GameScreen start()
	{
		phone();
		// as JYWrapper.startApp does, without its frame loop: the tests run the frames
		JYWrapper midlet = new JYWrapper();
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
		// The screen is not started, so frames run only through runFrame.
		screen = new GameScreen(midlet, display);
		display.setCurrent(screen);
		return screen;
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++) {
			// A fixed 40 ms a frame makes timing the same on every run.
			screen.runFrame(40);
		}
	}

	/** Presses and releases a phone key, one frame each. */
	static void key(int keyCode)
	{
		// One frame pressed and one released, so the key is seen and then cleared.
		screen.keyPressed(keyCode);
		frames(1);
		screen.keyReleased(keyCode);
		frames(1);
	}

	static int fire()
	{
		return screen.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
	}

	static int code(int gameAction)
	{
		return screen.getKeyCode(gameAction);
	}

	/** Presses fire until no panel is up. */
	static void dismissPanels()
	{
		// At most 10 tries, so a panel that never closes can't hang the test.
		for (int i = 0; (i < 10) && (GameScreen.isPanelActive()); i++)
		{
			frames(4);
			key(fire());
			frames(4);
		}
	}

	/** Started and booted, at the title with the intro's panels gone. */
	static GameScreen title()
	{
		start();
		frames(15);
		dismissPanels();
		return screen;
	}

	/** From the title, fire starts the world picked; back once the room is in play. */
	static GameScreen play()
	{
		title();
		key(fire());
		frames(30);
		return screen;
	}

	/** Puts the player at a door (or the exit) at x and presses up. */
	static void enter(int x)
	{
		moveTo(x, 336);
		key(code(javax.microedition.lcdui.Canvas.UP));
	}

	/** Puts the player at (x, y) in the room. */
	static void moveTo(int x, int y)
	{
		// One frame lets the tick react to the new place, as triggers and doors do.
		GameScreen.setObjectPos(GameScreen.player, x, y);
		frames(1);
	}

	/** A static field of GameScreen, private ones too. */
	static Object get(String name)
	{
		try
		{
			// state is private, hence reflection.
			java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static int state()
	{
		return ((Integer)get("state")).intValue();
	}

	/** The back buffer's colour at (x, y), as RGB. */
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		try
		{
			// The back buffer is read, so the colour is the frame just drawn.
			java.lang.reflect.Field f = CanvasBase.class.getDeclaredField("buffer");
			f.setAccessible(true);
			((javax.microedition.lcdui.Image)f.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		// Alpha is dropped so the colour compares as plain RGB.
		return rgb[0] & 0xFFFFFF;
	}

	static void hold(int keyCode, int n)
	{
		screen.keyPressed(keyCode);
		frames(n);
		// No frame runs after the release; the next frames see the key go up.
		screen.keyReleased(keyCode);
	}
}
