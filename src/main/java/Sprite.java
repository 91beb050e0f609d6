/**
 * An animated drawable: an Animation picked from GameUtils tables by type and index, a cursor of
 * animation, step and frame, and three frame-relative boxes (pos, col, ext) placed around
 * worldBox. startAnim selects an animation and loads its first frame. Each draw renders the
 * current frame and, unless paused, advanceFrame moves one step and reloads the boxes. updateFrame
 * decides what happens once an animation has finished. Type 9 is drawn as a filled bar from the
 * setBar values instead of an animation, and flipped mirrors every box about worldBox.x.
 */
public class Sprite {

	Animation animation;
	int barValue;
	int barMax;
	int barWidth;
	int barHeight;
	int barColor;
	int type;
	int index;
	int animIndex;
	int frameIndex;
	int step;
	int stepCount;
	int elapsed;
	int loopCount;
	int state;
	int mode;
	int prevState;
	int pendingIndex;
	boolean finished;
	boolean paused;
	boolean flipped;
	boolean visible;
	boolean enabled;
	boolean drawing;
	Rect box = new Rect();
	Rect screenBox = new Rect();
	Rect worldBox = new Rect();
	StringBuffer buffer;
	short posCount;
	short colCount;
	short extCount;
	short posData[];
	int drawX;
	int drawY;
	int drawW;
	int drawH;
	short colData[];
	int colX;
	int colY;
	int colW;
	int colH;
	short extData[];
	int extX;
	int extY;
	int extW;
	int extH;

	public Sprite() {
		animation = null;
		index = -1;
		finished = false;
		paused = false;
		visible = true;
		flipped = false;
		enabled = true;
		drawing = true;
		pendingIndex = -1;
		buffer = new StringBuffer();
	}

	public Sprite(int type) {
		this();
		setType(type);
	}

	public Sprite(int type, int index) {
		this();
		setAnimation(type, index);
	}

	/**
	 * Drops the boxes, buffer and animation, after which this Sprite can no longer be positioned,
	 * framed or drawn.
	 */
	void clear() {
		box = null;
		screenBox = null;
		worldBox = null;
		buffer = null;
		animation = null;
	}

	/**
	 * A type without a case leaves animation as it was, null after construction. Only type 7
	 * starts animation 0 here; the other types need startAnim before any frame is loaded.
	 */
	void setAnimation(int type, int index) {
		this.type = type;
		this.index = index;
		switch (this.type) {
		default:
			break;

		case 1:
			animation = GameUtils.animsHead[this.index];
			break;

		case 8:
			animation = GameUtils.animsEffect[this.index];
			break;

		case 10:
			animation = GameUtils.animsItem[this.index];
			break;

		case 7:
			animation = GameUtils.animsWeapon[this.index];
			startAnim(0);
			break;

		case 6:
			animation = GameUtils.animsMenu[this.index];
			break;

		case 2:
			animation = GameUtils.animsTail[this.index];
			break;

		case 3:
			animation = GameUtils.animsBody[this.index];
			break;

		case 4:
			animation = GameUtils.animsLeg[this.index];
			break;

		case 5:
			animation = GameUtils.animsArm[this.index];
			break;

		case 30:
			animation = GameUtils.animsNpc[this.index];
			break;

		case 32:
			animation = GameUtils.animsUi[this.index];
			break;

		case 25:
			animation = GameUtils.animsExtra[this.index];
			break;

		case 31:
			animation = GameUtils.animsBoss[this.index];
			break;
		}
	}

	/**
	 * A negative index puts the cursor into an empty state with a cleared box. Any other index
	 * needs a non-null animation and takes stepCount from that animation's step list.
	 */
	void startAnim(int animIndex) {
		finished = false;
		if (animIndex < 0) {
			this.animIndex = -1;
			step = -1;
			stepCount = 0;
			elapsed = 0;
			frameIndex = -1;
			loopCount = 0;
			clearBox();
		} else {
			this.animIndex = animIndex;
			stepCount = animation.stepFrames[this.animIndex].length;
			step = 0;
			frameIndex = animation.frameAt(this.animIndex, step);
			loadFrame(frameIndex);
		}
	}

	void setType(int type) {
		this.type = type;
	}

	void setPendingFrame(int frame) {
		pendingIndex = frame;
	}

	void setBar(int barValue, int barMax, int barWidth, int barHeight,
			int barColor) {
		// Clamping barValue keeps barValue * barWidth / barMax in draw at or below barWidth
		// when barMax is positive.
		this.barValue = Math.min(barValue, barMax);
		this.barMax = barMax;
		this.barWidth = barWidth;
		this.barHeight = barHeight;
		this.barColor = barColor;
	}

