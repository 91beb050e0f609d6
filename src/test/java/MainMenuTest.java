import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: up and down wrap over the six entries; confirm plays the cursor out, then opens one. */
public class MainMenuTest {

	@Test
	public void upAndDownWrapAndConfirmOpensTheEntry() throws Exception {
		GameScreen g = GameRun.toMainMenu();
		GameRun.press(GameRun.UP);
		assertEquals(5, g.menuIndex);
		GameRun.press(GameRun.DOWN);
		assertEquals(0, g.menuIndex);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.SELECT);
		GameRun.waitForState(7);
		assertEquals(1, g.cursor.animIndex);
		assertTrue(g.cursor.finished);
	}
}
