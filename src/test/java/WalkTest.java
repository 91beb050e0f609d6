import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the hero walks, a closed cell stops him, the camera follows and depth order holds. */
public class WalkTest {

	@Test
	public void heroWalksIsBlockedAndTheCameraFollows() throws Exception {
		GameScreen g = GameRun.newGame();
		SkillPanel hero = g.hero;
		GameRun.walkTo(GameRun.RIGHT, 6, 6);
		GameRun.walkTo(GameRun.LEFT, 5, 6);
		GameRun.walkTo(GameRun.DOWN, 5, 7);
		GameRun.walkTo(GameRun.UP, 5, 3);
		// the elder's cell (5,2) is closed
		for (int i = 0; i < 4; i++) {
			GameRun.press(GameRun.UP);
		}
		assertEquals(5, hero.hitBox.x);
		assertEquals(3, hero.hitBox.y);
		assertTrue(!g.isOpen(5, 2));
		assertEquals(hero.worldBox.x, GameScreen.cameraPos.x);
		assertEquals(hero.worldBox.y, GameScreen.cameraPos.y);
		assertEquals(hero.worldBox.x - 120, GameScreen.viewSize.x);
		// his box, which depth order and touching use, stands on his feet
		assertTrue(hero.box.contains(hero.worldBox.x, hero.worldBox.y - 1));
		// the hero is drawn after every unit whose bottom edge is above his
		int at = g.sceneObjects.indexOf(hero);
		for (int i = at + 1; i < g.sceneObjects.size(); i++) {
			Sprite u = (Sprite) g.sceneObjects.elementAt(i);
			assertTrue(u.box.y + u.box.height >= hero.box.y + hero.box.height);
		}
	}
}
