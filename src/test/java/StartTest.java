import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the phone starts the MIDlet, which shows the splash and then builds the game. */
public class StartTest {

	@Test
	public void midletPutsTheSplashOnTheDisplay() throws Exception {
		GameRun.start();
		GameRun.waitFor("the splash is shown", new GameRun.Condition() {
			public boolean holds() {
				return GameRun.current() instanceof SplashCanvas;
			}
		});
		assertTrue(GameRun.current() instanceof SplashCanvas);
	}
}
