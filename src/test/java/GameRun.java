import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator inside the test JVM, once per JVM (each test class runs
 * in its own), and plays keys into the game as the phone sends them.
 */
class GameRun {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = 42, POUND = 35;

	static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet" });
		waitFor("the MIDlet starts", new Condition() {
			public boolean holds() {
				return GMIDlet.instance != null;
			}
		});
	}

	/** Starts the game and waits for the title screen (state 2). */
	static GameScreen startToTitle() throws Exception {
		start();
		waitForState(2);
		return GameScreen.instance;
	}

	static Displayable current() {
		return Display.getDisplay(GMIDlet.instance).getCurrent();
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitForState(final int state) throws Exception {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return GameScreen.instance != null && GameScreen.instance.state == state;
			}
		});
	}

	/** Presses and releases a key, holding it for a few frames so the game loop sees it. */
	static void press(int key) throws Exception {
		GameScreen g = GameScreen.instance;
		g.keyPressed(key);
		long frame = g.frameCount;
		long end = System.currentTimeMillis() + 2000;
		while (g.frameCount < frame + 3 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		g.keyReleased(key);
		Thread.sleep(100);
	}
}
