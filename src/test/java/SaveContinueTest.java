import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: a game saved from the in-game menu comes back with Continue after a new game. */
public class SaveContinueTest {

	@Test
	public void continueRestoresTheSavedGame() throws Exception {
		GameScreen g = GameRun.newGame();
		SkillPanel hero = g.hero;
		GameRun.interact(4, 6, GameRun.LEFT);
		GameRun.interact(3, 2, GameRun.LEFT);
		int x = hero.hitBox.x;
		int y = hero.hitBox.y;
		// in-game menu, Settings, Save
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitForState(20);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitForState(7);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitForState(20);
		assertTrue(GameUtils.saved);
		// main menu, a new game wipes items and flags
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitForState(5);
		GameRun.press(GameRun.SELECT);
		GameRun.waitForState(6);
		GameRun.settle();
		assertEquals(0, hero.getCount(1));
		assertFalse(g.hasFlagSet(12));
		GameRun.quitToMainMenu();
		// Continue
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.SELECT);
		GameRun.waitForState(6);
		assertEquals(1, g.mapId);
		assertEquals(x, hero.hitBox.x);
		assertEquals(y, hero.hitBox.y);
		assertEquals(1, hero.getCount(1));
		assertEquals(2, hero.getCount(3));
		assertTrue(g.hasFlagSet(12));
		assertEquals(0, g.scriptState);
	}
}
