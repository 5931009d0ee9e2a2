/**
 * Pairs an item type number with a ChoiceList payload. Every constructor sets itemType, and all
 * except the type-only one fill data, which that one leaves null. Constructors that start with
 * text build ChoiceList from text, content type, colour index, font style and alignment. Those
 * that start with contentType pass text, scale, extension, alt text and flag, and in both forms
 * target and code can be added. A ready ChoiceList can also be passed in directly.
 */
public class ItemHolder {
    public int itemType = 0;
    public ChoiceList data;

    public ItemHolder(int type) {
        this.itemType = type;
    }

    public ItemHolder(int type, String text, int contentType, int colourIndex, int fontStyle, int alignment) {
        this.itemType = type;
        this.data = new ChoiceList(text, contentType, colourIndex, fontStyle, alignment);
    }

    public ItemHolder(int type, String text, int contentType, int colourIndex, int fontStyle, int alignment, String target, String code) {
        this.itemType = type;
        this.data = new ChoiceList(text, contentType, colourIndex, fontStyle, alignment, target, code);
    }

    /**
     * Only contentType is passed on; the text is null and the rest are zero.
     */
    public ItemHolder(int type, int contentType) {
        this.itemType = type;
        this.data = new ChoiceList(null, contentType, 0, 0, 0);
    }

    public ItemHolder(int type, int contentType, String text, String scale, String extension, String altText, String flag) {
        this.itemType = type;
        this.data = new ChoiceList(contentType, text, scale, extension, altText, flag);
    }

    public ItemHolder(int type, int contentType, String text, String scale, String extension, String altText, String flag, String target, String code) {
        this.itemType = type;
        this.data = new ChoiceList(contentType, text, scale, extension, altText, flag, target, code);
    }

    public ItemHolder(int type, ChoiceList data) {
        this.itemType = type;
        this.data = data;
    }

    // True for item types 2 to 6
    public final boolean isExtendedType() {
        return this.itemType == 2 || this.itemType == 3 || this.itemType == 4 || this.itemType == 5 || this.itemType == 6;
    }
}
