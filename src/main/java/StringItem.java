import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Java ME implementation of the MIDP 2.0 javax.microedition.lcdui.StringItem.  */

public class StringItem extends Item {

  /*********************
      INSTANCE OBJECTS
  *********************/

  /**
   * Text to display. 
   */
  public String text;

  /**
   * Text broken into lines by layout. 
   */
  public String lines[];

  /**
   * Color. 
   */
  public int color;

  /**
   * Font. 
   */
  public Font font;

  /*********************
      INIT METHODS
  *********************/

  /**
   * See MIDP2.0 docs for details.
   * @param label The Item label.
   * @param text  The text of the item.
   */

  public StringItem(String label, String text) {
    // Defaults to layout 0 and no style.
    this(label, text, 0);
  } // end StringItem

  /**
   * This toolkit allows custom styles for anything and everything.
   *
   * @param label The Item label.
   * @param text  The text of the item.
   * @param style The text-specific style.
   */

  public StringItem(String label, String text, Style style) {
    this(label, text, 0, style);
  } // end StringItem

  /**
   * See MIDP2.0 docs.
   *
   * @param label The Item label.
   * @param text  The text of the item.
   * @param appearanceMode The appearance mode, stored in focusable.
   */

  public StringItem(String label, String text, int appearanceMode) {
    this(label, text, appearanceMode, null);
  } // end StringItem

  /**
   * See MIDP 2.0 docs.  Also takes a Style.
   *
   * @param label String label of the item.
   * @param text  Text of the item.
   * @param appearanceMode Appearance mode, stored in focusable.
   * @param style Text-specific style.
   */

  public StringItem(String label, String text,
      int appearanceMode, Style style) {

    super(label, 0, appearanceMode, style);
    this.text = text;

  } // end StringItem

  /** 
   * Set the text of the StringItem. 
   * See MIDP 2.0.
   * 
   * @param s The Text string of the StringItem.
   */

  public final void setText(String s) {
    updateText(s, null);
  } // end setText


  /** 
   * Set the text and, optionally, a style.
   *
   * @param s The Text string of the StringItem.
   * @param style Text-specific style.
   */
  public final void updateText(String s, Style style) {

    if (style != null)
      applyStyle(style);

    text = s;

    // Null text clears the wrapped lines. New text keeps the old lines until the next layout.
    if (s == null) {
      lines = null;
    } // end if

    invalidateLayout();

  } // end updateText

  /** 
   * See MIDP 2.0. 
   * @param f New font for the text.
   */

  public final void setFont(Font f) {
    font = f;
    // Marks the layout stale so the next layout rewraps with the new font.
    laidOut = false;
  } // end setFont

  /**
   * Paint the StringItem.
   *
   * @param x         The x offset of the first line.
   * @param y         The y offset of the StringItem.
   * @param beginDraw The left edge of the drawing area.
   * @param endDraw   The right edge of the drawing area.
   * @param g         The Graphics context to paint to.
   */

  public void paint(int x, int y, int beginDraw,
      int endDraw, Graphics g) {

    // Number of lines is determined by the previous layout.

    if (text != null) {

      // Needs a layout since the text last became non-null, which sets font and lines.
      g.setFont(font);
      g.setColor(color);

      int lineHeight = font.getHeight() + verticalPadding;
      int drawWidth = 0;

      // Centre x is the midpoint: beginDraw 10 and endDraw 110 give 60.
      if (centered)
        drawWidth = beginDraw + (endDraw - beginDraw)/2;

      for (int i = 0; i < lines.length; i++) {

        String line = lines[i];
        int xa; int anchor;

        // Right alignment takes precedence over centring.
        if (rightAligned) { // right
          xa = endDraw;
          anchor = Graphics.RIGHT | Graphics.TOP;
        } else if (centered) { // center
          xa = drawWidth;
          anchor = Graphics.HCENTER | Graphics.TOP;
        } else {
          xa = x;
          anchor = Graphics.LEFT | Graphics.TOP;
        } // end else

        // Draw the line.
        g.drawString(line, xa, y, anchor);

        // Lines after the first start at the left edge.
        x = beginDraw;
        y += lineHeight;

      } // end for

    } // end if

  } // end paint

  /**
   * Wraps the text to the given size and records the content size.
   */

  public void layout(int width, int height) {

    // The default font is picked only when there is text to measure.
    if (text != null && font == null) {
      font = Font.getDefaultFont();
    } // end if

    if (text == null) {
      contentHeight = 0;
      contentWidth = 0;
      return;
    } // end if

    String wrapLines[] = StringUtils.wrapText(text, font,
        width, height);

    int fontHeight = font.getHeight();
    // Spacing goes between lines, not after the last: 3 lines, height 12, spacing 2 give 3 * 14 -
    // 2 = 40.
    contentHeight = (wrapLines.length * (fontHeight + verticalPadding)) - verticalPadding;

    int newMax = 0;
    for (int i = 0; i < wrapLines.length; i++) {
      String line = wrapLines[i];
      int widthi = font.stringWidth(line);
      if (widthi > newMax) {
        newMax = widthi;
      } // end if
    } // end for
    // Content width is the widest wrapped line.
    contentWidth = newMax;

    lines = wrapLines;

  } // end layout

  public void applyStyle(Style style) {
    super.applyStyle(style);
    // A style replaces both colour and font; a null style font is replaced by the default at the
    // next layout with text.
    color = style.getColor();
    font = style.font;
  } // end applyStyle



  /**
   * Return the tag name of a StringItem, based on its appearance mode. <BR>
   * It can be one of the following tags: <BR>
   *	<UL>
   *		<Li>button - button
   *		<Li>a - hyperlink
   *		<Li>p - plain text
   *	</UL>
   * @return tag name
   */
  public String getTagName()  {	    
      // Mode 2 maps to button and 1 to a; any other value maps to p.
      if (focusable == 2) return "button";
      else if (focusable == 1) return "a";
      else return "p";
  }
    
} // end StringItem class
