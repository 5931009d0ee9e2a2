/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
 * Only what MojoWorld uses: a DirectGraphics view of a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    /**
     * The view returned here implements only fillPolygon; Nokia's DirectGraphics also has other
     * drawing methods, such as drawImage and drawPixels, which this stub lacks.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(final int[] xPoints, final int xOffset, final int[] yPoints,
                    final int yOffset, final int nPoints, final int argbColor) {
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                final int[] crossings = new int[nPoints];
                for (int y = top; y < bottom; y++) {
                    // Even-odd rule: the edges crossed by the middle of this row, sorted, bound the spans.
                    int n = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        final int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
                        final int x2 = xPoints[xOffset + i], y2 = yPoints[yOffset + i];
                        if ((y1 <= y) != (y2 <= y)) {
                            crossings[n++] = x1 + (int) ((y + 0.5 - y1) * (x2 - x1) / (y2 - y1));
                        }
                    }
                    java.util.Arrays.sort(crossings, 0, n);
                    for (int k = 0; k + 1 < n; k += 2) {
                        final int w = crossings[k + 1] - crossings[k];
                        if (w > 0) {
                            final int[] row = new int[w];
                            java.util.Arrays.fill(row, argbColor);
                            g.drawRGB(row, 0, w, crossings[k], y, w, 1, true);
                        }
                    }
                }
            }
        };
    }
}
