import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A gauge should be used to show a measurement value.
 * The gauge can show a static value or a dynamic (indefinite) value that animates.
 * Gauge has value from interval &lt;0, maximumValue>. 
 */
public final class Gauge extends Item
{
	/**
	 * The mode to show gauge in stop state.
	 */
	public static final int DRAW_STOPPED = 0;
	/**
	 * The mode to show gauge in indefinite state (progress, but we don't know when end).
	 */
	public static final int DRAW_PROGRESS = 2;
	/**
	 * The mode to show gauge in indefinite stop state at start.
	 */
	public static final int DRAW_STOPPED_STARTING = 1;
	/**
	 * The mode to show gauge in stop state at end.
	 */
	public static final int DRAW_STOPPED_ENDING = 3;
	/**
	 * Value of gauge. In indefinite states, this value can be: DRAW_STOPPED(first frame), DRAW_STOPPED_STARTING, DRAW_PROGRESS, DRAW_STOPPED_ENDING (last frame)
	 */
	private int value;
	/**
	 * Value of gauge rendered into string, used to draw string value of gauge.
	 */
	private String valueText;
	/**
	 * Maximum value of gauge. In indefinite state, limit for the animation offset.
	 */
	private int maxValue = 100;
	/**
	 * Specifies if gauge can accept keys and change.
	 */
	private boolean interactive;
	/**
	 * Image for filling gauge. If not set, gauge has footprint colored like "fillColor". If it is set, then is image "clipped" to right width.
	 */
	private Image fillImage;
	/**
	 * Color of gauge fill.
	 */
	private int fillColor;
	/**
	 * If set, gauge can be painted in pattern mode.
	 */
	private int patterned;
	/**
	 * Second color of gauge, used for pattern segments and the empty track.
	 */
	private int trackColor;
	/**
	 * Width of gauge segment.
	 */
	private int segment;
	/**
	 * Width of gap between gauge segments.
	 */
	private int gap;
	/**
	 * At what vertical offset should be gauge filled image put into gauge background.
	 */
	private int imageY;
	/**
	 * Pre-rendered image of gauge.
	 */
	private Image buffer;
	/**
	 * Offset that will be used for rendering progress state.
	 */
	private int offset;
	/**
	 * If true, internal state of gauge should be updated in different way, than in stop state.
	 */
	private boolean indefinite;
	/**
	 * Specifies if string representation of gauge value should be drawn.	 
	 */	 
	private boolean showLabel;
	/**
	 * Specifies if string representation of gauge value should be put to left of gauge or on the right side.
	 */
	private boolean labelOnLeft;
	/**
	 * Used for drawing value string.
	 */
	private int labelColor;
	/**
	 * Used for drawing value string.
	 */
	private Font labelFont;
	/**
	 * Width of label.
	 */
	private int labelWidth;
	/**
	 * If set, then gauge animates (in progress state).
	 */
	private boolean animating;

