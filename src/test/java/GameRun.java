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

	/** Starts the game and leaves the title with music for the main menu (state 5). */
	static GameScreen toMainMenu() throws Exception {
		GameScreen g = startToTitle();
		press(SOFT_LEFT);
		waitForState(5);
		return g;
	}

	/** From the map, leaves through the in-game menu's main menu entry (state 5). */
	static void quitToMainMenu() throws Exception {
		press(SOFT_LEFT);
		waitForState(20);
		press(DOWN);
		press(SOFT_LEFT);
		waitForState(5);
	}

	/** From the main menu, starts a new game and dismisses its opening dialogue. */
	static GameScreen newGame() throws Exception {
		GameScreen g = toMainMenu();
		press(SELECT);
		waitForState(6);
		settle();
		return g;
	}

	/** Confirms dialogues and toasts until no script or message is pending. */
	static void settle() throws Exception {
		final GameScreen g = GameScreen.instance;
		for (int i = 0; i < 40; i++) {
			Thread.sleep(150);
			if (g.messageMode != 0) {
				press(SELECT);
			} else if (g.scriptState == 0 && g.state == 6) {
				return;
			}
		}
		throw new AssertionError("the script did not settle");
	}

	/** Puts the hero on the centre of a cell with the camera on him, as script ops 9 and 7 do. */
	static void placeHero(int x, int y) {
		GameScreen.instance.hero.setPosition(x, y);
		GameScreen.instance.setCameraTarget(x, y, 0);
	}

	/** Puts the hero on cell x, y, steps toward the next cell with key and confirms with SELECT. */
	static void interact(int x, int y, int key) throws Exception {
		placeHero(x, y);
		press(key);
		press(SELECT);
		settle();
	}

	/** Presses a direction key until the hero stands in cell x, y. */
	static void walkTo(int key, int x, int y) throws Exception {
		SkillPanel hero = GameScreen.instance.hero;
		for (int i = 0; i < 30 && (hero.hitBox.x != x || hero.hitBox.y != y); i++) {
			press(key);
		}
		if (hero.hitBox.x != x || hero.hitBox.y != y) {
			throw new AssertionError("the hero stopped at " + hero.hitBox.x + "," + hero.hitBox.y);
		}
	}
}
