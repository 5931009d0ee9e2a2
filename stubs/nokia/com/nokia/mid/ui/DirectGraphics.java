/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Only the member MojoWorld calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Fills a polygon with an ARGB colour, blending by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
