/*
 * Checks that the menu plays player 0, that a new game switches to track 1 and stops player 0, and
 * that pause state 50 stops track 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 17: the menu plays track 0 and the map track 1, looping; pause stops the music. */
public class MusicTest {

	@Test
	public void tracksFollowTheScreensAndStopOnPause() throws Exception {
		GameScreen g = GameRun.toMainMenu();
		assertEquals(Player.STARTED, GameScreen.players[0].getState());
		GameRun.press(GameRun.SELECT);
		GameRun.waitForState(6);
		assertEquals(1, g.currentTrack);
		assertTrue(GameScreen.players[0].getState() != Player.STARTED);
		assertEquals(Player.STARTED, GameScreen.players[1].getState());
		// Stopping player 1 and then sending it endOfMedia through playerUpdate shows that the
		// game restarts the track itself, which keeps it looping.
		GameScreen.players[1].stop();
		g.playerUpdate(GameScreen.players[1], "endOfMedia", null);
		assertEquals(Player.STARTED, GameScreen.players[1].getState());
		GameRun.press(GameRun.SOFT_RIGHT);
		GameRun.waitForState(50);
		assertTrue(GameScreen.players[1].getState() != Player.STARTED);
	}
}
