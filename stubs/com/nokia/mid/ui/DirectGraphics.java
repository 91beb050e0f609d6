package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawImage takes the
 * manipulation the game passes: a counter-clockwise rotation of 90, 180 or 270, and
 * FLIP_HORIZONTAL (0x2000) applied after the rotation. It draws with MIDP 2.0 drawRegion.
 */
public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
		int transform;
		// A counter-clockwise turn is MIDP's clockwise turn the other way; a mirror after a turn
		// is MIDP's mirror before the opposite turn.
		switch (manipulation & ~FLIP_HORIZONTAL) {
		case ROTATE_90:
			transform = flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
			break;
		default:
			transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
			break;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
