import javax.microedition.lcdui.Graphics;

/**
 * Horizontal rule of scale lines, drawn upward from y + height.
 */
public final class Divider extends Drawable
{

   private int color = 0;

   public Divider(int color, int width)
   {
      this.color = color;
      this.scale = width;
   }
   
   public final void paint(int x, int y, int width, int height, Graphics g)
   {
      g.setColor(color);

      int nextY = y + height;
      int nextX = x + width;

      g.drawLine(x, nextY, nextX, nextY);
      if(scale > 1)
      {
         // With scale 3 the rows drawn are y + height, one above it and two above it.
         for(int px = scale - 1; px > 0; px--)
         {
            g.drawLine(x, nextY - px, nextX, nextY - px);
         }
      }
   }

   public Divider()
   {
   }
}
