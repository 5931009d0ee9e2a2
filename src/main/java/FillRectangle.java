import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/** Fills rectangles with the specified color. */
public final class FillRectangle extends Painter {

	/** Cached x coordinates of the polygon. */
	private int[] xPoints;
	
	/** Cached y coordinates of the polygon. */
	private int[] yPoints;

	/** Color being rendered. */
	private int color;
	
	/**
	 * Integer.MIN_VALUE marks the cached corners as unset so the first paint fills them.
	 */
	public FillRectangle(final int paintcolour) {

	    this.color = paintcolour;
	    this.xPoints = new int[4];
	    this.xPoints[0] = Integer.MIN_VALUE;
	    this.yPoints = new int[4];
	    this.yPoints[0] = Integer.MIN_VALUE;

	}
	
	/** 
	 * @see Painter#paint(int, int, int, int, Graphics) 
	 */
	public final void paint(final int paintx, final int painty, 
	        final int w, final int h, final Graphics g) {

	    final DirectGraphics dg = DirectUtils.getDirectGraphics(g);

	    // Rebuilt only when the left or right edge moves; x 10 and w 30 give 10, 40, 40, 10.
	    if (this.xPoints[0] != paintx || this.xPoints[1] != paintx + w) {
	        
	        this.xPoints[0] = paintx;
	        this.xPoints[1] = paintx + w;
	        this.xPoints[2] = paintx + w;
	        this.xPoints[3] = paintx;
	        
	    }
	    
	    // y 5 and h 20 give 5, 5, 25, 25.
	    if (this.yPoints[0] != painty || this.yPoints[2] != painty + h) {
	        
	        this.yPoints[0] = painty;
	        this.yPoints[1] = painty;
	        this.yPoints[2] = painty + h;
	        this.yPoints[3] = painty + h;
	        
	    }
	    
		dg.fillPolygon(this.xPoints, 0, this.yPoints, 0, 4, this.color);
		
	} // ...paint()

	/**
	 * Leaves both arrays null, so paint must not be called on an instance built this way.
	 */
	public FillRectangle() {

	}
	
} // ...FillRectangle
