import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first start shows the splash, which builds the game; a resume
 * after pauseApp keeps the game already running.
 */
public class GMIDlet extends MIDlet {

	static GMIDlet instance;

	protected void startApp() {
		if (instance == null) {
			instance = this;
			new SplashCanvas();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Called when the game loop ends.
	 */
	static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
