import javax.microedition.lcdui.Font;

/**
 * A Style, which is a potentially stylistic and/or behavior-modifying object
 * affecting an Item or collection of Items.
 */
public final class Style
{
   /**
    * Shared Boolean instances for attribute values.
    */
   public static final Boolean TRUE_VALUE = new Boolean(true);
   public static final Boolean FALSE_VALUE = new Boolean(false);

   public int indentLeft, horizontalGap;
   public int marginLeft, marginTop;
   public int paddingTop, paddingHorizontal, paddingBottom;
   public int gap;
   public int verticalGap;
   public int mode;
   public int layoutFlags;
   public int color;
   /**
    * Status bar layout: x as a percentage of the screen width, y, icon size and alignment
    * (1 = right).
    */
   public int xPercent, y, iconSize, alignment;
   
   public Font font;
   public ColorValue colorRef;
   public Painter background;
   public Drawable border;

   private short[] keys;
   private Object[] values;
   
   /**
    * Used to name the style.
    */
   public String label;


   public Style()
   {
      this(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0, null, null, null, null, null, null);
   }

   public Style(int mode,
                int paddingHorizontal,
                int paddingTop,
                int paddingBottom,
                int marginLeft,
                int marginTop,
                int gap,
                int indentLeft,
                int horizontalGap,
                int verticalGap,
                int layoutFlags,
                int color,
                Font font,
                Painter background,
                Drawable border,
                short[] keys,
                Object[] values)
   {
      // Passes no colorRef, so getColor() returns the plain color.
      this(mode, paddingHorizontal, 
         paddingTop, paddingBottom, marginLeft, marginTop, gap, indentLeft,
         horizontalGap, verticalGap, layoutFlags, color, null, font, background, border,
         keys, values);
   }


   public Style(int mode, 
                int paddingHorizontal, 
                int paddingTop, 
                int paddingBottom, 
                int marginLeft, 
                int marginTop, 
                int gap, 
                int indentLeft, 
                int horizontalGap,
                int verticalGap,
                int layoutFlags,
                int color,
                ColorValue colorRef,
                Font font, 
                Painter background,
                Drawable border,
                final short[] attributes, 
                final Object[] values)
   {
      this.mode = mode;
      this.paddingHorizontal = paddingHorizontal;
      this.paddingTop = paddingTop;
      this.paddingBottom = paddingBottom;
      this.marginLeft = marginLeft;
      this.marginTop = marginTop;
      this.gap = gap;
      this.indentLeft = indentLeft;
      this.horizontalGap = horizontalGap;
      this.verticalGap = verticalGap;
      this.layoutFlags = layoutFlags;
      this.color = color;
      this.colorRef = colorRef;
      this.font = font;
      this.background = background;
      this.border = border;
      this.values = values;
      this.keys = attributes;
   }

   /**
    * Returns the value as a String of the given attribute, or null
    * if not found. Uses toString() on the value, and returns null if the
    * value is null.
    */
   public final String getString(int attributeId)
   {
      if(this.keys == null)
      {
         return null;
      }

      for(int i = 0; i < this.keys.length; i++)
      {
         if(keys[i] == attributeId)
         {
            final String result;

            final Object val = values[i];

            if(val != null)
            {
                result = val.toString();
            }
            else
            {
                result = null;
            }

            return result;
         }
      }

      return null;
   }

   /**
    * Returns the value of the given attribute, or null
    * if not found.
    */
   public final Object getObject(int attributeId)
   {
      if(this.keys == null)
      {
         return null;
      }

      for(int i = 0; i < this.keys.length; i++)
      {
         if(keys[i] == attributeId)
         {
            return values[i];
         }
      }

      return null;
   }

   /**
    * Returns the value of the given attribute as an Integer, resolving
    * color references, or null if not found.
    */
   public final Integer getInteger(int attributeId)
   {
      if(this.keys == null)
      {
         return null;
      }

      for(int i = 0; i < this.keys.length; i++)
      {
         if(keys[i] == attributeId)
         {
            final Object val = values[i];

            // Color references resolve through getColorObject(), which caches the first result.
            if(val instanceof ColorValue)
            {
               return ((ColorValue)val).getColorObject();
            }

            // Throws ClassCastException when the stored value is neither an Integer nor a
            // ColorValue. The other typed getters cast the same way.
            return (Integer)val;
         }
      }

      return null;
   }

   /**
    * Returns the color or null if not found.
    */
   public final ColorValue getColorRef(int attributeId)
   {
      if(this.keys == null)
      {
         return null;
      }

      for(int i = 0; i < this.keys.length; i++)
      {
         if(keys[i] == attributeId)
         {
            return (ColorValue)values[i];
         }
      }

      return null;
   }

   /**
    * Returns the boolean value, or null if not found.
    */
   public final Boolean getBoolean(int attributeId)
   {
      if(this.keys == null)
      {
         return null;
      }

      for(int i = 0; i < this.keys.length; i++)
      {
         if(keys[i] == attributeId)
         {
             return ((Boolean)values[i]);
         }
      }

      return null;
   }
   
   
   /**
    * The colorRef gets resolved to a color, if set; otherwise the plain
    * color is returned.
    */
   public final int getColor()
   {
      if(colorRef != null)
      {
         return colorRef.getColor();
      }
      else
      {
         return this.color;
      }
   }
}
