/**
 * A creature that moves toward the hero and hands itself to GameScreen.instance.startEncounter
 * when the two overlap. Each update counts one tick and restarts a finished animation. While
 * enabled, the creature starts the encounter on overlap, steps toward the hero while the hero is
 * inside a rect centred on the creature and sized viewSize plus 20, and otherwise jumps back to
 * spawnBox. Before the encounter, chooseSlots makes one or two random rolls and maps them to slot
 * numbers from mapId and map flags. It then packs them through setSlots into slots and count. move
 * shifts box and GameScreen.viewSize together, and only when tryMove succeeds.
 */
public class Creature extends Mover{
	int count;
	int slots[] = new int[3];
	int rolls[] = new int[3];
	int ticks = 0;
	/**
	 * leftSlots holds the same five values that map 5 can pick in chooseSlots, and rightSlots
	 * those of map 6. centerSlots includes map 7's 8 and 9.
	 */
	int leftSlots[] = { 0, 1, 2, 6, 7 };
	int rightSlots[] = { 3, 4, 5, 6, 7 };
	int centerSlots[] = { 8, 9, 10 };

	public Creature() {
		super(4, 0);
		setSpeed(0);
		setState(0);
	}

	public Creature(int x, int y) {
		super(4, 0, x, y);
		setSpeed(0);
		setState(0);
	}

	// Rolls one or two slots, weighted by the current map and its flags
	void chooseSlots () {
		// When nextPositiveInt(10) is below 6, two rolls are made and count is 2; otherwise one
		// roll is made. Unused rolls entries keep older values, but the loops below read only the
		// first count of them.
		if (GameUtils.nextPositiveInt(10) < 6) {
			count = 2;
			rolls[0] = GameUtils.nextPositiveInt(100);
			rolls[1] = GameUtils.nextPositiveInt(100);
		} else {
			count = 1;
			rolls[0] = GameUtils.nextPositiveInt(100);
		}
		
		for (int i = 0; i < 3; i ++) {
			slots[i] = -1;
		}
		
		
		switch (GameScreen.instance.mapId) {
	    case 5:
	    	for (int i = 0; i < count; i ++) {
	    		if (GameScreen.instance.hasFlagSet(38)) {
	    			// The thresholds are cumulative: with flag 38 set, a roll of 30 fails the
	    			// tests against 15 and 25 and passes the one against 50, giving slot 0.
	    			if (rolls[i] < 15) {
	    				slots[i] = 7;
	    			} else if (rolls[i] < 25) {
	    				slots[i] = 6;
	    			} else if (rolls[i] < 50) {
	    				slots[i] = 0;
	    			} else if (rolls[i] < 75) {
	    				slots[i] = 1;
	    			} else {
	    				slots[i] = 2;
	    			}
	    		} else {
	    			if (rolls[i] < 5) {
	    				slots[i] = 7;
	    			} else if (rolls[i] < 10) {
	    				slots[i] = 6;
	    			} else if (rolls[i] < 40) {
	    				slots[i] = 0;
	    			} else if (rolls[i] < 70) {
	    				slots[i] = 1;
	    			} else {
	    				slots[i] = 2;
	    			}
	    		}
	    	}
	    	break;
	    case 6:
	    	for (int i = 0; i < count; i ++) {
	    		if (GameScreen.instance.hasFlagSet(37)) {
	    			if (rolls[i] < 10) {
	    				slots[i] = 6;
	    			} else if (rolls[i] < 25) {
	    				slots[i] = 7;
	    			} else if (rolls[i] < 50) {
	    				slots[i] = 3;
	    			} else if (rolls[i] < 75) {
	    				slots[i] = 4;
	    			} else {
	    				slots[i] = 5;
	    			}
	    		} else {
	    			if (rolls[i] < 5) {
	    				slots[i] = 6;
	    			} else if (rolls[i] < 10) {
	    				slots[i] = 7;
	    			} else if (rolls[i] < 40) {
	    				slots[i] = 3;
	    			} else if (rolls[i] < 70) {
	    				slots[i] = 4;
	    			} else {
	    				slots[i] = 5;
	    			}
	    		}
	    	}
	    	break;
	    case 7:
	    	for (int i = 0; i < count; i ++) {

	    		if (rolls[i] < 50) {
    				slots[i] = 8;
    			} else {
    				slots[i] = 9;
    			}
	    	}
	    	break;
	    default:
	    	break;
		}
		
		// setSlots recounts from the slots themselves. On maps other than 5, 6 and 7 both stay -1,
		// so count ends at 0.
		setSlots(slots[0], slots[1]);
	}
	
