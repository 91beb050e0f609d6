import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 2: the left soft key leaves the title with music, on the very first press. */
public class TitleTest {

	@Test
	public void leftSoftKeyContinuesWithMusic() throws Exception {
		GameScreen g = GameRun.startToTitle();
		GameRun.press(GameRun.SOFT_LEFT);
		GameRun.waitForState(5);
		assertTrue(GameUtils.switches[4]);
		assertEquals(0, g.currentTrack);
		assertEquals(Player.STARTED, GameScreen.players[0].getState());
	}
}
