public final class TextStyle	{

    public TextStyle(int i, int j, int k) {
        fontFace = i;
        fontStyle = j;
        colour = k;
    }

    /**
     * Copy constructor, so derived styles never change entries on the stack.
     */
    public TextStyle(TextStyle textstyle)	{
        fontFace = textstyle.fontFace;
        fontStyle = textstyle.fontStyle;
        colour = textstyle.colour;
    }

    public int fontFace;
    public int fontStyle;
    public int colour;


}
