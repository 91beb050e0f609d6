import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 2: the right soft key leaves the title with the music off. */
public class TitleWithoutMusicTest {

	@Test
	public void rightSoftKeyContinuesWithoutMusic() throws Exception {
		GameRun.startToTitle();
		GameRun.press(GameRun.SOFT_RIGHT);
		GameRun.waitForState(5);
		assertFalse(GameUtils.switches[4]);
		assertTrue(GameScreen.players[0].getState() != Player.STARTED);
	}
}
