import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {

	private final int frameCount = 9;
	private int stage;
	private Image[] images = new Image[4];
	private int imageWidth;
	private int imageHalfHeight;
	private int imageX;
	private int clipWidth;
	private int[] starX = new int[16];
	private int[] starY = new int[16];
	private int reveal = 0;
	private int timer = 0;
	private boolean running = true;

	public SplashCanvas() {
		initGameData();
		timer = frameCount;
		loadImage(0);
		stage = 0;
		GameUtils.random = new Random(System.currentTimeMillis());
		// The first 12 stars fall in the top third of the screen.
		for (int i = 0; i < 12; i++) {
			starX[i] = GameUtils
					.nextPositiveInt(GameUtils.screenMetrics[4]);
			starY[i] = GameUtils
					.nextPositiveInt(GameUtils.screenMetrics[5] / 3);
		}
		// The last four stars are redrawn until y lands between half and two thirds of the screen
		// height. i-- repeats the slot after a miss.
		for (int i = 12; i < 16; i++) {
			starX[i] = GameUtils
					.nextPositiveInt(GameUtils.screenMetrics[4]);
			starY[i] = GameUtils
					.nextPositiveInt(GameUtils.screenMetrics[5] * 2 / 3);
			if (starY[i] >= GameUtils.screenMetrics[5] / 2) {
				continue;
			} else {
				i--;
			}
		}

		// The canvas is made current before the thread starts, so the first repaint goes to it.
		Display.getDisplay(GMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	void loadImage(int id) {
		try {
			// A failed load is ignored and leaves the slot unchanged.
			images[id] = Image.createImage("/res/sp" + id + ".png");
		} catch (Exception e) {
		}
	}

	void releaseImages() {
		for (int i = 0; i < 4; i++) {
			if (images[i] != null) {
				images[i] = null;
			}
		}
	}

	/** Check if the reveal animation has finished, advance to next stage */
	private void advanceReveal() {
		// drawReveal caps reveal at clipWidth, so this equality is always reached in the end.
		if (reveal == clipWidth) {
			stage++;
			timer = 0;
		}
	}

	/** Draw the reveal animation over a gradient background */
	private void drawReveal(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameUtils.screenMetrics[4],
				GameUtils.screenMetrics[5]);
		/** Draw gradient horizontal lines over the lower half of the screen */
		for (int i = 0; i < GameUtils.screenMetrics[5] / 2; i++) {
			g.setColor(i, i, Math.min(255, i * 5));
			g.drawLine(
					0,
					i * 2 + GameUtils.screenMetrics[5] / 2,
					GameUtils.screenMetrics[4],
					i * 2 + GameUtils.screenMetrics[5] / 2);
			g.drawLine(
					0,
					i * 2 + GameUtils.screenMetrics[5] / 2 + 1,
					GameUtils.screenMetrics[4],
					i * 2 + GameUtils.screenMetrics[5] / 2 + 1);
		}
		/** Clip to the image area and draw the image's upper half */
		g.setClip(imageX, GameUtils.screenMetrics[5] / 3, imageWidth,
				imageHalfHeight);
		g.drawImage(images[3], imageX, GameUtils.screenMetrics[5] / 3, 0);
		/**
		 * Reveal line: a three-pixel-wide colored bar at the current reveal
		 * position
		 */
		for (int i = 0; i < 3; i++) {
			g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);
			g.drawLine(reveal + i + imageX, GameUtils.screenMetrics[5] / 3,
					reveal + i + imageX, GameUtils.screenMetrics[5] / 3
							+ imageHalfHeight - 5);
			g.drawLine(reveal - i + imageX, GameUtils.screenMetrics[5] / 3,
					reveal - i + imageX, GameUtils.screenMetrics[5] / 3
							+ imageHalfHeight - 5);
		}
		/** Draw the image's lower half into the same clip */
		g.drawImage(images[3], imageX, GameUtils.screenMetrics[5] / 3
				- imageHalfHeight, 0);
		/** Reset clip to full screen */
		g.setClip(0, 0, GameUtils.screenMetrics[4], GameUtils.screenMetrics[5]);
		/** Advance reveal position */
		reveal = Math.min(reveal + 7, clipWidth);
		/** Draw 16 white stars */
		g.setColor(Constants.COLOR_WHITE);
		for (int i = 0; i < 16; i++) {
			/** Single-pixel stars drawn on all frames */
			drawStar(g, starX[i], starY[i], 1);
		}
		/** Each frame, draw one random star as a cross shape */
		int rand = GameUtils.nextPositiveInt(16);
		drawStar(g, starX[rand], starY[rand], 2);
		/** Set the text color and reset the clip */
		g.setColor(0xe4dc04);
		g.setClip(0, 0, GameUtils.screenMetrics[4], GameUtils.screenMetrics[5]);
	}

	/** Draw a star at (x,y): type 1 is a single pixel, type 2 a cross with a small square */
	private void drawStar(Graphics g, int x, int y, int type) {
		if (type == 1) {
			g.drawLine(x, y, x, y);
		} else if (type == 2) {
			g.drawLine(x - type, y, x + type, y);
			g.drawLine(x, y - type, x, y + type);
			g.drawRect(x - 1, y - 1, type, type);
		}
	}

	/** State machine for splash screen rendering stages */
	protected void paint(Graphics g) {
		switch (stage) {
		case 0:
			g.setColor(Constants.COLOR_WHITE);
			g.fillRect(0, 0, GameUtils.screenMetrics[4],
					GameUtils.screenMetrics[5]);
			g.drawImage(images[0], GameUtils.screenMetrics[4] / 2,
					GameUtils.screenMetrics[5] / 2, 3);
			// Counts frameCount repaints, about 0.75 s at 83 ms each, before the images are
			// swapped.
			timer = Math.max(0, timer - 1);
			if (timer == 0) {
				releaseImages();
				loadImage(1);
				loadImage(2);
				timer = frameCount;
				stage = 1;
			}
			break;
		case 1:
			g.setColor(Constants.COLOR_WHITE);
			g.fillRect(0, 0, GameUtils.screenMetrics[4],
					GameUtils.screenMetrics[5]);
			g.drawImage(images[1], GameUtils.screenMetrics[8],
					GameUtils.screenMetrics[11] - 60, 17);
			g.drawImage(images[2], GameUtils.screenMetrics[8],
					GameUtils.screenMetrics[11] + 10, 17);
			timer = Math.max(0, timer - 1);
			if (timer == 0) {
				releaseImages();
				stage = 2;
			}
			break;
		case 2:
			// This stage draws nothing. It loads the reveal image and sets the geometry drawReveal
			// uses. For example, a 200-pixel-wide image gives clipWidth 196, which reveal reaches
			// after 28 frames of 7 pixels.
			loadImage(3);
			imageWidth = images[3].getWidth();
			imageHalfHeight = images[3].getHeight() / 2;
			imageX = (GameUtils.screenMetrics[4] - imageWidth) / 2;
			clipWidth = imageWidth - 4;
			timer = frameCount;
			stage++;
			break;
		case 3:
			drawReveal(g);
			advanceReveal();
			break;
		case 4:
			g.setColor(0);
			g.fillRect(0, 0, GameUtils.screenMetrics[4],
					GameUtils.screenMetrics[5]);
			g.setColor(0x00ff00);
			g.setFont(GameUtils.font);
			g.drawString("数据载入中...",
					GameUtils.screenMetrics[8],
					GameUtils.screenMetrics[5] - 20, 17);
			// The loading text is painted once. Stage 5 runs on the next repaint, so the text
			// stays on screen while GameScreen is built.
			stage++;
			break;
		case 5:
			stage++;
			releaseImages();
			images = null;
			starX = null;
			starY = null;
			// Clearing running ends the run loop after this frame. stage is now 6, which matches
			// no case, so later paints draw nothing.
			running = false;
			System.gc();
			new GameScreen();
		}
	}

	/** Run the splash screen loop */
	public void run() {
		while (running) {
			Thread.yield();
			long lastTime = System.currentTimeMillis();
			repaintNow();
			long interval;
			// Waits until 83 ms have passed since this repaint began, which is about 12 frames a
			// second. A negative interval, from the clock going backwards, also ends the wait.
			do {
				System.gc();
				Thread.yield();
			} while (((interval = System.currentTimeMillis() - lastTime) < 83L)
					&& (interval >= 0L));
		}
	}

	/** Request a repaint of the canvas and wait for it */
	public void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/** Initialize global game data, fonts, and screen metrics */
	protected void initGameData() {
		GameUtils.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		GameUtils.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);
		GameUtils.random = new Random(System.currentTimeMillis());
		// Clears the first 50 metrics and 30 switches. Indices 4 and 5 then hold the 240 by
		// 320 screen size, and indices 8 to 13 hold its halves and thirds.
		for (int i = 0; i < 50; i++) {
			GameUtils.screenMetrics[i] = 0;
		}

		for (int i = 0; i < 30; i++) {
			GameUtils.switches[i] = false;
		}

		GameUtils.screenMetrics[4] = 240;
		GameUtils.screenMetrics[5] = 320;
		GameUtils.screenMetrics[6] = GameUtils.font
				.charWidth(GameUtils.softKeyHint[0]);
		GameUtils.screenMetrics[7] = GameUtils.font.getHeight();
		GameUtils.screenMetrics[8] = GameUtils.screenMetrics[4] / 2;
		GameUtils.screenMetrics[9] = GameUtils.screenMetrics[4] / 3;
		GameUtils.screenMetrics[10] = GameUtils.screenMetrics[4] * 2 / 3;
		GameUtils.screenMetrics[11] = GameUtils.screenMetrics[5] / 2;
		GameUtils.screenMetrics[12] = GameUtils.screenMetrics[5] / 3;
		GameUtils.screenMetrics[13] = GameUtils.screenMetrics[5] * 2 / 3;
	}

}
