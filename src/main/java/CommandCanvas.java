/*
 * Draws a complete screen by hand: a title item, an optional header, a scrollable main panel
 * clipped to the body area, an options menu that grows up from a soft-key bar, and scroll arrows.
 * Layout is deferred: the constructor only records the size and title, and the first showNotify
 * runs initLayout. initLayout reads theme colors and fonts, sizes the soft-key bar, fixes menuY
 * and contentBottom, then calls layoutContent to derive the content rectangle that paintContent
 * uses. Added commands are split by type and priority between the right soft key, the left soft
 * key and a priority-sorted menu whose items stay index-aligned with commandList. Key presses
 * reach the main panel first, then soft-key and menu handling, and fired commands pass through an
 * inner proxy that lets the focused item's handler claim them before the registered listener. The
 * shared repaint thread, the current canvas and the current screen are kept in AppContext and
 * ScreenManager.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws its own title, header, content panel, soft-key bar and options
 * menu. Commands are split between the left and right soft keys and the menu. paint, keyPressed,
 * keyRepeated, keyReleased and hasPendingUpdates all hold the same lock.
 */
public abstract class CommandCanvas extends Canvas implements Paintable {

    /**
     * Null when there is no title; setTitleWithSettings replaces it with a new StringItem on every
     * call, and getTitle reads the text back only while it is a StringItem.
     */
    public Item titleBar;

    /**
     * In paint, moves the top of the background down by titleHeight and shortens it by the same
     * amount.
     */
    private boolean titleFlag;
    /**
     * Painted directly below the title; paint writes its y back on every frame and starts the
     * content clip headerHeight pixels below it.
     */
    private Item headerBar;

    /**
     * titleHeight and headerHeight, plus gap, are reserved above the content by layoutContent, so
     * a change to either takes effect there only after layoutContent runs again.
     */
    public int headerHeight;
    public int titleHeight;
    /**
     * Taken from the settings' background; hasPendingUpdates asks it for isDirty, and paint falls
     * back to a plain white fill when it is null.
     */
    public Painter background;
    public Drawable overlay;
    public Style settings;
    /**
     * Monitor shared by painting, key handling and update polling, so no key event changes menu or
     * panel state halfway through a frame.
     */
    private final Object lock = new Object();

    /**
     * Bottom edge of the area above the soft-key bar: initLayout sets it to menuY minus the
     * preserved gap, setFullScreenMode switches it between canvasHeight and menuY, and paint clips
     * content and the snapshot fill against it.
     */
    public int contentBottom;
    /**
     * Top of the soft-key bar, canvasHeight minus menuHeight once initLayout has run; the
     * constructor starts it equal to canvasHeight.
     */
    public int menuY;

    /**
     * Fixed at construction; sizeChanged updates only the height.
     */
    public final int canvasWidth;
    public int canvasHeight;
    public String title;

    /**
     * Created once in the constructor and never replaced, so setCommandListener only swaps its
     * delegate.
     */
    private CommandListenerProxy commandListener;
    public ItemContainer mainPanel;

    /**
     * Alignment and auto-size flags decoded from settings.layoutFlags by applySettings; paint and
     * paintContent use them to place the body and the panel.
     */
    private boolean centered;
    private boolean rightAligned;
    private boolean vCentered;
    private boolean bottomAligned;
    private boolean autoWidth;
    private boolean autoHeight;
    /**
     * False until initLayout runs; showNotify runs initLayout whenever it is false,
     * hasPendingUpdates and sizeChanged do nothing while it is false, and setTitleWithSettings
     * clears it to force a full relayout on the next show.
     */
    private boolean laidOut;

    // ---- Soft keys ----
    public int menuHeight;
    /**
     * When set, paint stretches the background from the body top to contentBottom instead of using
     * the body height.
     */
    private boolean bottomAnchored;
    private Command okCommand; // OK type, highest priority
    private Command leftCommand; // current left softkey
    private String leftLabel;
    private Command rightCommand; // current right softkey
    private String rightLabel;
    private ItemContainer menuPanel; // options menu, or null
    /**
     * Holds the menu commands in the same order as menuPanel's items, so an index found in one is
     * used to remove from the other; the right soft-key command is kept out of it.
     */
    private ItemList commandList;
    /**
     * True while the options menu is open: presses, repeats and releases go to menuPanel, the soft
     * keys read Select and Cancel, and hasPendingUpdates animates the menu instead of the main
     * panel.
     */
    private boolean inMenu;
    private Font labelFont;
    private int textColor = 0x000000;
    private int barColor = 0xffffff;

    /**
     * Item registered by attachItem; getCurrentItem returns it only when the canvas has no main
     * panel.
     */
    public Item activeItem;
    /**
     * Recomputed on each paint, by paintContent for the main panel or by the menu branch, then
     * read at the end of paint to draw the triangles; arrowX, arrowY and arrowSize come from
     * initLayout.
     */
    private boolean showArrows;
    private boolean arrowsUp;
    private boolean arrowsDown;
    private int arrowColor;
    private int arrowX;
    private int arrowY;
    private int arrowSize;
    private boolean titleVisible = true;
    private StringItem extraBar;
    private boolean extraBarVisible;

    // ---- Layout ----
    public int gap;
    /**
     * Content rectangle produced by layoutContent from the padding and the title, header and gap
     * reserves; paintContent places the main panel inside it, and gap also separates the menu's
     * top from the header.
     */
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;

    /**
     * Set only by applySettings; left and right both take paddingHorizontal and stay zero until
     * settings are applied.
     */
    private int padLeft;
    private int padRight;
    private int padTop;
    private int padBottom;

    // ---- Background snapshot ----
    private boolean snapshotBackground;
    /**
     * Offscreen copy of the previously shown Paintable, created in showNotify when missing, drawn
     * first in paint under snapshotPainter's fill, and released in hideNotify.
     */
    private Image snapshot;
    private Painter snapshotPainter;

