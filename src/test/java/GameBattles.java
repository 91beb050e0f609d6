/** Ways into the field's battles, shared by the battle tests. */
class GameBattles {

	/** A new game, then through the village's east door to the field (map 5). */
	static GameScreen enterField() throws Exception {
		GameRun.newGame();
		return throughEastDoor();
	}

	/** From the village, through its east door (kind 7) to the field. */
	static GameScreen throughEastDoor() throws Exception {
		GameScreen g = GameScreen.instance;
		GameRun.placeHero(9, 5);
		GameRun.press(GameRun.RIGHT);
		GameRun.settle();
		if (g.mapId != 5) {
			throw new AssertionError("not in the field");
		}
		return g;
	}

	/** Walks east into the wandering creature until the battle starts. */
	static void meetCreature() throws Exception {
		GameScreen g = GameScreen.instance;
		for (int i = 0; i < 12 && g.subState != 3; i++) {
			GameRun.press(GameRun.RIGHT);
		}
		if (g.subState != 3) {
			throw new AssertionError("no battle");
		}
	}

	/** Attacks with key 2 (a ready attack each time) until the battle ends. */
	static void attackUntilWon() throws Exception {
		GameScreen g = GameScreen.instance;
		for (int i = 0; i < 60 && g.subState == 3; i++) {
			g.hero.cooldownA = 200;
			GameRun.press(50);
			Thread.sleep(300);
		}
		if (g.subState == 3) {
			throw new AssertionError("the battle did not end");
		}
	}

	/** Waits until the hero and every enemy are idle, ready for the next action. */
	static void waitUntilIdle() throws Exception {
		final GameScreen g = GameScreen.instance;
		GameRun.waitFor("the hero and the enemies are idle", new GameRun.Condition() {
			public boolean holds() {
				for (int i = 0; i < g.battleGroups.size(); i++) {
					if (((Tower) g.battleGroups.elementAt(i)).state != 0) {
						return false;
					}
				}
				return g.hero.isIdle();
			}
		});
	}
}
