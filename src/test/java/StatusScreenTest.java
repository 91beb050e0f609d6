import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: '*' opens the status screen; up/down swap its page, left/right walk the item strip. */
public class StatusScreenTest {

	@Test
	public void statusScreenPagesAndItemStrip() throws Exception {
		GameScreen g = GameRun.newGame();
		SkillPanel hero = g.hero;
		// with no item, the item line stays empty after a visit to the skills screen
		GameRun.press(GameRun.STAR);
		GameRun.press(GameRun.SELECT);
		GameRun.press(GameRun.STAR);
		assertEquals(1, g.subState);
		assertEquals("", GameUtils.wrapBuffer.toString());
		GameRun.press(GameRun.STAR);
		// a herb at (3,6) and the amulet at (2,7)
		GameRun.interact(4, 6, GameRun.LEFT);
		GameRun.interact(3, 7, GameRun.LEFT);
		assertEquals(2, hero.itemTotal);
		GameRun.press(GameRun.STAR);
		assertEquals(1, g.subState);
		GameRun.press(GameRun.DOWN);
		assertEquals(1, g.menuPage);
		GameRun.press(GameRun.RIGHT);
		assertEquals(1, hero.selectedItem);
		assertEquals("护身符×1", GameUtils.wrapBuffer.toString());
		GameRun.press(GameRun.LEFT);
		assertEquals(0, hero.selectedItem);
		GameRun.press(GameRun.UP);
		assertEquals(0, g.menuPage);
		GameRun.press(GameRun.SELECT);
		assertEquals(2, g.subState);
		GameRun.press(GameRun.STAR);
		assertEquals(1, g.subState);
		GameRun.press(GameRun.STAR);
		assertEquals(0, g.subState);
	}
}