    // ---- Key handling ----
    public KeyHandler keyHandler;
    /**
     * Set by consumeKey only when a keyHandler is present and cleared at the end of every
     * keyPressed, so it never outlasts one press.
     */
    private boolean keyConsumed;
    /**
     * Commands that attachItem added on behalf of the attached item, kept so detachItem can remove
     * exactly those and not commands the screen added itself.
     */
    private ItemList itemCommands;

    /**
     * Only records size, panel and title; colors, fonts, padding and bar positions wait for the
     * first showNotify. Full-screen mode is requested before getHeight and getWidth are read.
     * Passing hasPanel false leaves mainPanel null, which skips paintContent and makes panel key
     * dispatch return false.
     */
    public CommandCanvas(String title, Style settings, boolean hasPanel) {
        super();
        super.setFullScreenMode(true);

        // Screen dimensions
        canvasHeight = getHeight();
        // contentBottom and menuY both start at canvasHeight, a zero gap that initLayout later
        // preserves.
        contentBottom = canvasHeight;
        menuY = contentBottom;
        canvasWidth = getWidth();

        if (hasPanel) {
            mainPanel = new ItemContainer(true);
            mainPanel.canvas = this;
            mainPanel.scrollable = true;
        }

        this.settings = settings;
        commandListener = new CommandListenerProxy();
        // Padding is still zero here, so the title is measured against the full canvas width.
        setTitle(title);
    }

