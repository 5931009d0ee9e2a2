/**
 * Pairs an item type code with its ChoiceList payload. The type-only constructor leaves data null.
 */
public class ItemHolder {
    public int itemType = 0;
    public ChoiceList data;

    public ItemHolder(int type) {
        this.itemType = type;
    }

    public ItemHolder(int type, String state, int color, int size, int x, int y) {
        this.itemType = type;
        this.data = new ChoiceList(state, color, size, x, y);
    }

    public ItemHolder(int type, String idBox, int color, int size, int x, int y, String state, String char_str) {
        this.itemType = type;
        this.data = new ChoiceList(idBox, color, size, x, y, state, char_str);
    }

    /**
     * Only image_id is passed on; the first field is null and the rest are zero.
     */
    public ItemHolder(int type, int image_id) {
        this.itemType = type;
        this.data = new ChoiceList(null, image_id, 0, 0, 0);
    }

    public ItemHolder(int type, int idx, String label, String power, String state, String char_str, String image_id) {
        this.itemType = type;
        this.data = new ChoiceList(idx, label, power, state, char_str, image_id);
    }

    public ItemHolder(int type, int level, String char_str, String no, String label, String image_id, String state, String power, String idBox) {
        this.itemType = type;
        this.data = new ChoiceList(level, char_str, no, label, image_id, state, power, idBox);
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
