import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the elder's page, the cut scene and the signpost's unit and tile changes. */
public class ScriptEventsTest {

	@Test
	public void pagesShowTextGrantThingsAndChangeTheMap() throws Exception {
		final GameScreen g = GameRun.newGame();
		SkillPanel hero = g.hero;
		// the elder (a group-3 object): dialogue, icon, popup, camera pan, item and skill grants
		GameRun.walkTo(GameRun.UP, 5, 3);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.SELECT);
		GameRun.press(GameRun.SELECT);
		GameRun.press(GameRun.SELECT);
		GameRun.waitFor("the icon", new GameRun.Condition() {
			public boolean holds() {
				return g.messageMode == 3;
			}
		});
		GameRun.settle();
		assertEquals(1, hero.getCount(0));
		assertEquals(1, hero.slotCountsC[0]);
		assertEquals(1, hero.slotStatesA[1]);
		assertTrue(g.hasFlagSet(10));
		assertEquals(hero.worldBox.x, GameScreen.cameraPos.x);
		// walking onto the stranger's tile (kind 11) plays the cut scene once
		GameRun.placeHero(5, 7);
		GameRun.press(GameRun.DOWN);
		GameRun.waitFor("the cut scene", new GameRun.Condition() {
			public boolean holds() {
				return g.subState == 5;
			}
		});
		GameRun.settle();
		assertEquals(0, g.subState);
		assertTrue(g.hasFlagSet(13));
		// the signpost adds, hides, shows and removes units and changes tiles
		int units = g.sceneObjects.size();
		GameRun.placeHero(8, 4);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.SELECT);
		GameRun.settle();
		assertEquals(units, g.sceneObjects.size());
		assertEquals(4, g.getTileType(9, 7));
		assertFalse(g.isOpen(9, 6));
		assertEquals(-1, findUnit(g, 2, 2));
		assertTrue(findUnit(g, 2, 1) >= 0);
		// flag 26 without flag 31 picks variant 5 of id 5
		g.setFlag(26, 1);
		assertEquals(5, g.variantFor(5));
	}

	private int findUnit(GameScreen g, int type, int index) {
		for (int i = 0; i < g.sceneObjects.size(); i++) {
			Sprite s = (Sprite) g.sceneObjects.elementAt(i);
			if (s.type == type && s.index == index) {
				return i;
			}
		}
		return -1;
	}
}
