import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an optional image beside, above, below or centred over the StringItem text. With no image
 * it lays out and paints as a plain StringItem.
 */
public class ImageItem extends StringItem
{
    public Image image;

    /** 4 = left of the text, 8 = right of the text, 16 = centred above,
     *  32 = centred at the bottom, 3 = centred */
    public int alignment = 4;
    /**
     * Set by layout, with padding added on the side shared with the text. Paint reads these, so
     * layout must run first.
     */
    private int imageWidth, imageHeight;
    /**
     * Only side alignments set these. topOffset moves the text down when the image is taller.
     * bottomOffset moves the image down when the text is taller.
     */
    private int topOffset;
    private int bottomOffset;

    public ImageItem(String text, Image img)
    {
        this(null, text, img, null);
    }

    public ImageItem(String text, Image img, Style style)
    {
        this(null, text, img, style);
    }

    public ImageItem(String label, String text, Image img, Style style)
    {
        super(label, text, 1, style);
        if (img != null)
        {
            setImage(img);
        }
    }

    public String getTagName()
    {
        return "icon";
    }

    /**
     * Do layout on this image object.
     *
     */
    public void layout(int w, int h)
    {
        if (image == null)
        {
            super.layout(w, h);
            return;
        }
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();

        // image placed beside the text (left or right)
        if (alignment == 4 ||
                alignment == 8)
        {
            imageWidth += horizontalPadding;
            int textWidth = w - imageWidth;
            super.layout(textWidth, h - imageWidth);

            // Image 40 high, text 20, centre anchor: topOffset = (40 - 20) / 2 = 10, and the item
            // becomes 40 high.
            if (imageHeight > contentHeight) // image is bigger than the text
            {
                bottomOffset = 0;
                // Bits 0x30 of layoutFlags pick the vertical anchor. Both bits or neither means
                // centre, 0x20 means bottom, anything else means top.
                int anchor = layoutFlags & 0x30;
                if (anchor == 0x30 || anchor == 0) // centre
                    topOffset = (imageHeight - contentHeight) / 2;
                else if (anchor == 0x20) // bottom
                    topOffset = imageHeight - contentHeight;
                else          // top
                    topOffset = 0;
                contentHeight = imageHeight;
            }
            else if (contentHeight > imageHeight) // text is bigger than the image
            {
                topOffset = 0;
                int anchor = layoutFlags & 0x30;
                if (anchor == 0x30 || anchor == 0) // centre
                    bottomOffset = (contentHeight - imageHeight) / 2;
                else if (anchor == 0x20) // bottom
                    bottomOffset = contentHeight - imageHeight;
                else          // top
                    bottomOffset = 0;
            }
            else // both are exactly the same!
            {
                bottomOffset = 0;
                topOffset = 0;
            }
            // The text keeps all the width left over, so contentWidth ends equal to w and the
            // image sits at the right edge.
            if (expanded && alignment == 8)
                contentWidth = textWidth;
            contentWidth += imageWidth;
            return;

        }

        // For above, below and centred images the padding goes into the height, and the text gets
        // the full width.
        imageHeight += verticalPadding;

        super.layout(w, h);

        // make room for the image in the item's height
        contentHeight += imageHeight;
        // The item is at least as wide as the image.
        if (imageWidth > contentWidth)
            contentWidth = imageWidth;
    }

    /**
     * Paint this ImageItem.
     *
     * @param g the graphics object.
     * @param gx the x coordinate to draw the area.
     * @param gy the y coordinate to draw the area.
     * @param gw the left edge of the area to draw.
     * @param gh the right edge of the area to draw.
     */

    public void paint (int gx, int gy, int gw, int gh, Graphics g)
    {
        if (image != null)
        {
            if (alignment == 4)
            {
                g.drawImage(image, gx, gy + bottomOffset, Graphics.TOP | Graphics.LEFT);
                gx += imageWidth;
                gw += imageWidth;
                gy += topOffset;
            }
            else if (alignment == 8)
            {
                g.drawImage(image, gx + contentWidth, gy + bottomOffset, Graphics.TOP | Graphics.RIGHT);
                gh -= imageWidth;
                gy += topOffset;
            }
            else if (alignment == 32)
            {
                int imx = gw + (gh - gw)/2;
                // With a BOTTOM anchor at gy + contentHeight, the image's lower edge meets the
                // item's lower edge.
                int imy = gy + contentHeight;
                g.drawImage(image, imx, imy, Graphics.HCENTER | Graphics.BOTTOM);
            }
            else if (alignment == 16)
            {
                // centred image above the text
                int imx = gw + (gh - gw)/2;
                g.drawImage(image, imx, gy, Graphics.TOP | Graphics.HCENTER);
                gy += imageHeight;
            }
            else
            {
                int imx = gw + (gh - gw)/2;
                // The image is centred on the item's content height, and the text is painted from
                // the unchanged origin.
                int imy = gy + contentHeight/2;
                g.drawImage(image, imx, imy, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        super.paint(gx, gy, gw, gh, g);
    }

    public void applyStyle(Style style)
    {
        super.applyStyle(style);
        // style entry 7 holds the icon alignment
        Integer value = style.getInteger(7);
        // A style without entry 7 keeps the current alignment. Values outside 0 to 4 are ignored
        // too.
        if (value == null)
            return;
        switch (value.intValue())
        {
        case 0:
            alignment = 4;
            break;
        case 1:
            alignment = 8;
            break;
        case 2:
            alignment = 16;
            break;
        case 3:
            alignment = 32;
            break;
        case 4:
            alignment = 3;
            break;
        }
    }

    public final void setImage(Image img)
    {
        setImageStyled(img, null);
    }
    public final void setImageStyled(Image img, Style style)
    {
        // The style is applied before the image is replaced.
        if (style != null)
            applyStyle(style);
        image = img;
        // If layout is not yet valid, nothing more is done here, and the new image is measured on
        // the next layout call.
        if (laidOut)
        {
            laidOut = false;
            repaint();
        }
    }
}
