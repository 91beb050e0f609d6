/**
 * A Mover subtype whose positioned constructors start animation 0 and can also store a pending
 * frame index.
 */
public class Missile extends Mover {

	int variant;

	public Missile() {
	}

	public Missile(int type, int index, int x, int y) {
		super(type, index, x, y);
		startAnim(0);
	}

	public Missile(int type, int index, int x, int y, int frame) {
		this(type, index, x, y);
		setPendingFrame(frame);
	}

	void onInit() {
	}

}