	void setScreenPos(int x, int y) {
		screenBox.x = x;
		screenBox.y = y;
	}

	/**
	 * The old state is kept in prevState before being overwritten.
	 */
	void setState(int state) {
		prevState = this.state;
		this.state = state;
	}

	void setDrawing(int flag) {
		drawing = flag != 0;
	}

	void setEnabled(int flag) {
		enabled = flag != 0;
	}

	void clearBox() {
		box.clear();
	}

	/**
	 * Rewinds to step 0 without calling loadFrame, so the boxes keep the previous frame's values
	 * until the next advanceFrame.
	 */
	void restartAnim() {
		step = 0;
		frameIndex = animation.frameAt(animIndex, step);
		finished = false;
	}

	public void moveTo(Rect target) {
		GameScreen.cellCentre(worldBox, target);
		drawAt(worldBox);
	}

	boolean overlaps(Sprite other) {
		return box.intersects(other.box);
	}

	public void drawAt(Rect pos) {
		GameScreen.setIsoOrigin(screenBox, pos.x, pos.y);
		draw(screenBox.x, screenBox.y);
	}

	/**
	 * Each table entry is a flat short array read in groups of four (offset x, offset y, width,
	 * height), and only the first group is used. When flipped, the x offset is mirrored: with
	 * worldBox.x 100, offset 5 and width 20, the box starts at 105 normally and at 100 - 25 = 75
	 * when flipped.
	 */
	void loadFrame(int frameIndex) {
		if (frameIndex < 0) {
			clearBox();
			return;
		}
		posData = animation.posTable[frameIndex];
		posCount = (short) (posData.length / 4);
		colData = animation.colTable[frameIndex];
		colCount = (short) (colData.length / 4);
		extData = animation.extTable[frameIndex];
		extCount = (short) (extData.length / 4);
		if (posCount > 0) {
			short offsetX = posData[0];
			drawY = worldBox.y + posData[1];
			drawW = posData[2];
			drawH = posData[3];
			drawX = flipped ? worldBox.x - (offsetX + drawW)
					: (worldBox.x + offsetX);
		}
		// This runs even when the frame has no pos entry, so box then reuses the previous drawX,
		// drawY, drawW and drawH.
		box.set(drawX, drawY, drawW, drawH);
		if (colCount > 0) {
			short offsetX = colData[0];
			colY = worldBox.y + colData[1];
			colW = colData[2];
			colH = colData[3];
			colX = flipped ? worldBox.x - (offsetX + colW)
					: (worldBox.x + offsetX);
		}
		if (extCount > 0) {
			short offsetX = extData[0];
			extY = worldBox.y + extData[1];
			extW = extData[2];
			extH = extData[3];
			extX = flipped ? worldBox.x - (offsetX + extW)
					: (worldBox.x + offsetX);
		}
	}

	/**
	 * A disabled sprite neither draws nor advances. If drawFrame throws, the exception is caught
	 * and advanceFrame is skipped for that call.
	 */
	public void draw(int x, int y) {
		if (!enabled) {
			return;
		}
		if (type != 9) {
			try {
				animation.drawFrame(x, y, frameIndex, flipped);
				if (!paused) {
					advanceFrame();
				}
			} catch (Exception e) {
			}
		} else {
			// The bar's width scales with the value: value 30 of max 60 at full width 40 draws 20
			// pixels.
			GameUtils.fillRoundRectMode(x, y, barValue * barWidth / barMax,
					barHeight, barColor);
		}
	}

	/**
	 * On the last step the cursor stays on that step and sets finished instead of wrapping: with
	 * stepCount 3 it goes through steps 0, 1 and 2 and then remains on 2. An empty cursor is
	 * marked finished and returns -1.
	 */
	int advanceFrame() {
		if (step < 0 || frameIndex < 0) {
			stepCount = 0;
			step = -1;
			frameIndex = -1;
			finished = true;
			return frameIndex;
		}
		step++;
		if (step >= stepCount) {
			step--;
			finished = true;
		}
		frameIndex = animation.frameAt(animIndex, step);
		loadFrame(frameIndex);
		return frameIndex;

	}

	/**
	 * Types 9, 7, 30, 2 and 6 hold their last frame, type 8 rewinds in place, and every other type
	 * restarts through startAnim, which also reloads the boxes.
	 */
	public void updateFrame() {
		switch (type) {
		case 9:
		case 7:
		case 30:
			break;

		case 8:
			if (finished) {
				restartAnim();
			}
			break;

		case 2:
		case 6:
			break;
			
		default:
			if (finished) {
				startAnim(animIndex);
			}
			break;
		}
	}

}
