public class Tower extends Mover {

	/**
	 * These tables are read at the enemy's index. hpTable, attackTable and defenseTable hold 11
	 * entries, bonuses holds 10.
	 */
	static final int[] hpTable = { 12, 12, 14, 16, 18, 20, 22, 24, 28, 32,
			144 };
	static final int[] attackTable = { 4, 5, 6, 6, 7, 7, 7, 8, 12, 14, 20 };
	static final int[] defenseTable = { 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 10 };
	static final int[] bonuses = { 3, 2, 2, 2, 5, 3, 4, 3, 2, 3 };
	int upgradeLevel;
	int hp;

	int maxHealth;
	int damage;
	int range;
	int attackSpeed;
	int bulletSpeed;
	int price;
	int sellPrice;
	int[] ammoSlots;
	int energy;
	int chargeTimer;
	int boostTimer;
	int energyGain;
	int chargeGain;
	int boostGain;
	int maxHp;

	public Tower(int type, int index, int x, int y) {
		super(type, index, x, y);
		startAnim(0);
		setState(0);
		initState();
	}

	boolean isIdle() {
		if (state == 0) {
			return true;
		}
		return false;
	}

	void initState() {
		ammoSlots = new int[3];
		ammoSlots[0] = 1;
		maxHp = (hp = hpTable[index]);
		maxHealth = 10;
		energy = 0;
		energyGain = 1;
		chargeTimer = 0;
		chargeGain = 1;
		boostTimer = 0;
		boostGain = 1;
	}

	void clear() {
		super.clear();
		ammoSlots = null;
	}

	void onTick() {
	}

	void update() {
		tickTimers();
		if (state == 1) {
			if (finished && !active && hp > 0) {
				startAnim(0);
				setState(0);
			}
			tick();
		} else {
			if (finished) {
				if (isIdle()) {
					restartAnim();
				} else {
					startAnim(0);
					setState(0);
				}
			}
			// Attack power minus hero armor, floored at 1. For example, power 12 with armor 15 gives
			// 1.
			int hitDamage = Math.max(1, attackTable[index]
					- GameScreen.instance.hero.armor);

			// strike the hero when charged
			if (chargeTimer == 100 && isIdle()
					&& GameScreen.instance.hero.isIdle()) {
				// tickTimers caps chargeTimer at 100, so this test holds once it saturates. The
				// reset starts a new charge, and hero hit points never drop below 0.
				chargeTimer = 0;
				startAnim(2);
				setState(2);
				GameScreen.instance.hero.hitPoints = Math.max(0,
						GameScreen.instance.hero.hitPoints - hitDamage);
				GameScreen.instance.hero.startAnim(17
						+ GameUtils.nextPositiveInt(6));
				GameScreen.instance.hero.setState(3);
				GameScreen.instance.hero.showNumber(3, hitDamage, 8, 5);
			}
		}
	}

	/**
	 * Each counter saturates at 100.
	 */
	void tickTimers() {
		energy = Math.min(100, energy + energyGain);
		chargeTimer = Math.min(100, chargeTimer + chargeGain);
		boostTimer = Math.min(100, boostTimer + boostGain);
	}

}
