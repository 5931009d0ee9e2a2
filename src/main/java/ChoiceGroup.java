import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A choice group whose entries are CheckableItems. In MULTIPLE mode each entry is marked on its
 * own; in the other modes one entry at a time is selected. IMPLICIT is accepted only when the
 * constructor allows it.
 */
public final class ChoiceGroup
extends ItemContainer
implements CommandHandler
{
   /**
    * Added with UNMARK_COMMAND only for MULTIPLE groups in applyStyleReset(). It selects the
    * focused entry in handleCommand().
    */
   public static final Command MARK_COMMAND = 
      new Command("Mark", Command.ITEM, 9);
   
   public static final Command UNMARK_COMMAND = 
      new Command("Unmark", Command.ITEM, 10);

   /**
    * The manner in which selecting items is allowed.
    */
   private int choiceType;

   /**
    * True only for a group built as IMPLICIT with allowImplicit set.
    */
   private boolean implicit;

   /**
    * Current Default command. NULL if none.
    */
   private Command defaultCommand;

   public CommandHandler commandListener;

   /**
    * The last item that was selected by the user when not in MULTIPLE
    * selection mode.
    */
   private int lastSelected;

   /**
    * Convenience flag. When TRUE, the ChoiceGroup is in MULTIPLE selection
    * mode. Set in the ctor.
    */
   private boolean multiple;

   /**
    * Throws IllegalArgumentException when images is non-null and its length differs from choices.
    */
   public ChoiceGroup(String label, 
                      int choiceType,
                      String[] choices, 
                      Image[] images, 
                      Style style, 
                      boolean allowImplicit)
   {
      this(label, choiceType, 
           createItems(choices, images, choiceType, style), 
              style, allowImplicit);
   }

   /**
    * Creates an array of Items based on the given parameters.
    */
   public static CheckableItem[] createItems(final String[] choices,
      final Image[] images, final int type, final Style style)
   {
      // A null images array gives every entry no image. A non-null one must pair exactly one image
      // with each string.
      if(images != null)
      {
         // Then the user specified one Image for each String.
         if(images.length != choices.length)
         {
            throw new IllegalArgumentException();
         }
      }

      final CheckableItem[] items = new CheckableItem[choices.length];

      for(int i = 0; i < choices.length; i++)
      {
         final Image img;

         if(images == null)
         {
            img = null;
         }
         else
         {
            img = images[i];
         }

         items[i] = new CheckableItem(choices[i], img, type, style);
      }

      return items;
   }

   /**
    * Returns the string portion of the given element, no changes.
    */
   public final String getString(int elementNum)
   {
      return ((CheckableItem)children.get(elementNum)).text;
   }

   /**
    * Call through to insertItem().
    */
   public final int append(String stringPart, Image imagePart, Style style)
   {
      return insertItem(new CheckableItem(
         stringPart, imagePart, this.choiceType, style), style);
   }

   /**
    * Call through to insertItem().
    */
   public final int appendItem(CheckableItem choiceItem)
   {
      return insertItem(choiceItem, null);
   }
   
   /**
    * Adds the item and applies the given style to it, if any.
    * Returns the index of the new item.
    */
   public final int insertItem(CheckableItem choiceItem, Style style)
   {
      this.add(choiceItem);

      if(style != null)
      {
         choiceItem.applyStyle(style);
      }

      // Assumes add() appends at the end, so the new item is the last child.
      return children.size - 1;
   }
   
   /**
    * Returns -1 for MULTIPLE or an empty group; the focused index when
    * IMPLICIT, else the last selected index.
    */
   public final int getSelectedIndex()
   {
      if(this.multiple || (children.size == 0))
      {
         return -1;
      }

      if(this.implicit)
      {
         return this.selectedIndex;
      }

      return this.lastSelected;
   }
   
   /**
    * selected must hold at least one slot per entry; slots past the entry count are left
    * untouched. In IMPLICIT mode the focused entry counts as selected even when it is not checked.
    * Returns the number of flags set.
    */
   public final int getSelectedFlags(boolean[] selected)
   {
      if(selected.length < children.size)
      {
         throw new IllegalArgumentException();
      }

      CheckableItem[] itemArray = (CheckableItem[])children.toArray(
         new CheckableItem[children.size]);

      int count = 0;

      for(int i = 0; i < itemArray.length; i++)
      {
         final CheckableItem item = itemArray[i];

         if(item.selected || (this.implicit && (i == this.selectedIndex)))
         {
            selected[i] = true;
            count ++;
         }
         else
         {
            selected[i] = false;
         }
      }

      return count;
   }

   /**
    * Sets or clears the selection of the given item in MULTIPLE mode.
    * In the other modes only selecting is supported; the previously
    * selected item is deselected.
    */
   public final void setSelectedIndex(int index, boolean selected)
   {
      if(this.multiple)
      {
         final CheckableItem checkItem = 
               (CheckableItem)children.get(index);

         checkItem.setSelected(selected);
      }
      else
      {
         // Only support selection.
         if(!selected) return;

         // Clear the previous entry first so that only one entry stays selected outside MULTIPLE
         // mode.
         if(lastSelected != -1)
         {
            final CheckableItem oldItem =
               (CheckableItem)children.get(lastSelected);

            oldItem.setSelected(false);
         }

         final CheckableItem currentItem =
            (CheckableItem)children.get(index);

         currentItem.setSelected(true);

         this.lastSelected = index;

         // Focus moves only once the group is laid out. Before that the index is kept pending.
         if(focused || implicit)
         {
            if(laidOut)
            {
               this.setSelected(index, currentItem, 0);
            }
            else
            {
               // Remember the selection until it can be applied.
               this.selectionPending = true;
               this.pendingIndex = index;
            }
         }
      }

      // Clear the flag before repainting so one change triggers one repaint.
      if(this.laidOut)
      {
         this.laidOut = false;

         repaint();
      }
   }

   public String getKind()
   {
      return "choicegroup";
   }
   
   /**
    * The container gets the key first. The group acts only on keys it leaves unhandled, and an
    * empty group only delegates.
    */
   public final boolean handleKeyAction(final int keyCode, final int action)
   {
      if(children.size == 0)
      {
         return super.handleKeyAction(keyCode, action);
      }

      final boolean retVal = super.handleKeyAction(keyCode, action);

      if(!retVal)
      {
         // FIRE, unless it came from the '5' key, acts on the focused item.
         if((action == Canvas.FIRE) && (keyCode != '5') &&
            (selectedIndex != -1))
         {
            if(this.multiple)
            {
               // Toggle the focused item.
               final CheckableItem checkItem =
                  (CheckableItem)this.selected;

               checkItem.toggleSelected();
            }
            else
            {
               setSelectedIndex(selectedIndex, true);
            }

            // Only non-IMPLICIT groups on a form report state changes.
            if((this.choiceType != Choice.IMPLICIT) &&
               (this.getOwner() instanceof Form))
            {
               this.notifyStateChanged();
            }

            // If we're IMPLICIT, we fire the default command on the owner.
            if(this.implicit)
            {
               final CommandCanvas owner = this.getOwner();

               if(owner != null)
               {
                  Command command = this.defaultCommand;

                  // Without a default command, IMPLICIT groups fire the shared Select command.
                  if(command == null)
                  {
                     command = SelectList.SELECT_COMMAND;
                  }

                  owner.fireCommand(command);
               }
            }

            return true;
         }

         // Try quick-keys.
         if((keyCode >= '1') && (keyCode <= '9'))
         {
            final int index = keyCode - (int)'1';

            if(index < children.size)
            {
               // Not toggling, just setting if we're not MULTIPLE.
               setSelectedIndex(index, !this.multiple ||
                  !((CheckableItem)children.get(index)).selected);

               // Only non-IMPLICIT groups on a form report state changes.
               if((this.choiceType != Choice.IMPLICIT) &&
                  (this.getOwner() instanceof Form))
               {
                  this.notifyStateChanged();
               }

               // If we're IMPLICIT, we fire the default command on the owner.
               if(this.implicit)
               {
                  final CommandCanvas owner = this.getOwner();

                  if(owner != null)
                  {
                     Command command = this.defaultCommand;

                     if(command == null)
                     {
                        command = SelectList.SELECT_COMMAND;
                     }

                     owner.fireCommand(command);
                  }
               }

               return true;
            }
         }
      }

      return retVal;
   }

   /**
    * Removes the command this one replaces, so only one select-style command stays attached. In
    * MULTIPLE mode that is the Mark command.
    */
   public final void setDefaultCommand(Command cmd)
   {
      if(this.choiceType == Choice.MULTIPLE)
      {
         removeCommand(MARK_COMMAND);
      }
      else
      {
         this.removeCommand(SelectList.SELECT_COMMAND);

         if(this.defaultCommand != null)
         {
            this.removeCommand(this.defaultCommand);
         }
      }

      // Keep the existing listener before the last line replaces it with this group, so
      // handleCommand() can still pass unknown commands on.
      if(this.commandListener == null)
      {
         this.commandListener = commandHandler;
      }

      this.addCommand(cmd);

      this.defaultCommand = cmd;
      this.itemDefaultCommand = cmd;

      this.commandHandler = this;
   }

   /**
    * The base reset is applied first; afterwards the mode-specific commands are attached again.
    * EXCLUSIVE groups get Select only when there is no scroller.
    */
   public final void applyStyleReset(Style style, boolean reset)
   {
      super.applyStyleReset(style, reset);

      if(this.choiceType == Choice.MULTIPLE)
      {
         this.addCommand(MARK_COMMAND);
         this.addCommand(UNMARK_COMMAND);
      }
      else
      {
         if((this.choiceType == Choice.EXCLUSIVE) && (this.scroller == null))
         {
            this.addCommand(SelectList.SELECT_COMMAND);
         }
      }

      this.commandHandler = this;
   }

   /**
    * Select, Mark and the default command select the focused entry. Unmark clears it, which only
    * has an effect in MULTIPLE mode. With nothing focused, none of these does anything.
    */
   public final void handleCommand(Command com, Item it)
   {
      if(com == SelectList.SELECT_COMMAND ||
         com == MARK_COMMAND || 
         com == this.defaultCommand)
      {
         if(this.selectedIndex != -1)
         {
            setSelectedIndex(this.selectedIndex, true);

            if((this.choiceType != Choice.IMPLICIT) && 
               (this.getOwner() instanceof Form))
            {
               notifyStateChanged();
            }
         }
      }
      else if(com == UNMARK_COMMAND)
      {
         if(this.selectedIndex != -1)
         {
            setSelectedIndex(this.selectedIndex, false);

            if((this.choiceType != Choice.IMPLICIT) && 
               (this.getOwner() instanceof Form))
            {
               notifyStateChanged();
            }
         }
      }
      else
      {
         // Pass other commands on to the listener, if any.
         if(this.commandListener != null)
         {
            this.commandListener.handleCommand(com, it);
         }
      }
   }
   
   public final void setCommandListener(CommandHandler item)
   {
      this.commandListener = item;
   }

    /**
     * Starts empty. getChoice casts, so every item must be a LinkItem.
     */
    public ChoiceGroup(String label, int choiceType, Style style)	{
        this(label, choiceType, new String[0], null, style, false);
    }

    public final LinkItem getChoice(int i) {
        return (LinkItem)children.get(i);
    }

    /**
     * Creates a new ChoiceGroup with the specified label and entries
     */
   public ChoiceGroup(String label, 
                  int choiceType,
                  CheckableItem[] choiceItems,
                  Style style, 
                  boolean allowImplicit)
   {
      super(label, false, style, -1);

      switch(choiceType)
      {
         case Choice.EXCLUSIVE:
         {
            // Done.
            this.multiple = false;
            break;
         }
         case Choice.MULTIPLE:
         {
            this.multiple = true;
            break;
         }
         case Choice.IMPLICIT:
         {
            // We are not multiple.
            if(allowImplicit)
            {
               this.implicit = true;

               // IMPLICIT groups start with a pending selection, so it can be applied when layout
               // allows.
               this.selectionPending = true;
            }
            else
            {
               throw new IllegalArgumentException();
            }
            break;
         }
         default:
         {
             // Any other choice type is rejected, as is IMPLICIT without allowImplicit.
             throw new IllegalArgumentException();
         }
      }

      this.choiceType = choiceType;

      for(int i = 0; i < choiceItems.length; i++)
      {
         appendItem(choiceItems[i]);
      }
   }
}
