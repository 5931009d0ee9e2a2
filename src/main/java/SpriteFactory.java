import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The class provides factory method for creating Sprites. It's purpose is to create Sprites.
 * If sprite is created from horizontal strip image a special formula for remap frames is computed.
 * The remap is read from the colors of the first pixels of the image.
 */
public final class SpriteFactory
{
	/**
	 * Construct frame sequence from frame count.
	 * @param sprite Sprite
	 * @return int[], null-on-error
	 */
	private static int[] sequenceFromFrames(Sprite sprite) {
		// A missing sprite, or one with a single raw frame, gets no custom sequence, and the
		// caller keeps the Sprite's default one.
		if (sprite == null) {
			return null;
		}

		int[] seq_ = null;

		// Frame 0 is left out of the sequence. For example, 4 raw frames give {1, 2, 3}.
		try {
			int frameCount = sprite.getRawFrameCount();
			if (frameCount <= 1) {
				return null;
			}

			seq_ = new int[frameCount - 1];
			for (int i = 1; i < frameCount; i++) {
				seq_[i - 1] = i;
			}
		} catch (Exception e) {
		}

		return seq_;
	}

	/**
	 * Construct frame sequence from image (only sprite strip => horizontal image with same size frames on it).
	 * @param srcSprite Image
	 * @param frameWidth int
	 * @param frameHeight int
	 * @return int[], null-on-error
	 */
	private static int[] buildStripSequence(Image srcSprite, int frameWidth, int frameHeight) {
		if (srcSprite == null) {
			return null;
		}

		if (frameWidth <= 0) {
			return null;
		}

		if (frameHeight <= 0) {
			return null;
		}

		int[] seq_ = null;
		int[] rawSeq = null;
		int[] sprData = null;

		// The scan below reads up to 20 pixels. A strip narrower than 20 is read as two rows, so the
		// scanned entries run on into the second pixel row; one narrower than 10 gives fewer.
		int rowCount = (frameWidth >= 20 ? 1 : 2);

		try {
			sprData = new int[frameWidth * rowCount];
		} catch (Exception e) {
			sprData = null;
			return null;
		}

		try {
			try {
				srcSprite.getRGB(sprData, 0, frameWidth, 0, 0, (frameWidth > 20 ? 20 : frameWidth), rowCount);
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			} catch (IllegalArgumentException e) {
				return null;
			} catch (NullPointerException e) {
				return null;
			} catch (Exception e) {
				return null;
			}

			/* Find the first white pixel; the pixels before it encode the frames */
			int distance = 0;
			// Alpha is ignored here. A white pixel at index 0, or none within the pixels read, leaves
			// distance at 0 and disables the remap.
			for (int i = 0; i < 20 && i < sprData.length; i++) {
				if ((sprData[i] & 0xFFFFFF) != 0xFFFFFF) {
					continue;
				}

				/* White pixel ends the encoded data, so we have distance */
				distance = i;
				break;
			}

			/* No distance or other error. use default image without remap */
			if (distance <= 0) {
				seq_ = null;
				return null;
			}

			try {
				rawSeq = new int[100];
			} catch (Exception e) {
				seq_ = null;
				return null;
			}

			/* Precalculate sequence of frame counts */
			int seqLength = 0;
			// Pixel i decides how many times frame i + 1 repeats. Its RGB value is divided by 100
			// and rounded up, with a minimum of 1. For example, RGB 250 gives 3 repeats, and black
			// gives 1.
			for (int i = 0; i < distance; i++) {
				int frame = i + 1;
				int frRepeats = ((sprData[i] & 0x00FFFFFF) / 100);

				/* We need Math.ceil, not just round down when no remainder */
				if (frRepeats * 100 != (sprData[i] & 0x00FFFFFF)) {
					++frRepeats;
				}

				if (frRepeats == 0) {
					frRepeats = 1;
				}

				// The sequence never grows past the 100 slots of rawSeq. Repeats that do not fit
				// are dropped.
				if (seqLength + frRepeats > 100) {
					/* Catch overflow */
					for (int j = 0; j < frRepeats; j++) {
						if (seqLength + j >= 100) {
							seqLength += j;
							break;
						}
						rawSeq[seqLength + j] = frame;
					}
				} else {
					for (int j = 0; j < frRepeats; j++) {
						rawSeq[seqLength + j] = frame;
					}

					seqLength += frRepeats;
				}
			}

			/* Perform frame trim */
			try {
				// This trims the sequence to the slots actually filled.
				seq_ = new int[seqLength];
				System.arraycopy(rawSeq, 0, seq_, 0, seqLength);
			} catch (Exception ee) {
				return null;
			}
		} finally {
			// Both arrays are cleared on every exit path, including the early returns.
			sprData = null;
			rawSeq = null;
		}

		return seq_;
	}

	/**
	 * Create Sprite from image.
	 * @param srcSprite Image
	 * @param frameWidth int
	 * @param frameHeight int
	 * @return Sprite, null if image is null
	 */
	public static Sprite createSprite(Image srcSprite, int frameWidth, int frameHeight) {
		if (srcSprite == null) {
			return null;
		}

		Sprite val = null;

		try {
			int[] seq_ = null;

			val = new Sprite(srcSprite, frameWidth, frameHeight);

			/* Optimize what we can - take frames only where something changes */
			if (!MojoWorld.isNokia6630Platform()) {
				seq_ = buildStripSequence(srcSprite, frameWidth, frameHeight);
			}

			if (seq_ == null) {
				seq_ = sequenceFromFrames(val);
			}

			if (seq_ != null) {
				val.setFrameSequence(seq_);
			}
		} catch (Exception e) {
		}

		return val;
	}
}
