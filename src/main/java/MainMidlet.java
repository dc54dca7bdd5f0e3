import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. The one GameScreen runs the whole game and destroys the MIDlet when its loop ends.
 */
public final class MainMidlet extends MIDlet {
	public GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	protected void pauseApp() {
		screen.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}
}
