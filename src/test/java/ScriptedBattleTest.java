/*
 * Starts the guard's battle from his page in the field, wins it, and checks that the page resumes
 * while experience and level stay unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the guard's page starts a battle (op 18); the script goes on after the win, with no rewards. */
public class ScriptedBattleTest {

	@Test
	public void scriptedBattleResumesThePage() throws Exception {
		final GameScreen g = GameBattles.enterField();
		GameRun.placeHero(2, 3);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.SELECT);
		GameRun.press(GameRun.SELECT);
		GameRun.waitFor("the guard's battle", new GameRun.Condition() {
			public boolean holds() {
				return g.subState == 3;
			}
		});
		assertFalse(g.grantsRewards);
		// scriptState stays 2 during the fight, so the page is paused rather than ended.
		assertEquals(2, g.scriptState);
		// Experience is taken before the fight so the end can show that the win gave none.
		int experience = g.hero.experience;
		GameBattles.attackUntilWon();
		GameRun.waitFor("the guard's last words", new GameRun.Condition() {
			public boolean holds() {
				return g.messageMode == 1;
			}
		});
		GameRun.settle();
		assertTrue(g.hasFlagSet(15));
		assertEquals(experience, g.hero.experience);
		assertEquals(1, g.hero.level);
	}
}
