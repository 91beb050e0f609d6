/*
 * Starts the MIDlet, waits for the splash and then for title state 2, and checks the images, text,
 * animation groups and script state that loading left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the phone starts the MIDlet, the splash builds the game, which reaches the title. */
public class StartTest {

	@Test
	public void splashLeadsToTheTitleScreen() throws Exception {
		GameRun.start();
		GameRun.waitFor("the splash is shown", new GameRun.Condition() {
			public boolean holds() {
				return GameRun.current() instanceof SplashCanvas;
			}
		});
		GameRun.waitForState(2);
		// assertSame shows that the game screen, not the splash, is now the displayed Displayable.
		assertSame(GameScreen.instance, GameRun.current());
		// everything loaded, and script page 0 ran to its end
		assertEquals(64, GameUtils.images.length);
		assertTrue(GameUtils.images[62] != null && GameUtils.images[63] != null);
		assertEquals("新游戏", GameUtils.readTextInto(new StringBuffer(), 0).toString());
		assertEquals(13, countGroups());
		assertEquals(0, GameScreen.instance.scriptState);
	}

	/**
	 * Counts the thirteen GameUtils animation arrays that are non-null with at least one entry, so
	 * 13 means none is missing or empty.
	 */
	private int countGroups() {
		Object[][] groups = { GameUtils.animsHead, GameUtils.animsBody, GameUtils.animsArm, GameUtils.animsLeg,
				GameUtils.animsEffect, GameUtils.animsItem, GameUtils.animsWeapon, GameUtils.animsNpc, GameUtils.animsUi,
				GameUtils.animsMenu, GameUtils.animsExtra, GameUtils.animsBoss, GameUtils.animsTail };
		int n = 0;
		for (int i = 0; i < groups.length; i++) {
			if (groups[i] != null && groups[i].length > 0) {
				n++;
			}
		}
		return n;
	}
}
