import javax.microedition.lcdui.Graphics;

/**
 * Base class for laying out and painting list items.
 */
public abstract class ListItemLayout {

    public int contentWidth;
    public int contentHeight;
    
    public int hGap;
    public int vGap;
    
    public int flags;

    public boolean bothAxes;
    public boolean hasAxisTwo;
    
    public Item item;

    public boolean selected;

    public abstract void layoutItem(Item item, int firstLineWidth, int availWidth);

    public abstract void paintItem(int pX, int pY, int pW, int pH, Graphics g);

    /**
     * Copies the size and flags from the given style.
     * 
     * @param style Style to apply.
     */
    public void applyLayout(final Style style) {

        // vGap is taken from verticalGap, hGap from horizontalGap and flags from layoutFlags.
        this.vGap = style.verticalGap;
        this.hGap = style.horizontalGap;
        
        this.flags = style.layoutFlags;
        
        // Flags 3 give bothAxes true and hasAxisTwo false. Flags 2 give false and true. Flags 0 or
        // 1 give both false.
        if ((this.flags & 3) == 3) {
            
            this.bothAxes = true;
            
        } else {
            
            this.bothAxes = false;
            
            if ((this.flags & 2) == 2) {
                
                this.hasAxisTwo = true;
                
                return;
                
            }
            
        }
        
        this.hasAxisTwo = false;
        
    } // ...applyLayout()
    
    public boolean animate() {
        
        return false;

    } // ...animate()

    public boolean acceptsItem(final Item item) {
        
        return true;
        
    } // ...acceptsItem()

} // ...ListItemLayout
