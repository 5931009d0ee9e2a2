/**
 * Mutable holder of colour index, font style and alignment; the copy constructor lets a derived
 * style change fields without altering its source.
 */
public final class TextStyle	{

    public TextStyle(int colourIndex, int fontStyle, int alignment) {
        this.colourIndex = colourIndex;
        this.fontStyle = fontStyle;
        this.alignment = alignment;
    }

    public TextStyle(TextStyle textstyle)	{
        colourIndex = textstyle.colourIndex;
        fontStyle = textstyle.fontStyle;
        alignment = textstyle.alignment;
    }

    public int colourIndex;
    public int fontStyle;
    public int alignment;


}
