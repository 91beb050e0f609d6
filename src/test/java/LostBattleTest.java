import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Jobs 8 and 18: losing a battle leads to the game-over screen, and SELECT to the main menu. */
public class LostBattleTest {

	@Test
	public void losingEndsTheGame() throws Exception {
		final GameScreen g = GameBattles.enterField();
		GameBattles.meetCreature();
		// one strike from an enemy takes the last hit points
		g.hero.hitPoints = 1;
		GameRun.waitFor("the game-over sub-state", new GameRun.Condition() {
			public boolean holds() {
				return g.subState == 4;
			}
		});
		assertFalse(g.hasFlagSet(35));
		assertEquals(0, ScriptPlayer.stackDepth);
		assertEquals(0, g.battleGroups.size());
		GameRun.press(GameRun.SELECT);
		GameRun.waitForState(5);
	}
}
