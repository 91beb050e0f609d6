import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 16: the right soft key, or the screen being hidden, pauses map play; the right soft key resumes. */
public class PauseTest {

	@Test
	public void pauseAndResume() throws Exception {
		GameScreen g = GameRun.newGame();
		GameRun.press(GameRun.SOFT_RIGHT);
		GameRun.waitForState(50);
		assertTrue(GameScreen.players[1].getState() != Player.STARTED);
		GameRun.press(GameRun.SOFT_RIGHT);
		GameRun.waitForState(6);
		assertEquals(Player.STARTED, GameScreen.players[1].getState());
		g.hideNotify();
		GameRun.waitForState(50);
		g.showNotify();
		assertTrue(GameScreen.players[1].getState() != Player.STARTED);
		GameRun.press(GameRun.SOFT_RIGHT);
		GameRun.waitForState(6);
	}
}
