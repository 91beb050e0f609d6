/**
 * Mutable integer rectangle with a top-left corner and a size, used for positions as well as draw
 * and collision boxes. intersection and union return new Rects, while expandTo and unionInPlace
 * rewrite this one. contains uses strict bounds and treats a non-positive size as containing
 * nothing, and outcode reports which sides a point lies beyond.
 */
public class Rect {

	/**
	 * Bit flags that outcode ORs together.
	 */
	public static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;

	int y;
	int x;
	int width;
	int height;

	public Rect() {
		height = 0;
		width = 0;
		y = 0;
		x = 0;
	}

	public Rect(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rect(Rect r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	void copyFrom(Rect r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void setPosition(Rect r) {
		x = r.x;
		y = r.y;
	}

	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	void setSize(Rect r) {
		width = r.width;
		height = r.height;
	}

	void clear() {
		height = 0;
		width = 0;
		y = 0;
		x = 0;
	}

	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean contains(int px, int py) {
		if (width > 0 && height > 0) {
			// Edges count as outside: with x 0 and width 10, px 0 and px 10 both fail and only 1
			// to 9 pass.
			if (px <= x || px >= (x + width) || py <= y || py >= (y + height)) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean intersects(int x, int y, int w, int h) {
		return GameUtils.isRectOverlap(x, y, w, h, this.x, this.y, width,
				height);
	}

	public boolean intersects(Rect r) {
		return intersects(r.x, r.y, r.width, r.height);
	}

	/**
	 * Clamps to the shared span on each axis; disjoint rectangles give a zero size but keep the
	 * larger left and top edges. For example, (0,0,10,10) with (20,0,5,5) gives x 20 and width
	 * max(0, 10 - 20) = 0.
	 */
	public Rect intersection(Rect r) {
		int x1 = x;
		int y1 = y;
		int x2 = r.x;
		int y2 = r.y;
		int x1a = x1 + width;
		int y1a = y1 + height;
		int x2a = x2 + r.width;
		int y2a = y2 + r.height;
		if (x1 < x2) {
			x1 = x2;
		}
		if (y1 < y2) {
			y1 = y2;
		}
		if (x1a > x2a) {
			x1a = x2a;
		}
		if (y1a > y2a) {
			y1a = y2a;
		}
		x2 = Math.max(0, x1a - x1);
		y2 = Math.max(0, y1a - y1);
		return new Rect(x1, y1, x2, y2);
	}

	public Rect union(Rect r) {
		int x1 = Math.min(x, r.x);
		// Bounding box of both, with no check for empty rectangles, so a zero-size Rect at the
		// origin still stretches the result to include (0, 0).
		int x2 = Math.max((x + width), (r.x + r.width));
		int y1 = Math.min(y, r.y);
		int y2 = Math.max((y + height), (r.y + r.height));
		return new Rect(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Grows just enough to reach the point: (5,5,0,0) expanded to (2,8) becomes (2,5,3,3).
	 */
	public void expandTo(int px, int py) {
		int left = Math.min(x, px);
		int right = Math.max(x + width, px);
		int top = Math.min(y, py);
		int bottom = Math.max(y + height, py);
		x = left;
		y = top;
		width = right - left;
		height = bottom - top;
	}

	public void unionInPlace(Rect r) {
		int left = Math.min(x, r.x);
		int right = Math.max(x + width, r.x + r.width);
		int top = Math.min(y, r.y);
		int bottom = Math.max(y + height, r.y + r.height);
		x = left;
		y = top;
		width = right - left;
		height = bottom - top;
	}

	/**
	 * Moves each edge outward by dx or dy, so the size grows by twice the amount; negative values
	 * shrink it.
	 */
	public void inflate(int dx, int dy) {
		x -= dx;
		y -= dy;
		width += 2 * dx;
		height += 2 * dy;
	}

	/**
	 * Grows the size only; the top-left corner stays put.
	 */
	public void extendWidth(int dx, int dy) {
		width += dx;
		height += dy;
	}

	public boolean isEmpty() {
		if (width <= 0 || height <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Points exactly on an edge set no bit here, unlike contains, and a non-positive width or
	 * height sets both bits of that axis. For the Rect (0,0,10,10), the point (-1,12) gives LEFT |
	 * BOTTOM = 9.
	 */
	public int outcode(int px, int py) {
		int outcode = 0;
		if (width <= 0) {
			outcode |= LEFT | RIGHT;
		} else if (px < x) {
			outcode |= LEFT;
		} else if (px > x + width) {
			outcode |= RIGHT;
		}
		if (height <= 0) {
			outcode |= TOP | BOTTOM;
		} else if (py < y) {
			outcode |= TOP;
		} else if (py > y + height) {
			outcode |= BOTTOM;
		}
		return outcode;
	}
}
