import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** Job 8: in battle, up/down pick the target, 5 uses the skill, 8 the spell and 0 the stock item. */
public class BattleActionsTest {

	@Test
	public void skillSpellAndStockItemActOnTheirTargets() throws Exception {
		GameScreen g = GameRun.newGame();
		SkillPanel hero = g.hero;
		// the elder's stock item
		GameRun.interact(5, 3, GameRun.UP);
		GameBattles.throughEastDoor();
		// every roll 10: two wolves
		GameUtils.random = new Random() {
			public int nextInt() {
				return 10;
			}
		};
		GameBattles.meetCreature();
		assertEquals(2, g.battleGroups.size());
		GameRun.press(GameRun.DOWN);
		assertEquals(1, hero.selectedIndex);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		assertEquals(1, hero.selectedIndex);
		// skill 0: power 8 + damage 3 - the wolf's defence 2
		hero.cooldownB = 200;
		GameRun.press(53);
		assertEquals(12 - 9, ((Tower) g.battleGroups.elementAt(1)).hp);
		// spell 0 heals 4 for 2 magic, once the hero and the target are idle again
		GameBattles.waitUntilIdle();
		hero.hitPoints = 5;
		int magic = hero.magic;
		hero.cooldownC = 200;
		GameRun.press(56);
		assertEquals(9, hero.hitPoints);
		assertEquals(magic - 2, hero.magic);
		// stock item 0 refills both
		GameBattles.waitUntilIdle();
		hero.cooldownD = 200;
		hero.magic = 0;
		GameRun.press(48);
		assertEquals(hero.maxHitPoints, hero.hitPoints);
		assertEquals(hero.maxMagic, hero.magic);
		assertEquals(0, hero.slotCountsC[0]);
		assertEquals(-1, hero.selectedC);
	}
}
