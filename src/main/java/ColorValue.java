/*
 * Holds a color either as a direct RGB value or as a palette index that getColor resolves through
 * the current Display. getColorObject caches the first resolved value as an Integer and returns
 * that same object on later calls.
 */
import javax.microedition.lcdui.Display;

public final class ColorValue
{

   private int rgb;
   private boolean indexed;
   private transient Integer cachedColor;

   public ColorValue(int rgb, boolean indexed)
   {
      this.rgb = rgb;
      this.indexed = indexed;
   }

   public final Integer getColorObject()
   {
      if(cachedColor == null)
      {
         cachedColor = new Integer(getColor());
      }

      return cachedColor;
   }


   public final int getColor()
   {
      if(indexed == false)
      {
         return rgb;
      }

      // An indexed value of -1 is returned as-is, without needing a Display.
      if(rgb == -1)
      {
         return -1;
      }

      Display d = AppContext.display;

      if(d == null)
      {
         // With no Display nothing can be resolved; toString catches this exception.
         throw new IllegalStateException();
      }

      return d.getColor(rgb);
   }

   /**
    * Falls back to the default toString() when getColor() throws
    * IllegalStateException because there is no Display instance.
    */
   public final String toString()
   {
      try
      {
         return "" + getColor();
      }
      catch(IllegalStateException ise)
      {
         return super.toString();
      }
   }

   public ColorValue()
   {
   }
}
