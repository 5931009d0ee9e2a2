/**
 * Layout that keeps the focus index within the bounds of the children before moving the focus.
 */
public final class SelectableGroup extends LayoutFlow
{
    /**
     * Finds the next Item in the given game action direction, depending on the children.
     * 
     * @param keyCode the key code, e.g. Canvas.KEY_NUM6
     * @param gameAction the game action, e.g. Canvas.RIGHT
     * @return the next Item or null
     */
    public final Item findNextFocusItem( int keyCode, int gameAction )
    {
        Item[] children = this.group.getChildren();
        int childrenSize = children.length;
        // Clamps the index into the children before delegating: with 3 children, 5 becomes 2; with
        // none it ends at -1.
        if ( this.focusIndex < 0 ) { // a new selection should be started
            this.focusIndex = 0;
        }
        if ( this.focusIndex >= childrenSize ) {
            // a new selection should be started
            this.focusIndex = childrenSize - 1;
        }
        return super.findNextFocusItem( keyCode, gameAction );
    }

    /**
     * Animates the children other than the focused one, which its container animates itself.
     *
     * @return true when anything changed, also when the check fails before any result
     */
    public final boolean animate()
    {
        // Starts true, so an exception before super returns reports a change.
        boolean animated = true;
        try {
            animated = super.animate();
            Item[] children = this.group.getChildren();
            for ( int i = 0; i < children.length; i++ ) {
                Item child = children[ i ];
                // Results are ORed, so a true from super stays; the focused child is not checked.
                if ( child != this.focusedItem ) {
                    animated |= child.animate();
                }
            }
        } catch (Exception e) {
            // keeps the state determined so far
        }
        return animated;
    }

}