	/**
	 * Set value of gauge.
	 * @param val_ Value of gauge to set
	 */
	private void setValue(int val_) {
		// In indefinite mode val must be one of the four DRAW_ constants, and it selects an
		// animation state rather than a measurement.
		if (indefinite) {
			/* Stop animation when leaving progress state */
			if (value == DRAW_PROGRESS && val_ != DRAW_PROGRESS) {
				RepaintThread.unregister(this);
			}
			if (val_ == DRAW_STOPPED) {
				offset = 0;
			} else if (val_ == DRAW_PROGRESS) {
				// Registration happens only on entry into progress, so repeated calls do not
				// register twice. It also requires animating, which showNotify sets.
				if (animating && value != DRAW_PROGRESS) {
					RepaintThread.register(this);
				}
			} else if (val_ == DRAW_STOPPED_STARTING) {
				offset = 0;
			} else if (val_ == DRAW_STOPPED_ENDING) {
				// Each call in this state advances offset by one and wraps to 0 once it passes
				// maxValue.
				offset++;
				if (offset > maxValue) {
					offset = 0;
				}
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			if (val_ < 0) {
				val_ = 0;
			} else if (val_ > maxValue) {
				val_ = maxValue;
			}
		}

		value = val_;
		valueText = val_ + "";

		// When a layout is set, no image is rebuilt here. A determinate gauge with fillImage
		// needs no buffer, because paint clips the image itself.
		if (layout == null) {
			if (shown) {
				if (indefinite) {
					buildIndefiniteImage();
				} else if (fillImage == null) {
					buildFillImage();
				}
			}
		}

		if (shown) {
			this.repaint();
		}
	}

	/**
	 * Build filling image. Image is generated from back color and images stretched to fill value.
	 */
	private void buildFillImage() {
		// The fill is truncated to a whole percent first. For example, value 30 of 60 gives 50%,
		// and with width 110 and labelWidth 10 that gives 50 pixels. maxValue must be nonzero.
		int posPer = (int)(value * 100) / maxValue;
		int posCur = (int)(posPer * (contentWidth - labelWidth)) / 100;

		// Image.createImage rejects a zero width, so an empty gauge still gets a 1-pixel buffer.
		if (posCur == 0) {
			posCur = 1;
		}

		buffer = Image.createImage(posCur, contentHeight);
		Graphics g = buffer.getGraphics();

		if (fillImage != null) {
			/* Fill image as requested */
			int fillWidth = fillImage.getWidth();
			int i = 0;

			while (i < posCur) {
				g.drawImage(fillImage, i, 0, Graphics.TOP | Graphics.LEFT);
				i += fillWidth;
			}
		} else {
			if (patterned == 1) {
				/* Fill box in fill color */
				g.setColor(fillColor);
				g.fillRect(0, 0, posCur, contentHeight);

				/* Fill pattern */
				g.setColor(trackColor);
				// Track stripes start after one gap and repeat every segment + gap. For example,
				// gap 2 and segment 4 put stripes at 2, 8, 14 and so on.
				int i = gap;
				while (i < posCur) {
					g.fillRect(i, 0, segment, contentHeight);
					i += (segment + gap);
				}
			} else {
				/* Fill with plain color */
				g.setColor(fillColor);
				g.fillRect(0, 0, posCur, contentHeight);
			}
		}
	}

	/**
	 * Build filling image for indefinite state.
	 */
	private void buildIndefiniteImage() {
		int posCur;
		int i;
		// buffer must already exist, and layout creates it for indefinite gauges.
		Graphics g = buffer.getGraphics();

		if (value == DRAW_STOPPED || value == DRAW_STOPPED_STARTING) {
			/* Fill box in background color */
			g.setColor(trackColor);
			g.fillRect(0, 0, contentWidth, contentHeight);
		} else if (value == DRAW_PROGRESS) {
			/* Fill box in fill color */
			g.setColor(fillColor);
			g.fillRect(0, 0, contentWidth, contentHeight);

			/* Fill pattern */
			g.setColor(trackColor);
			int inc = gap + segment;

			// Starting one period left of zero keeps the left edge striped while offset moves. For
			// example, inc 6 and offset 3 put stripes at -3, 3, 9 and so on.
			i = offset - inc;
			while (i < contentWidth) {
				g.fillRect(i, 0, segment, contentHeight);
				i += inc;
			}
		} else {
			// The bars cover the fraction offset / maxValue of the width.
			int posPer = (int)(offset * 100) / maxValue;
			posCur = (int)(posPer * contentWidth) / 100;

			/* Fill box in background color */
			g.setColor(trackColor);
			g.fillRect(0, 0, contentWidth, contentHeight);

			/* Fill pattern */
			g.setColor(fillColor);
			int inc = gap + segment;
			i = 0;

			while (i < posCur) {
				g.fillRect(i, 0, gap, contentHeight);
				i += inc;
			}
		}
	}

	/**
	 * Paint the gauge and, if enabled, its value label.
	 * @param x_     x position to paint
	 * @param y_     y position to paint
	 * @param leftBorder Not used by this item.
	 * @param rightBorder Right edge x position, used for the label drawn on the right side.
	 * @param g      Graphics to paint on.
	 */
	public final void paint(int x_, int y_, int leftBorder, int rightBorder, Graphics g) {
		if (showLabel && labelOnLeft) {
			g.setFont(labelFont);
			g.setColor(labelColor);
			g.drawString(valueText, x_, y_, Graphics.TOP | Graphics.LEFT);
			x_ += labelWidth;
		}

		if (indefinite) {
			if (fillImage != null) {
				// The whole image slides by offset. animate moves it across and restarts it off
				// the left edge.
				g.drawImage(fillImage, x_ + offset, y_ + imageY, Graphics.TOP | Graphics.LEFT);
			} else {
				if (buffer != null) {
					g.drawImage(buffer, x_, y_ + imageY, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			if (fillImage != null) {
				if (value != 0) {
					int width_ = fillImage.getWidth();

					// Only the fraction value / maxValue of the image is shown. For example, value
					// 25 of 100 on an 80-pixel image shows 20 pixels.
					int posCur = (value * width_) / maxValue;

					/* Save context */
					int tmpLeft = g.getClipX();
					int tmpTop = g.getClipY();
					int tmpWidth = g.getClipWidth();
					int tmpHeight = g.getClipHeight();

					// clipRect only narrows the current clip, so the old clip is saved and
					// restored to leave g unchanged for later drawing.
					g.clipRect(x_, tmpTop, posCur, tmpHeight);
					g.drawImage(fillImage, x_, y_ + imageY, Graphics.TOP | Graphics.LEFT);

					/* Restore context */
					g.setClip(tmpLeft, tmpTop, tmpWidth, tmpHeight);
				}
			} else {
				// buffer must have been built by layout before the first paint.
				g.drawImage(buffer, x_, y_, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (showLabel && !labelOnLeft) {
			g.setFont(labelFont);
			g.setColor(labelColor);
			g.drawString(valueText, rightBorder, y_, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Computes size of the gauge and prepares its image.
	 * @param widthOfRelativeItem Width used when no other width rule applies
	 * @param width_              Width of item
	 */
	public final void layout(int widthOfRelativeItem, int width_) {
		labelWidth = 0;
		int heightLabel = 0;

		if (indefinite) {
			// Indefinite gauges never show a label.
			showLabel = false;
		}

		if (showLabel) {
			if (labelFont == null) {
				labelFont = Font.getDefaultFont();
			}

			heightLabel = labelFont.getHeight();
			// maxValue is the widest text the label can show, because values are clamped to
			// 0..maxValue.
			labelWidth = labelFont.stringWidth(maxValue + "") + horizontalPadding;
		}

		/* Determine height. */
		if (preferredHeight > 0) {
			this.contentHeight = preferredHeight;

			if (fillImage != null) {
				int ih = fillImage.getHeight();

				// Bit 0x20 alone aligns the image to the bottom of the preferred height.
				if ((layoutFlags & 0x30) == 0x20) {
					imageY = preferredHeight - ih;
				} else if ((layoutFlags & 0x30) == 0x30) {
					imageY = (preferredHeight - ih) / 2;
				}
			}
		} else if (fillImage != null) {
			this.contentHeight = fillImage.getHeight();
		} else {
			this.contentHeight = 10;
		}

		// The row is always at least as tall as the label.
		if (this.contentHeight < heightLabel) {
			this.contentHeight = heightLabel;
		}

		/* Determine width. */
		if (fillImage != null && !indefinite && preferredWidth == 0) {
			this.contentWidth = fillImage.getWidth() + labelWidth;
		} else if (preferredWidth > 0) {
			this.contentWidth = preferredWidth + labelWidth;
		} else if (expanded) {
			this.contentWidth = width_;
		} else if ((layoutFlags & 0x400) == 0x400) {
			// With flag 0x400 the gauge takes a third of the given width, but never less than 10
			// pixels.
			this.contentWidth = Math.max(width_ / 3, 10);
		} else {
			this.contentWidth = widthOfRelativeItem;
		}

		if (indefinite) {
			if (fillImage != null) {
				// With an image, the stopped-ending states count how many image widths fit, for
				// example width 120 and image 30 give 4. Other states use the pixel width as the
				// slide limit.
				if (value != DRAW_STOPPED && value != DRAW_PROGRESS) {
					maxValue = this.contentWidth / fillImage.getWidth();
				} else {
					maxValue = this.contentWidth;
				}
			} else {
				maxValue = 20;
			}

			int width2 = this.contentWidth - labelWidth;
			int height2 = this.contentHeight;

			if (width2 > 0 && height2 > 0) {
				buffer = Image.createImage(width2, height2);
			} else {
				// Image.createImage needs positive dimensions, so a gauge with no room fails here.
				throw new IllegalArgumentException();
			}

			buildIndefiniteImage();
		} else {
			if (fillImage == null) {
				buildFillImage();
			}
		}
	}

	/* Item methods */
	/**
	 * Get item's type in string form.
	 * @return Type of item.
	 */
	public final String getTypeName() {
		return "gauge";
	}

	/**
	 * Apply style. Takes the label font and color from the style.
	 * @param style Style to apply.
	 */
	public final void applyStyle(Style style) {
		super.applyStyle(style);

		if (maxValue != -1) {
			// A style without a font keeps the current label font, and layout falls back to the
			// default font.
			if (style.font != null) {
				labelFont = style.font;
			}
			
			labelColor = style.getColor();
		}
	}

	/* User input methods */
	/**
	 * Informs item that key has been pressed. An interactive gauge changes its value and reports the change.
	 * @param keyCode Code of key.
	 * @param gameAction Game action of key
	 * @return <tt>true</tt> if the key was processed, else <tt>false</tt>.
	 */
	public final boolean handleKeyAction(int keyCode, int gameAction) {
		if (!interactive) {
			return false;
		}
		
		/* RIGHT increases, LEFT decreases the value */
		if (gameAction == Canvas.RIGHT) {
			if (value < maxValue) {
				setValue(++value);
				notifyStateChanged();
			}

			return true;
		} else if (gameAction == Canvas.LEFT) {
			if (value > 0) {
				setValue(--value);
				notifyStateChanged();
			}

			return true;
		}

		return false;
	}

	/**
	 * Animates item; moves the progress pattern in indefinite progress state.
	 * @return This method returns <tt>true</tt> if item requires repaint to update animation parts, else it returns <tt>false</tt>.
	 */
	public final boolean animate() {
		boolean repl = super.animate();

		// With a layout set, the gauge does not run its own progress animation.
		if (layout != null) {
			return repl;
		}

		/* Make progress movement */
		if (indefinite && value == DRAW_PROGRESS && shown) {
			offset++;

			if (fillImage == null) {
				// Without an image, wrapping after one stripe period gives a seamless loop.
				if (offset > gap + segment) {
					offset = 0;
				}

				buildIndefiniteImage();
			} else {
				if (offset > maxValue) {
					// The image restarts fully hidden to the left and slides in again.
					offset = -fillImage.getWidth();
				}
			}

			return true;
		}

		return repl;
	}

	/**
	 * Called after item is hidden; stops progress animation.
	 */
	public final void hideNotify() {
		super.hideNotify();

		if (indefinite && value == DRAW_PROGRESS) {
			RepaintThread.unregister(this);
		}

		// Cleared so that setValue does not register again while the gauge is hidden.
		animating = false;
	}

	/**
	 * Called after item is shown; starts progress animation.
	 */
	public final void showNotify() {
		super.showNotify();

		/* Make progress movement */
		if (indefinite && value == DRAW_PROGRESS) {
			RepaintThread.register(this);
		}

		animating = true;
	}
}
