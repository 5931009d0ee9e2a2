/*
 * A list entry that, for exclusive or multiple choice types, draws a radio or check mark to the
 * left of the image-item content. layout creates or reuses the static mark images and reserves the
 * mark's width as an indent. It lays out the content in the space that is left and then places the
 * mark vertically, and paint uses the offsets layout stored to draw the mark and shift the
 * content. applyStyle sets markColor, which only affects a mark image that has not been created
 * yet, and setSelected swaps which mark is current.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckableItem extends ImageItem {

    /**
     * Mark images are static and built once, so the markColor of the item that first builds one
     * decides its color for all items.
     */
    private static Image radioOn;

    private static Image radioOff;

    private static Image checkOn;

    private static Image checkOff;

    /**
     * Chooses which mark layout and setSelected make current.
     */
    public boolean selected;

    private Image selectedMark;

    private Image unselectedMark;

    private Image currentMark;

    private boolean noUnselectedMark;

    private boolean isCheckbox;

    private int type;

    /**
     * True only for EXCLUSIVE and MULTIPLE, and otherwise layout and paint behave exactly like the
     * plain image item.
     */
    public boolean checkable;

    /**
     * Widest mark width plus horizontal padding, set by layout; paint moves the content right by
     * this amount.
     */
    private int markWidth;

    /**
     * How much taller the mark is than the content, or 0; paint moves the content down by this
     * amount.
     */
    private int extraHeight;

    /**
     * Vertical position of the mark inside the item, 0 whenever the mark is taller than the
     * content.
     */
    private int imageOffsetY;

    /**
     * Stays 0 until applyStyle finds a color in slot 8.
     */
    private int markColor;


    public CheckableItem(String str, Image image, int type, Style attributes) {
        super(str, image, attributes);
        // MULTIPLE gives a checkbox mark and EXCLUSIVE a radio mark; any other type draws no mark.
        this.checkable = type == Choice.EXCLUSIVE || type == Choice.MULTIPLE;
        this.type = type;
        this.isCheckbox = type == Choice.MULTIPLE;
        this.focusable = 3;
    }

    /**
     * Maps the choice type to a fixed title, and any type that is not EXCLUSIVE, MULTIPLE or
     * IMPLICIT becomes "popup".
     */
    public final String createTitle() {
        if (this.type == Choice.EXCLUSIVE) {
            return "radiobox";
        }
        if (this.type == Choice.MULTIPLE) {
            return "checkbox";
        }
        if (this.type == Choice.IMPLICIT) {
            return "listitem";
        }
        return "popup";
    }

    public final void layout(int width, int height) {
        if (!this.checkable) {
            super.layout(width, height);
            return;
        }
        // Marks are fetched on the first layout and reused by later layouts.
        if (this.selectedMark == null) {
            this.selectedMark = createSelectedMark();
        }
        if (this.unselectedMark == null && !this.noUnselectedMark) {
            this.unselectedMark = createUnselectedMark();
        }
        // The indent uses the wider of the two marks, so one indent fits whichever mark is
        // current.
        int markImgWidth = this.selectedMark.getWidth();
        if (!this.noUnselectedMark && this.unselectedMark.getWidth() > markImgWidth) {
            markImgWidth = this.unselectedMark.getWidth();
        }
        // Example: a 12 px checkbox mark with horizontalPadding 2 gives a 14 px indent.
        int indentPx = markImgWidth + this.horizontalPadding;
        this.markWidth = indentPx;
        int markImgHeight = this.selectedMark.getHeight();
        if (!this.noUnselectedMark && this.unselectedMark.getHeight() > markImgHeight) {
            markImgHeight = this.unselectedMark.getHeight();
        }
        // Content is laid out in the size reduced by the indent, and the indent is then added back
        // to contentWidth.
        super.layout(width - indentPx, height - indentPx);
        this.contentWidth += indentPx;
        // Example: a 12 px mark beside 8 px content sets extraHeight to 4 and contentHeight to 12.
        // With 20 px content instead, flag 0x10 puts the mark at offset 0, flag 0x20 at 8, and
        // otherwise it is centred at (20 - 12) / 2 = 4.
        if (this.contentHeight < markImgHeight) {
            this.extraHeight = markImgHeight - this.contentHeight;
            this.contentHeight = markImgHeight;
            this.imageOffsetY = 0;
        } else {
            if ((this.layoutFlags & 0x10) == 16) {
                this.imageOffsetY = 0;
            } else if ((this.layoutFlags & 0x20) == 32) {
                this.imageOffsetY = this.contentHeight - markImgHeight;
            } else {
                this.imageOffsetY = (this.contentHeight - markImgHeight) / 2;
            }
            this.extraHeight = 0;
        }
        // currentMark is null when the item is unselected and has no unselected mark.
        if (this.selected) {
            this.currentMark = this.selectedMark;
        } else {
            this.currentMark = this.unselectedMark;
        }
    }

    /**
     * The checkbox mark is a 12x12 double-bordered square crossed by both diagonals. The radio
     * mark is an 11x11 markColor square holding a white disc with a filled centre dot, and each
     * image is built once and kept in its static field.
     */
    private Image createSelectedMark() {
        if (this.isCheckbox) {
            if (checkOn == null) {
                checkOn = Image.createImage(12, 12);
                Graphics gfx = checkOn.getGraphics();
                gfx.setColor(this.markColor);
                gfx.drawRect(0, 0, 11, 11);
                gfx.drawRect(1, 1, 9, 9);
                gfx.drawLine(0, 0, 11, 11);
                gfx.drawLine(11, 0, 0, 11);
            }
            return checkOn;
        }
        if (radioOn == null) {
            radioOn = Image.createImage(11, 11);
            Graphics gfx = radioOn.getGraphics();
            gfx.setColor(this.markColor);
            gfx.fillRect(0, 0, 12, 12);
            gfx.setColor(0xffffff);
            gfx.fillArc(1, 1, 9, 9, 0, 360);
            gfx.setColor(this.markColor);
            gfx.fillArc(3, 3, 5, 5, 0, 360);
        }
        return radioOn;
    }

    /**
     * Same shapes as the selected marks, without the diagonals or the centre dot.
     */
    private Image createUnselectedMark() {
        if (this.isCheckbox) {
            if (checkOff == null) {
                checkOff = Image.createImage(12, 12);
                Graphics gfx = checkOff.getGraphics();
                gfx.setColor(this.markColor);
                gfx.drawRect(0, 0, 11, 11);
                gfx.drawRect(1, 1, 9, 9);
            }
            return checkOff;
        }
        if (radioOff == null) {
            radioOff = Image.createImage(11, 11);
            Graphics gfx = radioOff.getGraphics();
            gfx.setColor(this.markColor);
            gfx.fillRect(0, 0, 12, 12);
            gfx.setColor(0xffffff);
            gfx.fillArc(1, 1, 9, 9, 0, 360);
        }
        return radioOff;
    }

    /**
     * When checkable, the mark is drawn at the left edge, lowered by imageOffsetY, and the content
     * is painted from x + markWidth and y + extraHeight.
     */
    public final void paint(int x, int y, int width, int height, Graphics g) {
        int paintX = x;
        int paintWidth = width;
        int paintY = y;
        if (this.checkable) {
            if (this.currentMark != null) {
                g.drawImage(this.currentMark, x, y + this.imageOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            paintX += this.markWidth;
            paintWidth += this.markWidth;
            paintY += this.extraHeight;
        }
        super.paint(paintX, paintY, paintWidth, height, g);
    }

    /**
     * Mark color comes from color slot 8 of this style, falling back to the owner's style. If
     * neither has it, markColor stays as it was.
     */
    public final void applyStyle(Style s) {
        super.applyStyle(s);
        if (this.checkable) {
            Style ownerStyle = null;
            if (this.parent != null) {
                ownerStyle = this.parent.style;
            }
            ColorValue cv = s.getColorRef(8);
            if (cv == null && ownerStyle != null) {
                cv = ownerStyle.getColorRef(8);
            }
            if (cv != null) {
                this.markColor = cv.getColor();
            }
        }
    }

    /**
     * Marks exist only after the first layout, so before that currentMark becomes null and paint
     * draws no mark until layout sets it again.
     */
    public final void setSelected(boolean state) {
        this.selected = state;
        if (this.selected) {
            this.currentMark = this.selectedMark;
        } else {
            this.currentMark = this.unselectedMark;
        }
    }

    public final void toggleSelected() {
        setSelected(!this.selected);
    }

    /**
     * Copies only the canvas reference from the other item.
     */
    public final void copyFrom(Item other) {
        this.canvas = other.canvas;
    }
}
