/*
 * Opens Settings (state 7) from main-menu entry 2, toggles the music twice with the left soft key,
 * and returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 13: Settings switches the music off and on; back on the menu its track plays again. */
public class SettingsMusicTest {

	@Test
	public void musicEntrySwitchesTheMusic() throws Exception {
		GameScreen g = GameRun.toMainMenu();
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.SELECT);
		GameRun.waitForState(7);
		GameRun.press(GameRun.SOFT_LEFT);
		// switches[4] holds whether music is on; turning it off also stops player 0.
		assertFalse(GameUtils.switches[4]);
		assertTrue(GameScreen.players[0].getState() != Player.STARTED);
		GameRun.press(GameRun.SOFT_LEFT);
		assertTrue(GameUtils.switches[4]);
		GameRun.press(GameRun.SOFT_RIGHT);
		GameRun.waitForState(5);
		// Indexing by currentTrack checks whichever track the menu set.
		assertEquals(Player.STARTED, GameScreen.players[g.currentTrack].getState());
	}
}
