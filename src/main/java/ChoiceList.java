/**
 * The data of one parsed DMML element. contentType: 1 text, 2 image, 3 link text, 4 break, 5 nbsp,
 * 6 radio group, 7 checkbox group, 8 linked image. Text elements carry a style, image elements
 * their path parts, linked ones a target and code, groups their ServerEntry items.
 */
public class ChoiceList {
    public int contentType;
    public String text;
    public TextStyle style;

    public String scale;
    public String extension;
    public String altText;
    public String flag;

    public String target;
    public String code;

    public ItemList items;

    /**
     * A radio (6) or checkbox (7) group; its entries are added with add().
     */
    public ChoiceList(int contentType) {
        this.contentType = contentType;
        this.items = new ItemList();
    }

    /**
     * Text, break or nbsp. The style holds the colour index, font style and alignment.
     */
    public ChoiceList(String text, int contentType, int colourIndex, int fontStyle, int alignment) {
        this.text = text;
        this.contentType = contentType;
        this.style = new TextStyle(colourIndex, fontStyle, alignment);
    }

    public ChoiceList(String text, int contentType, int colourIndex, int fontStyle, int alignment, String target, String code) {
        this(text, contentType, colourIndex, fontStyle, alignment);
        this.target = target;
        this.code = code;
    }

    /**
     * An image; text is its path.
     */
    public ChoiceList(int contentType, String text, String scale, String extension, String altText, String flag) {
        this.contentType = contentType;
        this.text = text;
        this.scale = scale;
        this.extension = extension;
        this.altText = altText;
        this.flag = flag;
    }

    public ChoiceList(int contentType, String text, String scale, String extension, String altText, String flag, String target, String code) {
        this(contentType, text, scale, extension, altText, flag);
        this.target = target;
        this.code = code;
    }

    public final void add(ServerEntry entry) {
        items.add(entry);
    }
}