	void setSlots(int slotNum1, int slotNum2) {
		count = 0;
		for (int i = 0; i < 3; i ++) {
			slots[i] = -1;
		}
		if (slotNum1 >= 0) {
			// Negative numbers are skipped and the rest are packed from index 0, so setSlots(-1,
			// 4) leaves slots[0] = 4 and count 1. slots[2] is always -1 afterwards.
			slots[count ++] = slotNum1;
		}
		if (slotNum2 >= 0) {
			slots[count ++] = slotNum2;
		}
	}
	
	void move(int gridsX, int gridsY) {
		if (this.tryMove(gridsX, gridsY)) {
			// viewSize gets the same shift as box, so the view moves with the creature. A
			// direction outside 0 to 3 moves neither, but state 1 is still set.
			switch (this.direction) {
			case 0:
				this.box.x += gridsX;
				this.box.y -= gridsY;
				GameScreen.viewSize.x += gridsX;
				GameScreen.viewSize.y -= gridsY;
				break;
			case 1:
				this.box.x += gridsX;
				this.box.y += gridsY;
				GameScreen.viewSize.x += gridsX;
				GameScreen.viewSize.y += gridsY;
				break;
			case 2:
				this.box.x -= gridsX;
				this.box.y += gridsY;
				GameScreen.viewSize.x -= gridsX;
				GameScreen.viewSize.y += gridsY;
				break;
			case 3:
				this.box.x -= gridsX;
				this.box.y -= gridsY;
				GameScreen.viewSize.x -= gridsX;
				GameScreen.viewSize.y -= gridsY;
				break;
			}
			setState(1);
		} else {
			reset();
		}
	}
	
	void reset () {
		setSpeed(0);
		setState(0);
	}
	
	void update() {
		
		ticks ++;
		if (finished) {
			// restart
			restartAnim();
		}
		if (!this.enabled) {
			 // The rect is centred on this creature. Inside it, stopping waits until ticks passes
			 // 250 and the creature does not overlap the hero; outside it, setEnabled(1) is called at
			 // once.
			 if (GameUtils.isPointInCenteredRect(
						GameScreen.instance.hero.box.x, GameScreen.instance.hero.box.y,
						this.box.x, this.box.y,
						  GameUtils.screenMetrics[4] + 60, GameUtils.screenMetrics[5] + 60)) {
				if (this.ticks > 250 && !overlaps(GameScreen.instance.hero)) {
					setEnabled(1);
				}
			} else {
				setEnabled(1);
			}
		} else {
		     // Only follow if hero is within view port
			if (overlaps(GameScreen.instance.hero)) {
				// Slots are chosen before startEncounter, so it receives this creature with slots and
				// count already set.
				chooseSlots();
				GameScreen.instance.startEncounter(this);
			} else if (GameUtils.isPointInCenteredRect(
					GameScreen.instance.hero.box.x, GameScreen.instance.hero.box.y,
					this.box.x, this.box.y, 
					  GameScreen.viewSize.width + 20, GameScreen.viewSize.height + 20)) {
				 // The creature steps 2 on x and 1 on y per update. Equal coordinates take the
				 // else branch and step down.
				 if (GameScreen.instance.hero.box.x > this.box.x) {
					 this.box.x += 2;
				 } else {
					 this.box.x -= 2;
				 }
				 if (GameScreen.instance.hero.box.y > this.box.y) {
					 this.box.y += 1;
				 } else {
					 this.box.y -= 1;
				 }
			} else {
				// When the hero leaves the enlarged view rect, the creature jumps back to
				// spawnBox instead of walking there.
				this.setPosition(spawnBox.x, spawnBox.y);
			}
		}
	}
}
