import javax.microedition.lcdui.Graphics;

/**
 * Horizontal rule of thickness lines, drawn upward from y + height.
 */
public final class Divider extends Drawable
{

   private int color = 0;

   public Divider(int color, int width)
   {
      this.color = color;
      this.thickness = width;
   }
   
   public final void paint(int x, int y, int width, int height, Graphics g)
   {
      g.setColor(color);

      int nextY = y + height;
      int nextX = x + width;

      g.drawLine(x, nextY, nextX, nextY);
      if(thickness > 1)
      {
         // With thickness 3 the rows drawn are y + height, one above it and two above it.
         for(int px = thickness - 1; px > 0; px--)
         {
            g.drawLine(x, nextY - px, nextX, nextY - px);
         }
      }
   }

   public Divider()
   {
   }
}
