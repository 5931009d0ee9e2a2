/**
 * A form that binds NumberedItems to keypad keys so that a key press runs that item's command
 * directly. append, addItem and insert all register the item first: its key string loses a leading
 * "-" and is parsed as slot 0 to 9, with "*" going to slot 10 and "#" to slot 11. delete clears
 * the slot holding the removed item, and deleteAll empties every slot after removing the items.
 * keyPressed maps key codes to the same slot numbers and, when the slot holds an item, calls that
 * item's handler with its default command. A key with no slot, or with an empty slot, goes to the
 * form's normal key handling. Any exception during this is swallowed, so that press has no further
 * effect. Example: an item keyed "-3" sits in slot 3, and pressing 3 fires its command.
 */
public final class KeypadMenu extends Form {
    // Items bound to the keys 0-9, '*' (10) and '#' (11)
    public NumberedItem[] slots = new NumberedItem[12];

    public KeypadMenu(String title, Style style) {
        super(title, null, style);
        clearSlots();
    }

    private void clearSlots() {
        for (int i = 0; i < 12; i++) {
            this.slots[i] = null;
        }
    }

    /**
     * A leading "-" is dropped, so "-3" binds key 3. Non-numeric keys other than "*" and "#", and
     * numbers past the keypad such as "12", are not bound. A later item with the same key replaces
     * the earlier one.
     */
    private void registerSlot(Item item) {
        if (item instanceof NumberedItem) {
            NumberedItem selectionItem = (NumberedItem) item;
            String tag = selectionItem.key;
            if (tag != null) {
                if (tag.startsWith("-")) {
                    tag = tag.substring(1);
                }
                int index = -1;
                try {
                    index = Integer.parseInt(tag);
                } catch (NumberFormatException e) {
                    if ("*".equals(tag)) {
                        index = 10;
                    } else if ("#".equals(tag)) {
                        index = 11;
                    }
                }
                if (index >= 0 && index < 12) {
                    this.slots[index] = selectionItem;
                }
            }
        }
    }

    private void unregisterSlot(Item item) {
        if (item instanceof NumberedItem) {
            for (int i = 0; i < 12; i++) {
                if (this.slots[i] == item) {
                    this.slots[i] = null;
                    return;
                }
            }
        }
    }

    public final int append(Item item) {
        return addItem(item, null);
    }

    public final int addItem(Item item, Style style) {
        registerSlot(item);
        return super.addItem(item, style);
    }

    public final void insert(int i, Item item) {
        registerSlot(item);
        super.insert(i, item);
    }

    public final void delete(int i) {
        unregisterSlot(getItem(i));
        super.delete(i);
    }

    public final void deleteAll() {
        super.deleteAll();
        clearSlots();
    }

    public final void keyPressed(int key) {
        int slot = -1;
        if (key == KEY_NUM0) {
            slot = 0;
        } else if (key == KEY_NUM1) {
            slot = 1;
        } else if (key == KEY_NUM2) {
            slot = 2;
        } else if (key == KEY_NUM3) {
            slot = 3;
        } else if (key == KEY_NUM4) {
            slot = 4;
        } else if (key == KEY_NUM5) {
            slot = 5;
        } else if (key == KEY_NUM6) {
            slot = 6;
        } else if (key == KEY_NUM7) {
            slot = 7;
        } else if (key == KEY_NUM8) {
            slot = 8;
        } else if (key == KEY_NUM9) {
            slot = 9;
        } else if (key == KEY_STAR) {
            slot = 10;
        } else if (key == KEY_POUND) {
            slot = 11;
        }
        try {
            NumberedItem item = null;
            if (slot != -1) {
                item = this.slots[slot];
            }
            if (item != null) {
                item.getHandler().handleCommand(item.getCommand(), item);
            } else {
                super.keyPressed(key);
            }
        } catch (Exception e) {
        }
    }
}
