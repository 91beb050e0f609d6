import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 4: a new game loads the village, places the hero and the camera, and opens with a dialogue;
 * a new game after a game with an item starts with an empty item strip.
 */
public class NewGameTest {

	@Test
	public void newGameOpensTheVillageWithADialogue() throws Exception {
		final GameScreen g = GameRun.toMainMenu();
		GameRun.press(GameRun.SELECT);
		GameRun.waitFor("the opening dialogue", new GameRun.Condition() {
			public boolean holds() {
				return g.messageMode == 1;
			}
		});
		assertEquals(1, g.mapId);
		assertEquals(5, g.hero.hitBox.x);
		assertEquals(6, g.hero.hitBox.y);
		assertEquals(g.hero.worldBox.x - 120, GameScreen.viewSize.x);
		assertEquals(g.hero.worldBox.y - 120, GameScreen.viewSize.y);
		GameRun.settle();
		assertEquals(0, g.subState);
		GameRun.interact(4, 6, GameRun.LEFT);
		assertEquals(1, g.hero.itemTotal);
		GameRun.quitToMainMenu();
		GameRun.press(GameRun.SELECT);
		GameRun.waitForState(6);
		GameRun.settle();
		GameRun.press(GameRun.STAR);
		assertEquals(1, g.subState);
		assertEquals(0, g.hero.visibleItems);
	}
}
