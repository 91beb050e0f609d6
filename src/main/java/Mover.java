/**
 * Extends Sprite with grid-cell placement, one-step move probing and a rising number effect.
 * setPosition takes a cell in hitBox and derives worldBox and screenBox through GameScreen, while
 * placeAt starts from world coordinates and projects back to hitBox; both reload the current frame
 * so the sprite's boxes follow the new position. tryMove builds a candidate cell in moveBox from
 * direction and asks GameScreen whether it is valid and open. showNumber starts the number effect,
 * tick lifts it each frame until totalSteps is reached, and drawEffects draws it only while
 * active.
 */
public class Mover extends Sprite {

	Rect hitBox = new Rect();
	Rect spawnBox = new Rect();
	Rect moveBox = new Rect();
	Rect nextBox = new Rect();
	int lifeTime;
	int timer;
	int speed;
	int direction;
	int startX;
	int startY;
	int numberType;
	int number;
	int totalSteps;
	int stepsDone;
	int stepDelta;
	boolean active;

	public Mover() {
		active = false;
	}

	public Mover(int type, int index) {
		super(type, index);
	}

	public Mover(int type, int index, int x, int y) {
		super(type, index);
		spawnBox.setPosition(x, y);
		setPosition(x, y);
	}

	/**
	 * Drops all four boxes after the Sprite ones, so no positioning or move method may be called
	 * on this Mover afterwards.
	 */
	void clear() {
		super.clear();
		hitBox = null;
		spawnBox = null;
		moveBox = null;
		nextBox = null;
	}

	void placeAt(int x, int y) {
		worldBox.setPosition(x, y);
		GameScreen.projectIso(hitBox, worldBox.x, worldBox.y);
		loadFrame(frameIndex);
	}

	void setPosition(int x, int y) {
		hitBox.setPosition(x, y);
		GameScreen.cellCentre(worldBox, hitBox);
		GameScreen.setIsoOrigin(screenBox, worldBox.x, worldBox.y);
		loadFrame(frameIndex);
	}

	void setSpeed(int speed) {
		this.speed = speed;
		direction = speed;
	}

	boolean tryMove(int dy, int dx) {
		computeMoveBox(dy, dx);
		if (!GameScreen.instance.tileIsValid(moveBox)) {
			return false;
		}
		GameScreen.instance.tilePropAt(moveBox.x, moveBox.y);
		if (GameScreen.instance.isOpen(moveBox.x, moveBox.y)) {
			return true;
		}
		return false;
	}

	/**
	 * Offsets worldBox by stepY + 2 on x and stepX + 1 on y, with signs chosen by direction 0 to
	 * 3, then projects the result into moveBox. For example, direction 1 at world (10, 20) with
	 * zero steps gives nextBox (12, 21). Any other direction leaves nextBox at its previous value.
	 */
	void computeMoveBox(int stepY, int stepX) {
		switch (direction) {
		case 0:
			nextBox.setPosition(worldBox.x + stepY + 2, worldBox.y - stepX - 1);
			break;

		case 1:
			nextBox.setPosition(worldBox.x + stepY + 2, worldBox.y + stepX + 1);
			break;

		case 2:
			nextBox.setPosition(worldBox.x - stepY - 2, worldBox.y + stepX + 1);
			break;

		case 3:
			nextBox.setPosition(worldBox.x - stepY - 2, worldBox.y - stepX - 1);
			break;
		}
		GameScreen.projectIso(moveBox, nextBox.x, nextBox.y);
	}

	void showNumber(int numberType, int number, int totalSteps, int stepDelta) {
		this.numberType = numberType;
		this.number = number;
		this.totalSteps = totalSteps;
		stepsDone = 0;
		this.stepDelta = stepDelta;
		startX = screenBox.x;
		// The number starts 30 pixels above the sprite's screen position.
		startY = screenBox.y - 30;
		active = true;
	}

	void tick() {
		if (!active) {
			return;
		}
		// The number rises stepDelta pixels per tick; with stepDelta 5 and totalSteps 8 it climbs
		// 40 pixels over 8 ticks and then stops drawing.
		startY -= stepDelta;
		stepsDone++;
		if (stepsDone >= totalSteps) {
			active = false;

		}
	}

	/**
	 * The number is drawn only while it is rising.
	 */
	void drawEffects() {
		if (!active) {

			return;
		}
		GameScreen.instance.drawNumber(numberType, number, startX, startY, 2);

	}

}
