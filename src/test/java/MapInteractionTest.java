import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: pick up an item, open a chest, hide and show the object layer, walk through a door. */
public class MapInteractionTest {

	@Test
	public void tilesAheadActOnTheHero() throws Exception {
		GameScreen g = GameRun.newGame();
		SkillPanel hero = g.hero;
		// herb (kind 5) at (3,6): the probe anchors the popup, SELECT picks it up
		GameRun.walkTo(GameRun.LEFT, 4, 6);
		GameRun.press(GameRun.LEFT);
		assertTrue(g.popupVisible);
		GameRun.press(GameRun.SELECT);
		GameRun.settle();
		assertEquals(1, hero.getCount(1));
		// chest (kind 6) at (2,2) runs its page on SELECT
		GameRun.walkTo(GameRun.UP, 4, 2);
		GameRun.walkTo(GameRun.LEFT, 3, 2);
		GameRun.press(GameRun.SELECT);
		GameRun.settle();
		assertEquals(2, hero.getCount(3));
		assertTrue(g.hasFlagSet(12));
		// the switch (kind 10) at (6,9): facing left hides the fence, facing right shows it
		GameRun.placeHero(7, 9);
		assertTrue(g.objectLayerShown);
		assertFalse(g.isOpen(8, 9));
		GameRun.press(GameRun.LEFT);
		assertFalse(g.objectLayerShown);
		assertTrue(g.isOpen(8, 9));
		GameRun.placeHero(5, 9);
		GameRun.press(GameRun.RIGHT);
		assertTrue(g.objectLayerShown);
		// the door (kind 7) at (10,5) leads to the field
		GameRun.placeHero(9, 5);
		GameRun.press(GameRun.RIGHT);
		GameRun.settle();
		assertEquals(5, g.mapId);
	}
}
