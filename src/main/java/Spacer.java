/*
 * An Item that only reserves a minimum width and height: it paints nothing and ignores size
 * changes. Giving it a command, a default command or a label throws IllegalStateException.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class Spacer extends Item
{
   public Spacer(int minWidth, int minHeight)
   {
      // The minimum size is the only state a spacer is given.
      this.minWidth = minWidth;
      this.minHeight = minHeight;
   }

   /**
    * Spacers cannot have commands.
    */
   public final void addCommand(Command cmd)
   {
      throw new IllegalStateException(
         "Spacer cannot have a command.");
   }

   public final void setDefaultCommand(Command cmd)
   {
      throw new IllegalStateException(
         "Spacer cannot have a command.");
   }

   public final void setLabel(String label)
   {
      throw new IllegalStateException(
         "Spacer cannot have a label.");
   }

   public final void paint(int x, int y, int w, int h, Graphics g)
   {
   }

   public final void sizeChanged(int w, int h)
   {
   }
   
   public final String getKind()
   {
      return "spacer";
   }
}
