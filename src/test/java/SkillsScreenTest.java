import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the skills screen lists skills, spells and stock; SELECT makes one active, '#' tells of it. */
public class SkillsScreenTest {

	@Test
	public void selectMakesASkillActiveAndPoundShowsItsInfo() throws Exception {
		GameScreen g = GameRun.newGame();
		SkillPanel hero = g.hero;
		// the elder grants a second skill and a stock item
		GameRun.interact(5, 3, GameRun.UP);
		GameRun.press(GameRun.STAR);
		GameRun.press(GameRun.SELECT);
		assertEquals(2, g.subState);
		assertEquals(4, hero.rowTotal);
		assertEquals(0, hero.selectedA);
		GameRun.press(GameRun.DOWN);
		assertEquals(1, hero.cursor);
		GameRun.press(GameRun.SELECT);
		assertEquals(1, hero.selectedA);
		assertEquals(3, hero.slotStatesA[1]);
		assertEquals(1, hero.slotStatesA[0]);
		GameRun.press(GameRun.POUND);
		assertEquals(2, g.messageMode);
		assertTrue(GameUtils.textBuffer.toString().startsWith("攻击:13,法力:-2"));
		// with five more spells the nine rows scroll down to the last one
		GameRun.settle();
		GameRun.press(GameRun.STAR);
		GameRun.press(GameRun.STAR);
		for (int i = 1; i < 6; i++) {
			hero.appendStatus(1, i, 0);
		}
		GameRun.settle();
		GameRun.press(GameRun.STAR);
		GameRun.press(GameRun.SELECT);
		assertEquals(9, hero.rowTotal);
		for (int i = 0; i < 8; i++) {
			GameRun.press(GameRun.DOWN);
		}
		assertEquals(8, hero.cursor);
		assertEquals(1, hero.scroll);
		// the fourth spell (row 5) has its info too
		for (int i = 0; i < 3; i++) {
			GameRun.press(GameRun.UP);
		}
		GameRun.press(GameRun.POUND);
		assertEquals(2, g.messageMode);
		assertTrue(GameUtils.textBuffer.toString().startsWith("生命:+0,法力:-2"));
	}
}