    /**
     * Runs before first display and again from sizeChanged. Order matters: settings are applied
     * before the bar font is chosen, the font fixes menuHeight, menuHeight fixes menuY and
     * contentBottom, and only then can layoutContent derive the content rectangle. A shared
     * repaint thread is created if none exists and started last, after this canvas has its
     * geometry.
     */
    private void initLayout() {
        boolean needStart = false;
        if (AppContext.repaintThread == null) {
            AppContext.repaintThread = new RepaintThread();
            needStart = true;
        }

        if (settings != null) {
            applySettings(settings);
        }

        // Without settings, the AppContext defaults are applied and the title string comes from
        // createTitle; with settings, they were applied just above and the title string is taken
        // from settings.label. Only the title field changes here, not titleBar.
        if (settings == null) {
            title = createTitle();
            settings = AppContext.getDefaultSettings(this);
            applySettings(settings);
        } else {
            title = settings.label;
        }

        Style style = AppContext.themeStyle;

        if (style != null) {
            // Bar color
            Integer barSetting = null;
            // The bar color under key 16 is looked up in this canvas's settings first and then in
            // the theme; if neither has it, barColor keeps its initial white.
            if (settings != null) {
                barSetting = settings.getInteger(16);
            }
            if (barSetting == null) {
                barSetting = style.getInteger(16);
            }
            if (barSetting != null) {
                barColor = barSetting.intValue();
            }

            // Text color
            textColor = style.getColor();

            // Label font
            if (style.font != null) {
                labelFont = style.font;
            } else {
                labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            }
        } else {
            labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        // Bar height
        int textHeight = labelFont.getHeight();
        // Text height plus two pixels sets both the soft-key bar height and the arrow size.
        int paddedHeight = textHeight + 2;

        // Arrow triangle geometry
        int triSize = paddedHeight;
        // With a 16-pixel font, paddedHeight is 18, triCenter 9 and arrowH 19; on a 240-wide
        // canvas arrowX is 120 - 9 = 111 and arrowY is canvasHeight - 18, centering the arrows
        // horizontally inside the soft-key bar.
        int triCenter = triSize >> 1;
        arrowSize = triSize;
        arrowX = (canvasWidth / 2) - (triSize / 2);
        int arrowH = (triCenter << 1) + 1;
        int arrowGap = 0;
        if (paddedHeight > arrowH) {
            arrowGap = paddedHeight - arrowH;
        }
        arrowY = canvasHeight - paddedHeight + (arrowGap >> 1);

        menuHeight = paddedHeight;
        updateSoftKeys();

        // Keep the current gap between the content and the soft key bar
        int currentGap = menuY - contentBottom;
        // Keeps the distance between content and bar: with the constructor's zero gap on a
        // 320-high canvas and menuHeight 18, menuY and contentBottom both become 302.
        menuY = canvasHeight - menuHeight;
        contentBottom = menuY - currentGap;

        if (mainPanel != null) {
            mainPanel.canvas = this;
        }

        layoutContent(0, 0, canvasWidth, contentBottom);

        if (needStart) {
            AppContext.repaintThread.start();
        }
        laidOut = true;
    }

    /**
     * Treats height as the bottom edge of the usable area and stores a height, not a y, in
     * contentHeight. Example: width 240, height 302, padding 2 on top and 4 on each side, title
     * 20, header 0, gap 2: contentX 4, contentWidth 232, contentY 2 + 22 = 24, and contentHeight
     * 302 - 2 - 22 = 278, which also becomes the main panel's view height.
     */
    public final void layoutContent(int left, int top, int width, int height) {
        int contentW = width - (padLeft + padRight);
        int contentStart = left + padLeft;
        int topY = top + padTop;
        int bottomY = height - padTop;
        int topReserve = titleHeight + headerHeight + gap;

        topY += topReserve;
        bottomY -= topReserve;

        contentX = contentStart;
        contentY = topY;
        contentWidth = contentW;
        contentHeight = bottomY;

        if (mainPanel != null) {
            mainPanel.setViewHeight(bottomY);
        }
    }

    /**
     * Every path ends by registering this canvas in AppContext and ScreenManager, because any
     * exception from layout, snapshot or notification is swallowed before those two lines.
     */
    public void showNotify() {
        try {
            if (!laidOut) {
                initLayout();
            }

            // Snapshot the current canvas for background transparency
            if (snapshotBackground) {
                // If the display already reports this canvas, the canvas kept in AppContext as
                // current is painted into the snapshot instead; a non-Paintable source, or this
                // canvas itself, captures nothing.
                Displayable current = AppContext.display.getCurrent();
                if (current == this) {
                    current = AppContext.currentCanvas;
                }
                if (current != this && current instanceof Paintable) {
                    if (snapshot == null) {
                        snapshot = Image.createImage(canvasWidth, canvasHeight);
                    }
                    Graphics g = snapshot.getGraphics();
                    ((Paintable) current).paint(g);
                    snapshotPainter = new FillRectangle(0xAA000000);
                }
            }

            // Notify all items
            Item[] items = noItems();
            for (int i = 0; i < items.length; i++) {
                items[i].canvas = this;
                items[i].showNotify();
            }
            if (mainPanel != null) {
                mainPanel.showNotify();
            }

            // Full-screen mode is requested again on every show, since the overridden
            // setFullScreenMode only hides the drawn title and soft-key bar.
            super.setFullScreenMode(true);

            // Relayout if needed
            int maxWidth = canvasWidth - (padLeft + padRight);
            // Only the panel currently visible, menu or main, is relaid out, and only if it is not
            // laid out; both width arguments are the padded canvas width.
            if (inMenu) {
                if (!menuPanel.laidOut) {
                    menuPanel.relayout(maxWidth, maxWidth);
                }
            } else if (mainPanel != null && !mainPanel.laidOut) {
                mainPanel.relayout(maxWidth, maxWidth);
            }
            if (titleBar != null && !titleBar.laidOut) {
                titleBar.relayout(maxWidth, maxWidth);
            }

            // The content rectangle is recomputed on every show, which also picks up contentBottom
            // changes made by setFullScreenMode.
            layoutContent(0, 0, canvasWidth, contentBottom);
        } catch (Exception ex) {
            // swallow
        }

        AppContext.currentCanvas = this;
        ScreenManager.setCurrent(this);
    }

    /**
     * Drops the snapshot so the next show captures a fresh one, and clears ScreenManager's current
     * screen only when it belongs to this canvas.
     */
    public void hideNotify() {
        snapshot = null;
        snapshotPainter = null;

        Item[] items = noItems();
        for (int i = 0; i < items.length; i++) {
            items[i].hideNotify();
        }
        if (mainPanel != null) {
            mainPanel.hideNotify();
        }
        if (ScreenManager.current.canvas == this) {
            ScreenManager.setCurrent(null);
        }
    }

    /**
     * Copies background, border, padding and layout flags from settings and pushes the style into
     * the main panel. snapshotBackground changes only when the settings carry key 0x74; otherwise
     * the earlier value stays.
     */
    public final void applySettings(Style settings) {
        this.settings = settings;
        background = settings.background;
        overlay = settings.border;
        padTop = settings.paddingTop;
        padBottom = settings.paddingBottom;
        padLeft = settings.paddingHorizontal;
        padRight = settings.paddingHorizontal;

        if (mainPanel != null) {
            mainPanel.applyStyleReset(settings, true);
        }

        // Alignment flags are read from settings.layoutFlags as a bit mask. Both 0x20 and 0x10 set
        // means vertical centering, 0x20 alone means bottom alignment. The same pattern applies
        // with 0x2 and 0x1 horizontally. 0x400 and 0x1000 enable auto width and auto height.
        vCentered = (settings.layoutFlags & 0x30) == 0x30;
        // Example: layoutFlags 0x1033 give vCentered, centered and autoHeight, but neither
        // bottomAligned nor rightAligned, because those are set only when their pair is
        // incomplete.
        bottomAligned = !vCentered && (settings.layoutFlags & 0x20) == 0x20;
        centered = (settings.layoutFlags & 0x3) == 0x3;
        rightAligned = !centered && (settings.layoutFlags & 0x2) == 0x2;
        autoWidth = (settings.layoutFlags & 0x400) == 0x400;
        autoHeight = (settings.layoutFlags & 0x1000) == 0x1000;

        // Recalculate title height with new font/style
        if (titleBar != null && titleBar.laidOut) {
            // A title already laid out is marked not laid out and remeasured against the new
            // padded width.
            titleBar.laidOut = false;
            int maxWidth = canvasWidth - (padLeft + padRight);
            titleHeight = titleBar.measureHeight(maxWidth, maxWidth);
        }

        Boolean bgSnapshot = settings.getBoolean(0x74);
        if (bgSnapshot != null) {
            snapshotBackground = bgSnapshot.booleanValue();
        }
    }

    /**
     * Returns false before layout and on any exception. The checks use |= rather than ||, so every
     * animate call runs on each poll and each animation keeps advancing even after an earlier one
     * has reported a change. Only the visible panel, menu or main, is animated.
     */
    public boolean hasPendingUpdates() {
        if (!laidOut) {
            return false;
        }

        synchronized (lock) {
            try {
                boolean pending = false;

                if (background != null) {
                    pending |= background.isDirty();
                }

                if (inMenu) {
                    pending |= menuPanel.animate();
                } else if (mainPanel != null) {
                    pending |= mainPanel.animate();
                }

                if (titleBar != null) {
                    pending |= titleBar.animate();
                }

                if (ScreenManager.current != null && ScreenManager.isVisible()) {
                    pending |= ScreenManager.current.animate();
                }

                return pending;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Draws back to front under the lock: snapshot, background, title, header, clipped main panel,
     * extra bar, border overlay, ScreenManager overlay, menu, soft-key bar and arrows, so later
     * layers cover earlier ones.
     */
    public void paint(Graphics g) {
        synchronized (lock) {
            // Draw snapshot background (if any)
            if (snapshotBackground && snapshot != null) {
                // The snapshot fill reaches only down to contentBottom, leaving the soft-key bar
                // area uncovered.
                g.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
                snapshotPainter.paint(0, 0, canvasWidth, contentBottom, g);
            }

            // Compute body area
            int containerX = 0;
            int innerWidth = canvasWidth - padLeft - padRight;
            int startX = padLeft;
            int endX = startX + innerWidth;
            int bodyBottom;
            int bodyTop;

            // Determine width and X positions
            if (autoWidth) {
                // Example with a 240-wide canvas, 4-pixel side padding and a panel measuring 100:
                // centered gives startX 70 and endX 170, rightAligned gives startX 136 with endX
                // kept at 236, and the default gives startX 4 and endX 104. A title wider than the
                // panel is remeasured at the panel width.
                int measuredWidth = contentWidth;

                if (mainPanel != null) {
                    measuredWidth = mainPanel.measureWidth(innerWidth, innerWidth);
                    if (titleBar != null && titleBar.width > measuredWidth) {
                        titleHeight = titleBar.measureHeight(measuredWidth, measuredWidth);
                    }
                }

                innerWidth = measuredWidth;
                if (rightAligned) {
                    startX = endX - innerWidth;
                } else if (centered) {
                    startX = (canvasWidth - innerWidth) / 2;
                    endX = canvasWidth - startX;
                } else {
                    endX = startX + innerWidth;
                }
            }

            // Determine height and Y positions
            bodyBottom = canvasHeight - padTop - padBottom;
            // bodyBottom serves as the body height. With autoHeight it becomes panel height plus
            // title height; with contentBottom 302, padding 2, panel 80 and title 20, bodyBottom
            // is 100, bottomAligned gives bodyTop 302 - 103 = 199 and vCentered gives (302 - 104)
            // / 2 = 99.
            bodyTop = padTop;
            if (autoHeight) {
                int measuredHeight = contentHeight;
                if (mainPanel != null) {
                    measuredHeight = mainPanel.measureHeight(innerWidth, innerWidth);
                }
                bodyBottom = measuredHeight + titleHeight;
                if (bottomAligned) {
                    bodyTop = contentBottom - (padBottom + bodyBottom + 1);
                } else if (vCentered) {
                    bodyTop = (contentBottom - (padBottom + padTop + bodyBottom)) / 2;
                }
            }

            // Paint background
            int bgTop = bodyTop;
            // Both branches size the same area; without a background painter it is filled plain
            // white.
            if (background != null) {
                // bottomAnchored stretches the background height to contentBottom, and titleFlag
                // starts it below the title.
                int bgHeight = bodyBottom;
                if (bottomAnchored) {
                    bgHeight = contentBottom - padTop - padBottom + 1;
                }
                if (titleFlag) {
                    bgHeight -= titleHeight;
                    bgTop += titleHeight;
                }
                background.paint(startX, bgTop, innerWidth, bgHeight, g);
            } else {
                int bgHeight = bodyBottom;
                if (bottomAnchored) {
                    bgHeight = contentBottom - padTop - padBottom + 1;
                }
                if (titleFlag) {
                    bgHeight -= titleHeight;
                    bgTop += titleHeight;
                }
                g.setColor(0xffffff);
                g.fillRect(startX, bgTop, innerWidth, bgHeight);
            }

            // Reset so the title and header are placed from the body top even when titleFlag moved
            // the background down.
            bgTop = bodyTop;

            // Title bar
            if (titleBar != null && titleVisible) {
                // titleVisible, cleared by setFullScreenMode(true), hides both this title and the
                // soft-key bar.
                titleBar.paint(startX, bodyTop, startX, endX, g);
                bgTop += titleHeight;
            }

            // Header bar
            int clipY;
            // clipY is where the content clip starts; it also places the extra bar and, minus gap,
            // the upper limit of the menu.
            if (headerBar != null) {
                headerBar.paint(startX, bgTop, startX, endX, g);
                headerBar.y = bgTop;
                clipY = bgTop + headerHeight;
            } else {
                clipY = bgTop;
            }

            // Set clip to body area
            g.setClip(startX, clipY, innerWidth, contentBottom - clipY);
            // The panel's own monitor is held while it paints, in addition to the canvas lock.
            if (mainPanel != null) {
                synchronized (mainPanel) {
                    paintContent(g);
                }
            }

            // Reset clip to full canvas
            g.setClip(0, 0, canvasWidth, canvasHeight);

            // Extra bar
            if (extraBarVisible) {
                extraBar.paint(padLeft, clipY, padLeft, endX, g);
            }

            // Overlay
            if (overlay != null) {
                overlay.paint(startX, bodyTop - 1, innerWidth, bodyBottom, g);
            }

            // Screen manager overlay
            ScreenManager.paintOverlay(g, canvasWidth);

            // MENU PANEL
            if (inMenu) {
                // The menu grows upward from the soft-key bar.
                int menuTopY = clipY - gap;
                // Example with menuY 302, clipY 22 and gap 2, so menuTopY is 20: a 60-pixel menu
                // starts at 302 - 61 = 241 with no arrows. A 300-pixel menu would start at 1,
                // above menuTopY, so it is drawn from 20 in a 282-pixel view, and the arrows show
                // whether more lies above or below.
                int menuPanelHeight = menuPanel.measureHeight(canvasWidth, canvasWidth);
                int menuPanelY = menuY - (menuPanelHeight + 1);
                int firstItemY;

                if (menuPanelY < menuTopY) {
                    firstItemY = menuTopY;
                    showArrows = true;
                    arrowsUp = menuPanel.displayedScroll != 0;
                    arrowsDown = menuPanel.selectedIndex != menuPanel.size() - 1
                            && menuPanel.displayedScroll + menuPanelHeight > menuY - menuTopY;
                } else {
                    firstItemY = menuPanelY;
                    showArrows = false;
                }

                // The view height and clip are set every frame, so the menu scrolls within the
                // space between the header and the soft-key bar.
                menuPanel.setViewHeight(menuY - menuTopY);
                g.setClip(0, menuTopY, canvasWidth, menuY - menuTopY);
                if (menuPanel.background != null) {
                    menuPanel.background.paint(0, firstItemY, canvasWidth, menuY - firstItemY, g);
                }
                menuPanel.paint(containerX, firstItemY, containerX, containerX + canvasWidth, g);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            }

            // Bottom menu bar
            if (titleVisible || inMenu) {
                // Only a barColor of 0xFFFFFFFF, which is -1 as an int, skips the bar fill; the
                // initial 0xffffff still paints a white bar.
                if (barColor != 0xFFFFFFFF) {
                    g.setColor(barColor);
                    g.fillRect(0, menuY, canvasWidth, menuHeight);
                }
                // Labels sit 2 pixels below menuY, the left one 2 pixels from the left edge and
                // the right one flush with the right edge; a null label draws nothing.
                g.setColor(textColor);
                g.setFont(labelFont);
                if (leftLabel != null) {
                    g.drawString(leftLabel, 2, menuY + 2, Graphics.TOP | Graphics.LEFT);
                }
                if (rightLabel != null) {
                    g.drawString(rightLabel, canvasWidth, menuY + 2, Graphics.TOP | Graphics.RIGHT);
                }
            }

            // Scroll arrows
            if (!showArrows) {
                // Returning here still releases the lock, since it leaves the synchronized block.
                return;
            }

            g.setColor(arrowColor);
            int ax = arrowX;
            int ay = arrowY;
            int aSize = arrowSize;
            int aHalf = aSize / 2;

            // Up arrow
            if (arrowsUp) {
                // The two triangles share arrowX and arrowY: with arrowSize 18, aHalf is 9, the up
                // triangle spans ay to ay + 8 and the down triangle ay + 10 to ay + 18, leaving a
                // two-pixel gap between them.
                g.fillTriangle(ax, ay + aHalf - 1, ax + aSize, ay + aHalf - 1, ax + aHalf, ay);
            }
            // Down arrow
            if (arrowsDown) {
                g.fillTriangle(ax, ay + aHalf + 1, ax + aSize, ay + aHalf + 1, ax + aHalf, ay + aSize);
            }
        }
    }

    /**
     * Requires mainPanel to be non-null.
     */
    public final void paintContent(Graphics g) {
        // Places the main panel inside the content rectangle and decides the panel's scroll
        // arrows. Vertical alignment applies only when the panel fits its view; horizontal
        // alignment always applies.
        int containerY = contentY;
        int containerX = contentX;
        int availableH = contentHeight;
        int availableW = contentWidth;

        int measuredH = mainPanel.measureHeight(availableW, availableW);
        showArrows = false;

        if (measuredH > mainPanel.viewHeight) {
            // Content overflow - show scroll arrows
            showArrows = true;
            // Up shows when scrolled away from the top. Down shows when the selection is not the
            // last item, or the selected item is taller than the view, and the scroll position
            // plus content height still exceeds the view.
            arrowsUp = mainPanel.displayedScroll != 0;
            arrowsDown = (mainPanel.selectedIndex != mainPanel.size() - 1
                    || (mainPanel.selected != null
                    && mainPanel.selected.height > mainPanel.viewHeight))
                    && mainPanel.getScrollPosition() + measuredH > mainPanel.viewHeight;
        } else if (vCentered) {
            // With autoHeight the body was already placed in paint, so the panel starts at the
            // clip top set there. Otherwise it is shifted inside the fixed rectangle: 200 of 278
            // pixels moves it down 39 when centered and 78 when bottom-aligned.
            if (autoHeight) {
                containerY = g.getClipY();
            } else {
                containerY += (availableH - measuredH) / 2;
            }
        } else if (bottomAligned) {
            if (autoHeight) {
                containerY = g.getClipY();
            } else {
                containerY += availableH - measuredH;
            }
        }

        int preferredW = mainPanel.width;

        // Example with availableW 232 and panel width 100: centered moves x right by 66 and
        // rightAligned by 132, and in both cases the width passed to paint shrinks to the panel's
        // own 100.
        if (centered) {
            containerX += (availableW - preferredW) / 2;
            availableW -= availableW - preferredW;
        } else if (rightAligned) {
            int offset = availableW - preferredW;
            containerX += offset;
            availableW = availableW - offset;
        }

        // The aligned position is stored on the panel before it paints.
        mainPanel.x = containerX;
        mainPanel.y = containerY;
        mainPanel.paint(containerX, containerY, containerX, containerX + availableW, g);
    }

    // ----- Title -----

    public String getTitle() {
        // Returns null when there is no title or when titleBar was replaced with something other
        // than a StringItem.
        if (titleBar == null) {
            return null;
        }
        if (!(titleBar instanceof StringItem)) {
            return null;
        }
        StringItem si = (StringItem) titleBar;
        return si.text;
    }

    public void setTitle(String text) {
        setTitleWithSettings(text, null);
    }

    /**
     * Each call builds a fresh title item in the title style, optionally restyled, and measures it
     * against the current padded width; null removes the title and its reserved height. Once
     * shown, the content is re-laid out and laidOut is cleared, so the next showNotify reruns
     * initLayout.
     */
    public final void setTitleWithSettings(String text, Style settings) {
        if (text != null) {
            titleBar = new StringItem(null, text, AppContext.titleStyle);
            titleBar.canvas = this;
            if (settings != null) {
                titleBar.applyStyle(settings);
            }
            int maxWidth = canvasWidth - (padLeft + padRight);
            titleHeight = titleBar.measureHeight(maxWidth, maxWidth);
        } else {
            titleBar = null;
            titleHeight = 0;
        }

        if (laidOut && super.isShown()) {
            layoutContent(0, 0, canvasWidth, contentBottom);
            laidOut = false;
            repaint();
        }
    }

    /**
     * The main panel gets the key first unless the menu is open. Unconsumed keys then pass through
     * the left soft key (-6), the right soft key (-7) and menu navigation, and finally FIRE
     * triggers the OK command. keyConsumed is reset in finally on every exit, including the early
     * returns, and any exception is printed rather than thrown.
     */
    public void keyPressed(int keyCode) {
        synchronized (lock) {
            int gameAction = -1;
            try {
                try {
                    // getGameAction may throw for a code it does not accept; gameAction then stays
                    // -1.
                    gameAction = getGameAction(keyCode);
                } catch (Exception ex) {
                }

                boolean consumed = false;
                boolean wasInMenu = inMenu;

                if (!wasInMenu) {
                    consumed = dispatchKey(keyCode, gameAction);
                }

                // Handle system soft keys
                if (!consumed) {
                    boolean isSoftKey = false;

                    // A direct leftCommand fires at once; otherwise a non-empty menu opens. With
                    // the menu already open, the key is turned into FIRE and forwarded to the menu
                    // below.
                    if (keyCode == -6) {
                        // Left soft key
                        isSoftKey = true;
                        if (leftCommand != null) {
                            fireCommand(leftCommand);
                            return;
                        }
                        if (!inMenu && menuPanel != null && menuPanel.size() != 0) {
                            // Enter menu mode
                            setMenuMode(true);
                            repaint();
                            return;
                        }
                        gameAction = Canvas.FIRE;
                    } else if (keyCode == -7) {
                        // Right soft key
                        isSoftKey = true;
                        // Outside the menu the right command fires; inside the menu the key falls
                        // through to the close logic.
                        if (!inMenu && rightCommand != null) {
                            fireCommand(rightCommand);
                            return;
                        }
                    }

                    // Handle menu navigation
                    if (inMenu) {
                        if (keyCode == -7) {
                            // Close the menu unless a left action is consumed without moving the selection
                            int savedIndex = menuPanel.selectedIndex;
                            // The menu is first offered a LEFT action. It stays open only if that
                            // action is consumed and the selection index did not move; otherwise
                            // Cancel closes it.
                            if (menuPanel.handleKeyAction(0, Canvas.LEFT)
                                    && savedIndex == menuPanel.selectedIndex) {
                                // Action consumed, stay in menu
                            } else {
                                setMenuMode(false);
                            }
                        } else {
                            // Forward all keys to menu panel
                            menuPanel.handleKeyAction(keyCode, gameAction);
                        }
                        repaint();
                        return;
                    }

                    // Consumed soft key with no handler
                    if (isSoftKey) {
                        // A soft key with nothing to do ends here, so it never reaches the FIRE
                        // check below.
                        return;
                    }
                }

                // Default: SELECT key for OK command
                if (!consumed && gameAction == Canvas.FIRE && keyCode != KEY_NUM5 && okCommand != null) {
                    // Keypad 5, which may map to FIRE, is excluded so that it does not trigger the
                    // OK command; a key the panel consumed never does either.
                    fireCommand(okCommand);
                }

                // Repaint if key was consumed
                if (consumed) {
                    consumeKey();
                    repaint();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                keyConsumed = false;
            }
        }
    }

    /**
     * The game action is looked up before taking the lock and falls back to 0 if the lookup
     * throws. Repeats repaint only when the menu or main panel reports them consumed; keyReleased
     * follows the same pattern through the release routines.
     */
    public void keyRepeated(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
        }

        synchronized (lock) {
            // Route repeats to menu panel if in menu mode
            if (inMenu && menuPanel != null) {
                // Repeats go to the menu panel's handleKeyRepeat, the same routine dispatchKeyRepeat
                // uses for the main panel.
                if (menuPanel.handleKeyRepeat(keyCode, gameAction)) {
                    repaint();
                }
            } else {
                boolean consumed = dispatchKeyRepeat(keyCode, gameAction);
                if (consumed) {
                    repaint();
                }
            }
        }
    }

    public void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
        }

        synchronized (lock) {
            // Route releases to menu panel if in menu mode
            if (inMenu && menuPanel != null) {
                // Releases go to handleKeyRelease, matching dispatchKeyRelease.
                if (menuPanel.handleKeyRelease(keyCode, gameAction)) {
                    repaint();
                }
            } else {
                boolean consumed = dispatchKeyRelease(keyCode, gameAction);
                if (consumed) {
                    repaint();
                }
            }
        }
    }

    /**
     * Creates a default title string. Template method for subclasses.
     */
    public abstract String createTitle();

    /**
     * Returns an empty Item array. Used for notification when no items exist.
     */
    public static Item[] noItems() {
        return new Item[0];
    }

    // ----- Key dispatching -----

    public final boolean dispatchKey(int keyCode, int gameAction) {
        // Without a main panel the key is reported unconsumed, so keyPressed goes on to soft-key
        // and OK handling.
        if (mainPanel == null) {
            return false;
        }
        return mainPanel.handleKeyAction(keyCode, gameAction);
    }

    public final boolean dispatchKeyRepeat(int keyCode, int gameAction) {
        if (mainPanel == null) {
            return false;
        }
        return mainPanel.handleKeyRepeat(keyCode, gameAction);
    }

    public final boolean dispatchKeyRelease(int keyCode, int gameAction) {
        if (mainPanel == null) {
            return false;
        }
        return mainPanel.handleKeyRelease(keyCode, gameAction);
    }

    public final void consumeKey() {
        if (keyHandler != null && !keyConsumed) {
            keyConsumed = true;
        }
    }

    // ----- Commands -----

    public void setCommandListener(CommandListener listener) {
        // Stores the listener as the proxy's delegate, so items with their own command handlers
        // still see commands first; a null listener leaves unclaimed commands unhandled.
        commandListener.delegate = listener;
    }

    /**
     * Derives the two bar labels from the current state. With menu items present, an open menu
     * gives Select and Cancel; a closed one shows the single leftCommand's label, or Options when
     * several commands share the menu. The right label otherwise comes from rightCommand and is
     * hidden while the menu is open.
     */
    private void updateSoftKeys() {
        String left = null;
        String right = null;

        if (menuPanel != null && menuPanel.size() > 0) {
            if (inMenu) {
                left = "Select";
            } else if (leftCommand != null) {
                left = leftCommand.getLabel();
            } else {
                left = "Options";
            }
            if (inMenu) {
                right = "Cancel";
            }
        }

        if (rightCommand != null && !inMenu) {
            right = rightCommand.getLabel();
        }

        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Only a real change calls showNotify or hideNotify on the menu, and opening always starts at
     * the first item. Closing an already closed menu touches nothing, which lets fireCommand call
     * this when no menu exists.
     */
    private void setMenuMode(boolean entering) {
        if (!entering && inMenu) {
            menuPanel.hideNotify();
        } else if (entering && !inMenu) {
            menuPanel.select(0);
            menuPanel.showNotify();
        }
        inMenu = entering;
        updateSoftKeys();
    }

    public void addCommand(Command cmd) {
        addCommandWith(cmd, AppContext.commandStyle);
    }

    /**
     * BACK, CANCEL and EXIT commands compete for the right soft key, where a lower priority value
     * wins; every other command goes into the menu in ascending priority order. When the menu
     * holds exactly one command, that command is the left soft key instead of Options. Labels and
     * the screen update here only while shown.
     */
    public final void addCommandWith(Command cmd, Style style) {
        int type = cmd.getCommandType();

        // Track OK command (OK type)
        if (type == Command.OK) {
            // An OK command is tracked for FIRE but is still placed in the menu like any other;
            // the lowest priority value among OK commands wins.
            if (okCommand == null || cmd.getPriority() < okCommand.getPriority()) {
                okCommand = cmd;
            }
        }

        // Initialize command system on first command
        if (commandList == null) {
            // The menu and its command list are created together on the first command and kept
            // from then on, even when emptied.
            commandList = new ItemList(6, 50);
            menuPanel = new ItemContainer(true, AppContext.themeStyle);
            menuPanel.canvas = this;
            if (menuPanel.style != null) {
                menuPanel.applyStyle(menuPanel.style);
            }
            menuPanel.layoutFlags |= 0x400;
        }

        // Skip if command is already assigned
        if (cmd == leftCommand || cmd == rightCommand || commandList.contains(cmd)) {
            // A command already on a soft key or in the menu is ignored, so adding it twice has no
            // effect.
            return;
        }

        // Right soft key placement
        boolean isRightCmd = (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT)
                && (rightCommand == null || cmd.getPriority() < rightCommand.getPriority());

        // A BACK, CANCEL or EXIT command whose priority value is not lower than the current right
        // command's falls through to the menu.
        if (isRightCmd) {
            if (rightCommand != null) {
                // The displaced command goes to the end of both lists without sorting, keeping
                // them index-aligned; it becomes the left soft key only if it is now the sole menu
                // item.
                CommandItem oldItem = new CommandItem(rightCommand, menuPanel, style);
                oldItem.canvas = this;
                menuPanel.add(oldItem);
                if (menuPanel.size() == 1) {
                    leftCommand = rightCommand;
                } else {
                    leftCommand = null;
                }
                commandList.add(rightCommand);
            }
            rightCommand = cmd;
            if (super.isShown()) {
                updateSoftKeys();
                repaint();
            }
            return;
        }

        CommandItem menuItem = new CommandItem(cmd, menuPanel, style);
        menuItem.canvas = this;

        // The first menu command also becomes the left soft key, and any later one clears it.
        // Example: with priorities 1 and 3 in the menu, a new 2 is inserted at index 1, while a
        // new 3 goes after the existing 3, because only a strictly greater value stops the scan.
        if (commandList.size == 0) {
            commandList.add(cmd);
            menuPanel.add(menuItem);
            leftCommand = cmd;
        } else {
            leftCommand = null;
            int priority = cmd.getPriority();
            Command[] commands = (Command[]) commandList.toArray(new Command[commandList.size]);
            boolean inserted = false;

            for (int i = 0; i < commands.length; i++) {
                Command existing = commands[i];
                if (cmd == existing) {
                    return; // already exists
                }
                if (existing.getPriority() > priority) {
                    commandList.insert(i, cmd);
                    menuPanel.insert(i, menuItem);
                    inserted = true;
                    break;
                }
            }

            if (!inserted) {
                commandList.add(cmd);
                menuPanel.add(menuItem);
            }
        }

        if (super.isShown()) {
            updateSoftKeys();
            repaint();
        }
    }

    /**
     * Removing the right command promotes the first BACK or CANCEL command found in the menu,
     * taking it out of both lists at the same index; EXIT commands are not promoted. Removing a
     * menu command deletes the same index from commandList and menuPanel, and a command in neither
     * place is ignored.
     */
    public void removeCommand(Command cmd) {
        if (rightCommand == cmd) {
            // Removing the right soft key command - find replacement
            rightCommand = null;
            if (commandList != null) {
                Command[] commands = (Command[]) commandList.toArray(new Command[commandList.size]);
                for (int i = 0; i < commands.length; i++) {
                    Command candidate = commands[i];
                    int ct = candidate.getCommandType();
                    if (ct != Command.BACK && ct != Command.CANCEL) {
                        continue;
                    }
                    menuPanel.remove(i);
                    commandList.removeAt(i);
                    rightCommand = candidate;
                    break;
                }
            }
            // leftCommand remains as is
            if (super.isShown()) {
                updateSoftKeys();
                repaint();
            }
        } else {
            if (commandList == null) {
                return;
            }
            int index = commandList.indexOf(cmd);
            if (index == -1) {
                return;
            }
            commandList.removeAt(index);

            if (leftCommand == cmd) {
                leftCommand = null;
                menuPanel.remove(index);
            } else {
                menuPanel.remove(index);
            }

            if (super.isShown()) {
                updateSoftKeys();
                repaint();
            }
        }
    }

    /**
     * Makes item the active one and adds each of its commands not yet in the menu list with the
     * default command style, recording them in itemCommands; an item with no commands only clears
     * that record.
     */
    public final void attachItem(Item item) {
        activeItem = item;
        if (item.commands != null) {
            Command[] commands = (Command[]) item.commands.toArray(new Command[item.commands.size]);
            if (itemCommands == null) {
                itemCommands = new ItemList(commands.length);
            }
            for (int i = 0; i < commands.length; i++) {
                Command cmd = commands[i];
                if (commandList == null || !commandList.contains(cmd)) {
                    addCommand(cmd);
                    itemCommands.add(cmd);
                }
            }
        } else if (itemCommands != null) {
            itemCommands.clear();
        }
    }

    /**
     * Removes every command recorded by attachItem, but only when the detached item has commands
     * of its own, and forgets the active item only if it is this one.
     */
    public final void detachItem(Item item) {
        if (item.commands != null && itemCommands != null) {
            Command[] commands = (Command[]) itemCommands.toArray(new Command[itemCommands.size]);
            for (int i = 0; i < commands.length; i++) {
                removeCommand(commands[i]);
            }
        }
        if (activeItem == item) {
            activeItem = null;
        }
    }

    /**
     * The menu is closed before the listener runs, and any exception from the listener or an item
     * handler is swallowed, so key handling continues.
     */
    public final void fireCommand(Command cmd) {
        setMenuMode(false);
        if (commandListener != null) {
            try {
                commandListener.commandAction(cmd, this);
            } catch (Exception ex) {
                // swallow
            }
        }
    }

    /**
     * Overrides the platform call without calling it: the canvas stays in real full-screen mode,
     * and this only hides or shows the drawn title and soft-key bar and moves contentBottom.
     * contentHeight follows at the next layoutContent, such as on the next showNotify.
     */
    public void setFullScreenMode(boolean fullScreen) {
        titleVisible = !fullScreen;
        if (fullScreen) {
            contentBottom = canvasHeight;
        } else {
            contentBottom = menuY;
        }
        repaint();
    }

    /**
     * Ignored before the first layout, since initLayout reads the size then. Afterwards the bar is
     * placed at h - menuHeight with no gap, for example at 262 for h 280 and menuHeight 18, and
     * initLayout recomputes the bar and arrows from the new height; the width stays as
     * constructed.
     */
    public void sizeChanged(int w, int h) {
        if (!laidOut) {
            return;
        }

        canvasHeight = h;
        contentBottom = h - menuHeight;
        menuY = contentBottom;

        initLayout();
        layoutContent(0, 0, canvasWidth, contentBottom);
    }

    // ----- Item selection -----

    public final void setFocusedItem(Item item) {
        // Requires mainPanel. A null item, or one not among the panel's children, gives index -1,
        // which clears the selection.
        int index;
        if (item == null) {
            index = -1;
        } else {
            index = mainPanel.children.indexOf(item);
        }
        switchTo(index, item, false);
    }

    public final void selectIndex(int index) {
        Item item = null;
        if (index != -1) {
            item = mainPanel.getChild(index);
        }
        switchTo(index, item, false);
    }

    /**
     * An unfocusable item is selected only when force is set, and a null item with a valid index
     * leaves the selection unchanged; only index -1 clears it. Selecting index 0 also scrolls the
     * panel back to the top.
     */
    public final void switchTo(int index, Item item, boolean force) {
        if (index == -1 || item == null || (item.focusable == 0 && !force)) {
            if (index == -1) {
                mainPanel.select(-1);
            }
        } else {
            mainPanel.setSelected(index, item, 0);
            if (index == 0) {
                mainPanel.displayedScroll = 0;
            }
        }
    }

    /**
     * While the panel has a selection pending, the first focusable child at or after pendingIndex
     * is reported; without a panel, the item from attachItem is used.
     */
    public final Item getCurrentItem() {
        if (mainPanel != null) {
            if (mainPanel.selectionPending) {
                Item[] items = mainPanel.getChildren();
                for (int i = 0; i < items.length; i++) {
                    Item item = items[i];
                    if (i >= mainPanel.pendingIndex
                            && item.focusable != 0) {
                        return item;
                    }
                }
            }
            return mainPanel.selected;
        }
        return activeItem;
    }

    /**
     * Inner proxy class that intercepts command actions.
     */
    private final class CommandListenerProxy implements CommandListener {

        /**
         * The listener set by setCommandListener; it receives every command that no item claims.
         */
        public CommandListener delegate;
        /**
         * Outer canvas, used to find the focused item.
         */
        private final CommandCanvas owner = CommandCanvas.this;

        /**
         * Gives the focused item first claim. If it has both a handler and a command list, it
         * handles only commands in its own list and passes the rest to the delegate without
         * searching its children. Otherwise, if it is a container, the chain of selected children
         * is walked down to the first one whose handler and list include the command.
         */
        public final void commandAction(Command cmd, Displayable displayable) {
            Item activeItem = owner.getCurrentItem();

            if (activeItem != null && activeItem.commandHandler != null && activeItem.commands != null) {
                if (activeItem.commands.contains(cmd)) {
                    activeItem.commandHandler.handleCommand(cmd, activeItem);
                    return;
                }
            } else if (activeItem instanceof ItemContainer) {
                ItemContainer container = (ItemContainer) activeItem;
                Item selected = container.selected;

                while (selected != null) {
                    if (selected.commandHandler != null
                            && selected.commands != null
                            && selected.commands.contains(cmd)) {
                        selected.commandHandler.handleCommand(cmd, selected);
                        return;
                    }

                    if (selected instanceof ItemContainer) {
                        selected = ((ItemContainer) selected).selected;
                    } else {
                        selected = null;
                    }
                }
            }

            // Reached when no item claimed the command; a null delegate drops it.
            if (delegate != null) {
                delegate.commandAction(cmd, displayable);
            }
        }
    }
}
