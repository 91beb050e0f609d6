import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: the left soft key on the map opens the in-game menu, whose entries open their screens. */
public class InGameMenuTest {

	@Test
	public void entriesOpenTheirScreensAndResumeReturnsToTheMap() throws Exception {
		GameScreen g = GameRun.toMainMenu();
		GameRun.press(GameRun.SELECT);
		GameRun.waitForState(6);
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitForState(20);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitForState(8);
		GameRun.press(GameRun.SOFT_RIGHT);
		GameRun.waitForState(20);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		assertEquals(0, g.optionIndex);
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitForState(6);
		GameRun.quitToMainMenu();
	}
}
