/*
 * A placeholder item that loads a character or smiley icon, from record-store caches or over the
 * network, and then swaps itself for a sprite on its screen. configure records size, link and
 * tooltip, and unless the icon is marked cached it queues a LoadSmileyTask built with this item.
 * setImageData takes image bytes and caches them when the name is new, while loadFromCache reads
 * an image by id from the cache. Both build a TitledSprite and hand over the default command.
 * While activate's state 2 holds, both replace this placeholder with the sprite on the question or
 * chat screen. All cache and index work runs under the shared image-index monitor.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class IconLoadTask extends WorldObject {

    /**
     * Set by each load that gets as far as building a sprite, and null if sprite creation returned
     * nothing.
     */
    public TitledSprite loadedSprite;

    // The loaded sprite is only inserted into a screen while this is 2
    private int loadState;


    public IconLoadTask(MojoWorld gameInstance, String label, Image templateImage, Style attributes) {
        super(gameInstance, label, templateImage, attributes);
        // Starting at 1 means a load that finishes before activate only stores loadedSprite and
        // leaves every screen alone.
        loadState = 1;
    }

    /**
     * cacheType 1 or 2 picks the character or smiley record stores, and 3 skips caching and
     * loading. With cached true no network task is queued.
     */
    public final void configure(String folder, String name, String altText, boolean inline, int width, int height, boolean cached, int cacheType, int itemType, String linkUrl, String tooltipText) {
        this.folder = folder;
        this.name = name;
        this.inline = inline;
        this.width = width;
        this.height = height;
        this.itemType = itemType;
        this.imageUrl = linkUrl;
        this.altText = tooltipText;
        if (linkUrl != null) {
            this.focusable = 1;
        }
        // Cache type 3 returns before the field is assigned or any load is queued.
        if (cacheType == 3) {
            return;
        }
        this.cacheType = cacheType;
        if (!cached) {
            LoadSmileyTask smileyLoader = new LoadSmileyTask(this.world, this);
            // The image host and port overrides are set through static calls on LoadSmileyTask,
            // and only once the network is ready.
            if (MojoWorld.networkReady) {
                LoadSmileyTask.setHostOverride(this.world.getAppProperty("MojoWorld-image-host"));
                LoadSmileyTask.setPortOverride(this.world.getAppProperty("MojoWorld-image-port"));
            }
            // The loader is queued on the world, not run here.
            this.world.queueTask(smileyLoader);
        }
    }

    /**
     * State 2 lets a later load put its sprite on a screen. deactivate's 3 blocks that again, as
     * the starting 1 does.
     */
    public final void activate() {
        this.loadState = 2;
    }

    public final void deactivate() {
        this.loadState = 3;
    }

    /**
     * Null or empty bytes are ignored. A failure in storing, indexing, decoding or building the
     * sprite returns silently and leaves loadedSprite as it was.
     */
    public final void setImageData(byte[] imageBytes) {
        if (imageBytes == null || imageBytes.length == 0) {
            return;
        }
        synchronized (MojoWorld.mImageIndexesMonitor) {
            try {
                String iconName = this.name;
                NamedCount namedCount = null;
                Image image = null;
                TitledSprite sprite = null;
                ImageIndex index;
                String indexStoreName;
                String imageStoreName;
                // Cache types other than 1 and 2 return here without storing or building anything.
                switch (this.cacheType) {
                    case 1:
                        indexStoreName = "mjcii";
                        imageStoreName = "mjcis";
                        index = this.world.charIndex;
                        break;
                    case 2:
                        indexStoreName = "mjsii";
                        imageStoreName = "mjsis";
                        index = this.world.smileyIndex;
                        break;
                    default:
                        return;
                }
                if (index == null) {
                    return;
                }
                // A name already in the index skips saving, so a repeated load adds no second
                // record, but the bytes are still decoded.
                boolean missing = !index.contains(iconName);
                int saveResult = 0;
                if (missing) {
                    try {
                        saveResult = RecordStores.saveRecord(imageStoreName, this.name, this.width, this.height, imageBytes);
                    } catch (Exception e) {
                        return;
                    }
                    // A result of -1 returns before any index entry is made; any other result
                    // becomes the image id stored in the index.
                    if (saveResult == -1) {
                        return;
                    }
                    try {
                        namedCount = new NamedCount(iconName, saveResult);
                        index.addEntry(namedCount);
                        // The whole index is written back after each new entry.
                        RecordStoreHelper.saveRecord(indexStoreName, index);
                    } catch (Exception e) {
                        return;
                    }
                }
                try {
                    image = Image.createImage(imageBytes, 0, imageBytes.length);
                } catch (Exception e) {
                    return;
                }
                try {
                    Sprite createdSprite = SpriteFactory.createSprite(image, this.width, this.height);
                    if (createdSprite != null) {
                        // inline picks the LOCKED kinds and a link URL the LINKED ones, which
                        // gives four sprite kinds. Each sprite gets the name, link and tooltip as
                        // its title.
                        if (this.inline) {
                            if (this.imageUrl != null) {
                                sprite = new TitledSprite(this.world, this.name, createdSprite, AppContext.LOCKED_LINKED);
                            } else {
                                sprite = new TitledSprite(this.world, this.name, createdSprite, AppContext.LOCKED_PLAIN);
                            }
                            sprite.setTitle(this.name, this.imageUrl, this.altText);
                        } else {
                            if (this.imageUrl != null) {
                                sprite = new TitledSprite(this.world, this.name, createdSprite, AppContext.OPEN_LINKED);
                            } else {
                                sprite = new TitledSprite(this.world, this.name, createdSprite, AppContext.OPEN_PLAIN);
                            }
                            sprite.setTitle(this.name, this.imageUrl, this.altText);
                        }
                    }
                } catch (Exception e) {
                    return;
                }
                try {
                    // Assigned even when sprite is null, which clears a sprite from an earlier
                    // load.
                    this.loadedSprite = sprite;
                    handOverCommand(sprite);
                    if (sprite != null && this.loadState == 2) {
                        MvcController controller = null;
                        // Item types 4, 5 and 6 belong on the question screen; every other type
                        // goes to the chat screen.
                        if (this.itemType == 4 || this.itemType == 5 || this.itemType == 6) {
                            controller = this.world.questionScreen;
                        } else {
                            controller = this.world.chatScreen;
                        }
                        int itemIndex = controller.removeItem(this);
                        if (itemIndex > -1) {
                            controller.getScreenModel().insert(itemIndex, sprite);
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Looks up the icon's id in the index for its cache type and loads the image from the matching
     * store. It then builds and places the sprite the same way setImageData does. An id of -1, a
     * null index or image, or any exception returns with nothing changed.
     */
    public final void loadFromCache() {
        synchronized (MojoWorld.mImageIndexesMonitor) {
            try {
                String iconName = this.name;
                ImageIndex index;
                String recordStoreName;
                switch (this.cacheType) {
                    case 1:
                        recordStoreName = "mjcis";
                        index = this.world.charIndex;
                        break;
                    case 2:
                        recordStoreName = "mjsis";
                        index = this.world.smileyIndex;
                        break;
                    default:
                        return;
                }
                if (index == null) {
                    return;
                }
                int imageId = 0;
                try {
                    imageId = index.getImageId(iconName);
                } catch (Exception e) {
                    return;
                }
                if (imageId == -1) {
                    return;
                }
                Image image = null;
                try {
                    image = RecordStores.loadImage(recordStoreName, imageId, iconName);
                } catch (Exception e) {
                    return;
                }
                if (image == null) {
                    return;
                }
                TitledSprite sprite = null;
                try {
                    Sprite createdSprite = SpriteFactory.createSprite(image, this.width, this.height);
                    if (createdSprite != null) {
                        if (this.inline) {
                            if (this.imageUrl != null) {
                                sprite = new TitledSprite(this.world, this.name, createdSprite, AppContext.LOCKED_LINKED);
                            } else {
                                sprite = new TitledSprite(this.world, this.name, createdSprite, AppContext.LOCKED_PLAIN);
                            }
                            sprite.setTitle(this.name, this.imageUrl, this.altText);
                        } else {
                            if (this.imageUrl != null) {
                                sprite = new TitledSprite(this.world, this.name, createdSprite, AppContext.OPEN_LINKED);
                            } else {
                                sprite = new TitledSprite(this.world, this.name, createdSprite, AppContext.OPEN_PLAIN);
                            }
                            sprite.setTitle(this.name, this.imageUrl, this.altText);
                        }
                    }
                } catch (Exception e) {
                    return;
                }
                try {
                    this.loadedSprite = sprite;
                    handOverCommand(sprite);
                    if (sprite != null && this.loadState == 2) {
                        MvcController controller = null;
                        if (this.itemType == 4 || this.itemType == 5 || this.itemType == 6) {
                            controller = this.world.questionScreen;
                        } else {
                            controller = this.world.chatScreen;
                        }
                        int itemIndex = controller.removeItem(this);
                        if (itemIndex > -1) {
                            controller.getScreenModel().insert(itemIndex, sprite);
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }
    }

    public final String createTitle() {
        return "icon";
    }

    /**
     * The loaded sprite takes over the placeholder's Select command and its screen.
     */
    private void handOverCommand(TitledSprite sprite) {
        // Nothing is handed over without a default command, and the listener is passed only
        // together with it.
        if (sprite != null && this.itemDefaultCommand != null) {
            sprite.setDefaultCommand(this.itemDefaultCommand);
            sprite.setCommandListener(this.commandHandler);
        }
    }
}
