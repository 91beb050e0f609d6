import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Job 8: the creature touches the hero; winning grants experience, a level-up and a drop. */
public class EncounterBattleTest {

	@Test
	public void winningAnEncounterGrantsRewards() throws Exception {
		final GameScreen g = GameBattles.enterField();
		// every roll 16: one wolf (enemy 0), whose 50% drop then happens
		GameUtils.random = new Random() {
			public int nextInt() {
				return 16;
			}
		};
		GameBattles.meetCreature();
		assertTrue(g.grantsRewards);
		assertEquals(1, g.battleGroups.size());
		assertEquals(0, ((Tower) g.battleGroups.elementAt(0)).index);
		GameBattles.attackUntilWon();
		GameRun.settle();
		SkillPanel hero = g.hero;
		assertEquals(2, hero.level);
		assertEquals(1, hero.slotStatesA[1]);
		assertEquals(1, hero.slotCountsC[1]);
		assertTrue(g.hasFlagSet(35));
		assertEquals(0, g.subState);
		assertEquals(g.mapIndex, g.currentLayer);
		assertFalse(g.encounter != null);
		assertEquals(hero.worldBox.x, GameScreen.cameraPos.x);
	}
}
