/*
 * Pages main-menu entries 3 and 4 down and back up, then leaves each with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: About and Help page down and up through their text; the right soft key goes back. */
public class AboutHelpTest {

	@Test
	public void aboutAndHelpPageAndGoBack() throws Exception {
		GameRun.toMainMenu();
		// Three DOWN presses from entry 0 reach entry 3, and four reach entry 4; each entry opens
		// state 5 + entry.
		for (int entry = 3; entry <= 4; entry++) {
			GameRun.press(GameRun.DOWN);
			GameRun.press(GameRun.DOWN);
			GameRun.press(GameRun.DOWN);
			if (entry == 4) {
				GameRun.press(GameRun.DOWN);
			}
			GameRun.press(GameRun.SELECT);
			GameRun.waitForState(5 + entry);
			Thread.sleep(300);
			GameRun.press(GameRun.DOWN);
			assertEquals(1, GameUtils.textState[7]);
			assertTrue(GameUtils.textState[1] > 0);
			GameRun.press(GameRun.UP);
			assertEquals(0, GameUtils.textState[7]);
			assertEquals(0, GameUtils.textState[1]);
			GameRun.press(GameRun.SOFT_RIGHT);
			GameRun.waitForState(5);
			// Three UP presses bring the cursor from entry 3 back to entry 0 for the next round.
			GameRun.press(GameRun.UP);
			GameRun.press(GameRun.UP);
			GameRun.press(GameRun.UP);
		}
	}
}
