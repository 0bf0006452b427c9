import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game's canvas, shows it and starts its frame loop. */
public class JYWrapper
		extends MIDlet
{
	public static boolean soundDefault = true;

	GameScreen screen;

	protected void startApp()
	{
		// startApp runs again after a pause; the check keeps a single screen and a single frame
		// loop.
		if (screen == null)
		{
			Display display = Display.getDisplay(this);
			screen = new GameScreen(this, display);
			display.setCurrent(screen);
			screen.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (screen != null) {
			screen.stop();
		}
	}
}
