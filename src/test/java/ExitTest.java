import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 19: the Exit entry ends the game loop and destroys the MIDlet. */
public class ExitTest {

	@Test
	public void exitEntryDestroysTheMidlet() throws Exception {
		GameRun.toMainMenu();
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.SELECT);
		GameRun.waitFor("the MIDlet is destroyed", new GameRun.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != GMIDlet.instance;
			}
		});
		assertTrue(GameUtils.switches[2]);
	}
}
