import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of animation.dat: frames built from image pieces, and animations that step through
 * those frames, one step a draw.
 *
 * <p>Layout, all numbers big-endian:
 * <pre>
 * u16 frame count, then per frame:
 *   u8 piece count, per piece: s16 dx, dy, srcX, srcY, srcW, srcH, u8 flags, u8 image index
 *   u8 quad count, s16 x, y, w, h per quad (posTable)
 *   u8 quad count, s16 x, y, w, h per quad (colTable)
 *   u8 quad count, s16 x, y, w, h per quad (extTable)
 * u16 animation count, then per animation:
 *   u8 step count, s16 frame index per step
 * </pre>
 * The flags are GameUtils.drawTransformedImage's: 0x1 flip, 0x4/0x8/0x10 rotation.
 */
public class Animation {

	/**
	 * Per frame, eight shorts a piece: dx, dy, srcX, srcY, srcW, srcH, flags, image index.
	 */
	short[][] pieces;
	short[][] posTable;
	short[][] colTable;
	short[][] extTable;
	/**
	 * Per animation, the frame index of each step.
	 */
	short[][] stepFrames;
	/**
	 * The number of animations.
	 */
	int animationCount;

	void load(DataInputStream in) throws IOException {
		int frames = in.readUnsignedShort();
		pieces = new short[frames][];
		posTable = new short[frames][];
		colTable = new short[frames][];
		extTable = new short[frames][];
		for (int f = 0; f < frames; f++) {
			pieces[f] = new short[in.readUnsignedByte() * 8];
			for (int i = 0; i < pieces[f].length; i += 8) {
				for (int k = 0; k < 6; k++) {
					pieces[f][i + k] = in.readShort();
				}
				pieces[f][i + 6] = (short) in.readUnsignedByte();
				pieces[f][i + 7] = (short) in.readUnsignedByte();
			}
			posTable[f] = readQuads(in);
			colTable[f] = readQuads(in);
			extTable[f] = readQuads(in);
		}
		animationCount = in.readUnsignedShort();
		stepFrames = new short[animationCount][];
		for (int a = 0; a < animationCount; a++) {
			stepFrames[a] = new short[in.readUnsignedByte()];
			for (int s = 0; s < stepFrames[a].length; s++) {
				stepFrames[a][s] = in.readShort();
			}
		}
	}

	private short[] readQuads(DataInputStream in) throws IOException {
		short[] quads = new short[in.readUnsignedByte() * 4];
		for (int i = 0; i < quads.length; i++) {
			quads[i] = in.readShort();
		}
		return quads;
	}

	int frameAt(int anim, int step) {
		return stepFrames[anim][step];
	}

	void drawFrame(int x, int y, int frame, boolean flipped) {
		if (frame < 0) {
			return;
		}
		short[] p = pieces[frame];
		for (int i = 0; i < p.length; i += 8) {
			GameUtils.drawTransformedImage(x, y, p[i], p[i + 1], p[i + 2], p[i + 3], p[i + 4],
					p[i + 5], p[i + 6], p[i + 7], flipped);
		}
	}
}
