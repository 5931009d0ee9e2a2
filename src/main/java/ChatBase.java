/*
 * Turns items from an MML parse into display items and buffers them for a chat screen and a
 * question screen; a subclass supplies logging, status notifications, the actual display calls and
 * the screen width. parseItem sends status messages to processSpecialItem and dispatches every
 * other item by content type to builders for text, images, links, breaks, spacers and choice
 * groups. Each builder tracks how many pixels of the current line are used, so text wraps and
 * inline items continue on the same line. Item types 2 and 3 go into per-section arrays inside the
 * chat list, and types 4 to 6 go into the question list. Callers run startParsing, the
 * begin*Section calls, parseItem and finishParsing, then refreshChat or refreshQuestions to push
 * items to the screen. All list and counter state is static and so is shared by every instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * ChatBase turns the items produced by the MML parser into display items and
 * keeps them in lists for the chat screen and the question screen.
 */
public abstract class ChatBase {

  public static Display display;

  /**
   * Shared world object that supplies the chat and question screens used as command listeners, the
   * image indexes and the question screen for showMessage; it must be set before image, link or
   * message items are handled, or those steps fail and are only logged.
   */
  public static MojoWorld world;

  /**
   * Guards init so the shared lists and counters are rebuilt only once until release clears it;
   * being static, one instance's init serves all later instances.
   */
  public static boolean initialised = false;

  /**
   * List of info arrays, one ItemList per chat section, each holding that section's items in the
   * order they were added; the object also serves as the lock for every change to chat state.
   */
  private static ItemList chatList;

  /**
   * Running total of chat items added; refreshChat compares it with lastChatAddCount to size its
   * progress display.
   */
  private static int chatAddCount;

  /**
   * Running total of question items added; refreshQuestions copies it into lastQuestionAddCount.
   */
  private static int questionAddCount;

  private static int lastChatAddCount;

  private static int lastQuestionAddCount;

  /**
   * Index in chatList of the info array that receives new chat items; -1 means no array has been
   * created since init, and createNewInfoArray advances it to the newly appended array.
   */
  private static int infoArrayCount;

  // Index of the latest item list in the displayed chat list
  private static int chatDisplayEnd;

  /**
   * Number of leading arrays in chatList whose items refreshChat has already taken off the screen
   * and that wait for cleanupChatList to drop them.
   */
  private static int chatCleanupIndex;

  /**
   * Counts finishParsing calls since the last cleanup; the periodic cleanup runs once it exceeds
   * 10, and cleanupChatList sets it back to 0.
   */
  private static int periodicCleanupCount;

  /**
   * True means that a new info array has to be created before the next chat item is added
   */
  private static boolean needsNewInfoArray;

  // True while chat items are being added during parsing
  private static boolean dirty;

  /**
   * Set when a chat item is added and cleared by consumeUpdateFlag or at the start of a section,
   * so it reports whether chat content arrived since the last check.
   */
  private static boolean pendingUpdate;

  /**
   * Holds the items for the question screen
   */
  private static ItemList questionList;

  /**
   * Set by beginQuestionSection so the next question item replaces the question list with an empty
   * one instead of adding to the old questions; unlike the other state this field is per instance.
   */
  private boolean questionsReset;

  /**
   * Pixels already used on the current chat line, plus gaps; remainingWidth uses it to decide how
   * much text still fits, and resetWidth sets it to 0 to start a new line.
   */
  private static int chatWidth;

  /**
   * Same line-width bookkeeping as chatWidth, kept for question items (types 4 to 6).
   */
  private static int questionWidth;

  /**
   * Small plain proportional font set in init; image sizing, alt text fitting, line breaks and
   * spacers all measure with it.
   */
  public static Font font;

  /**
   * Every instance calls init, but only the first call after startup or release rebuilds the
   * shared state.
   */
  public ChatBase() {
    init();
  }

  /**
   * Clears each inner info array before clearing the outer list, then drops the reference, so
   * chatList stays null until init creates a new one.
   */
  private static void clearChatList() {
    if (chatList != null) {
      ItemList infoArray;
      int count = chatList.size;
      for (int i = 0; i < count; i++) {
        if ((infoArray = (ItemList) chatList.get(i)) != null) {
          infoArray.clear();
        }
      }
      chatList.clear();
      chatList = null;
    }
  }

  /**
   * Clears and drops the question list; init or the first question item after a reset creates a
   * new one.
   */
  private static void clearQuestionList() {
    if (questionList != null) {
      questionList.clear();
      questionList = null;
    }
  }

  /**
   * Resets all shared state to its empty form: -1 indexes mean no array has been created or shown
   * yet, and the old lists are cleared before fresh ones are created with room for 10 chat
   * sections and 15 questions.
   */
  public final void init() {

    try {
      if (!initialised) {

        infoArrayCount = -1;
        chatDisplayEnd = -1;
        chatCleanupIndex = 0;
        periodicCleanupCount = 0;

        needsNewInfoArray = false;
        clearChatList();
        chatList = new ItemList(10);

        questionsReset = false;
        clearQuestionList();
        questionList = new ItemList(15);

        dirty = false;

        chatAddCount = 0;
        lastChatAddCount = 0;
        questionAddCount = 0;
        lastQuestionAddCount = 0;

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        initialised = true;

      }

    } catch (Exception ge) {
      logError(ge.getMessage() + ";initBase()");
    }
  }

  /**
   * Drops both lists and clears initialised, so the next init or startParsing builds the state
   * again; chat and question methods need that init before they run, since they lock and read the
   * lists.
   */
  public static void release() {

    try {
      clearChatList();
      clearQuestionList();
      initialised = false;
    } catch (Exception e) {
    }

  }

  public abstract void log(String s);

  public abstract void logDetail(String s);

  public abstract void logError(String s);

  public abstract void logWarning(String s);

  /**
   * Returns ClassNames.getNullText() whatever object is passed in.
   */
  public static String stringOf(Object o) {
    return ClassNames.getNullText();
  }

  /**
   * Calls init again when release has run since the last parse, so parsing always starts with
   * lists in place.
   */
  public final void startParsing() {
    if (!initialised) {
      init();
    }
    log("MML Parsing Started");
  }

  /**
   * Makes the next chat item open a new info array and start at the left edge of the line; it also
   * clears the pending update flag.
   */
  public final void beginChatSection() {
    needsNewInfoArray = true;
    chatWidth = 0;
    pendingUpdate = false;
  }

  /**
   * Has the same effect as beginChatSection: a new info array for the next chat item, width back
   * to 0, update flag cleared.
   */
  public final void beginNewSection() {
    needsNewInfoArray = true;
    chatWidth = 0;
    pendingUpdate = false;
  }

  /**
   * Arms questionsReset so the next question item discards the old question list, and starts
   * question layout at the left edge.
   */
  public final void beginQuestionSection() {
    questionsReset = true;
    questionWidth = 0;
    lastQuestionAddCount = 0;
  }

  /**
   * Hands the message type, answers and text to the question screen before switching to it, so the
   * screen has its content when shown.
   */
  public final void showMessage(int msgType, int msgAnswers, String msg) {
    world.questionScreen.setQuestionDetails(msgType, msgAnswers, msg);
    switchToQuestionScreen();
  }

  /**
   * Reads and clears the flag in one step: the first call after chat items were added returns
   * true, and later calls return false until another chat item is added.
   */
  public static boolean consumeUpdateFlag() {
    boolean result = pendingUpdate;
    pendingUpdate = false;
    return result;
  }

  /**
   * Status messages never reach the item builders; everything else must be an extended type and is
   * built according to its content type, where both 2 and 8 produce images and createImageItem
   * treats 8 as selectable.
   */
  public final void parseItem(ItemHolder aItemHolder) {

    if (aItemHolder instanceof TypedMessage) {
      processSpecialItem((TypedMessage) aItemHolder);
      return;
    }

    if (aItemHolder.isExtendedType()) {
      ChoiceList cList = aItemHolder.data;
      try {
        switch (cList.contentType) {

          case 1:
            createStringItem(aItemHolder);
            break;

          case 2:
            createImageItem(aItemHolder);
            break;

          case 3:
            createLinkItem(aItemHolder);
            break;

          case 4:
            createBreakItem(aItemHolder.itemType);
            break;

          case 5:
            createNbspItem(aItemHolder);
            break;

          case 6:
            createRadiobuttons(aItemHolder);
            break;

          case 7:
            createCheckboxes(aItemHolder);
            break;

          case 8:
            createImageItem(aItemHolder);
            break;

          default:
            log("Bad/Unkown content type: " + cList.contentType);
            break;
        }
      } catch (Exception some_e) {
        // A failure in one builder is logged with the item type and does not stop the rest of the
        // parse.
        logError(some_e.getMessage() + ";itemParsed(); failed add item of type: " +
            aItemHolder.itemType);
      }

    } else {
      logWarning("itemParsed(); invalid item type!");
    }

  }

  public final void finishParsing() {
    log("MML Parsing finished");
    // maybe clear old items
    periodicCleanupCount++;
    // The cleanup runs on the eleventh finished parse after the last cleanup, under the chat lock
    // so a refresh cannot read the list while arrays are removed.
    if (periodicCleanupCount > 10) {
      synchronized (chatList) {
        log(">>>Doing periodic Cleanup");
        cleanupChatList(true);
      }
    }
    // Clearing dirty last lets refreshChat, which skips its work while dirty is set, show the
    // items added during this parse.
    dirty = false;
  }

  /**
   * Removes the info arrays that have already been taken off the screen.
   *
   * @param _logError whether to warn about arrays that still hold items
   */
  private void cleanupChatList(boolean _logError) {
    // Drops the first chatCleanupIndex arrays from chatList; each removal at index 0 shifts every
    // later array down by one, so the indexes that point into the list are moved down with it.
    try {
      ItemList infoArray = null;
      while (chatCleanupIndex > 0) {
        // Always removes index 0; the loop ends when chatCleanupIndex reaches 0, so it runs once
        // per array waiting to be cleaned.
        infoArray = (ItemList) chatList.removeAt(0);

        // Arrays reach here after removeChatItems has normally emptied them; any leftover items
        // are cleared anyway, and the warning is written only when _logError is true.
        if (infoArray.size > 0) {
          if (_logError) {
            logWarning("***ArrayList wasn't empty!");
          }
          infoArray.clear();
        }
        if (chatCleanupIndex > 0) {
          chatCleanupIndex--;
        }

        // Keeps chatDisplayEnd on the same array after the shift; for example with
        // chatCleanupIndex 2, chatDisplayEnd 5 and infoArrayCount 5 the loop ends with 0, 3 and 3.
        if (chatDisplayEnd > -1) {
          chatDisplayEnd--;
        }

        // infoArrayCount moves down only while chatDisplayEnd is still 0 or more after its own
        // decrement.
        if (chatDisplayEnd > -1) {
          infoArrayCount--;
        }
      }
      // Resetting here means a cleanup started from refreshChat also restarts the periodic count
      // in finishParsing.
      periodicCleanupCount = 0;
    } catch (Exception ge) {
      logError(ge.getMessage() + ";cleanupChatList()");
    }
  }

  private void createNewInfoArray() {
    try {
      ItemList infoArray = null;
      // Advancing infoArrayCount before appending keeps it equal to the index of the new last
      // array, which addItemToList then reads with get(infoArrayCount).
      infoArrayCount++;
      infoArray = new ItemList();
      chatList.add(infoArray);
    } catch (Exception ge) {
      logError(ge.getMessage() + ";createNewInfoArray()");
    }
  }

  /**
   * Types 4, 5 and 6 go to the question list and every other type goes to the current chat array,
   * so the caller picks the screen only through the type.
   */
  public final void addItemToList(Item aItem, int aItemType) {

    try {

      // Types 4, 5 and 6 belong to the question screen
      if (aItemType == 4 || aItemType == 5 || aItemType == 6) {

        // The reset below replaces questionList inside this block, so callers that arrive later
        // lock the new list object.
        synchronized (questionList) {

          questionAddCount++;

          // Only the first question item after beginQuestionSection clears the old questions;
          // later items in the same section are appended.
          if (questionsReset) {

            if (questionList != null) {
              questionList.clear();
            }

            questionList = new ItemList(10);
            questionsReset = false;
          }
          questionList.add(aItem);

        }
      } else {
        synchronized (chatList) {

          chatAddCount++;

          /*
           * Set at the beginning of each chat section, so the section's
           * items go into a fresh info array.
           */
          if (needsNewInfoArray) {
            createNewInfoArray();
            needsNewInfoArray = false;
          }

          ItemList currentList;

          // Depends on beginChatSection or beginNewSection having created an array since init,
          // because infoArrayCount starts at -1.
          currentList = (ItemList) chatList.get(infoArrayCount);
          currentList.add(aItem);

          // dirty tells refreshChat that a parse is still adding items; pendingUpdate is what
          // consumeUpdateFlag reports.
          dirty = true;
          pendingUpdate = true;
        }
      }
    } catch (Exception e) {
      logError(e.getMessage() + ";addItemToList()");
    }
  }

  /**
   * Removes empty lines from the start of the wrapped lines.
   *
   * @param _lines the wrapped lines
   * @param _lineCount the number of lines before removal
   */
  private void removeEmptyLines(ItemList _lines, int _lineCount) {
    try {
      // Only the local _lineCount is reduced, so callers read lines.size again afterwards; for
      // example ["", "", "Hi"] becomes ["Hi"], and ["", ""] keeps one empty line because the last
      // line is never removed.
      String s = (String) _lines.get(0);
      // Removes leading empty lines only. The loop stops when the first line has text or only one
      // line is left.
      while ((s.length() == 0) && (_lineCount > 1)) {
        _lines.removeAt(0);
        _lineCount--;
        s = (String) _lines.get(0);
      }
    } catch (Exception ge) {
      logError(ge.getMessage() + ";removeEmptyLines()");
    }
  }

  public final void createStringItem(ItemHolder aItemHolder) {

    ItemList lines = null;
    Font usedFont = null;
    try {
      String text;
      String nextToken;
      int type;
      int color;
      int fontStyle;
      int align;
      int indxOfLastToken = 0;

      // Reads text, item type and the style's colour, font style and alignment; the font built
      // from the font style is the one used to measure wrapped lines.
      ChoiceList data = aItemHolder.data;
      text = data.text;
      type = aItemHolder.itemType;

      color = data.style.colourIndex;
      fontStyle = data.style.fontStyle;
      align = data.style.alignment;
      usedFont = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_SMALL);

      // Passes wrapInto both the room left on the current line and the full available width, so
      // the first line can continue after earlier items on the same line.
      int width = getAvailableWidth();
      int remaining = remainingWidth(type);

      try {
        lines = new ItemList();
        StringUtils.wrapInto(text, usedFont, remaining, width, lines);
      } catch (Exception e) {
        logError(e.getMessage() + ";createStringItem(); failed to wrap text!");
        lines = null;
        return;
      }

      int lineCount = lines.size;
      // Nothing is emitted and the line width is left as it was when wrapping yields no lines.
      if (lineCount == 0) {
        return;
      }

      removeEmptyLines(lines, lineCount);
      lineCount = lines.size;

      String firstLine = (String) lines.get(0);

      // Alignment 6 is automatic: wrap over the full width if the first word doesn't fit
      if (6 == align) {
        // Automatic alignment becomes 3 unless the first word was cut: with more than one line, no
        // space after the first character of the first line and a following character that is
        // neither a space nor punctuation, the text is wrapped again using the full width for the
        // first line and left alignment 1.
        align = 3;
        if (lineCount > 1) {
          if (firstLine.indexOf(" ", 1) == -1) { // No spaces
            // Picks the character in the original text just after the first line; if the first
            // line is "Super" from "Supercalifragilistic", this is "c", so the word was split and
            // the text is wrapped again.
            nextToken = String.valueOf(text.charAt(firstLine.length()));
            if (!(nextToken.equals(" ")) && !isPunctuation(nextToken)) {
              lines.clear();
              StringUtils.wrapInto(text, usedFont, width, width, lines);
              lineCount = lines.size;
              align = 1;
              firstLine = (String) lines.get(0);
            }
          }
        }
      }

      // A leading punctuation mark is emitted as its own one-line item so it stays on the current
      // line; then the text minus its first character is wrapped again with the room left after
      // that mark, for example "," followed by " and then".
      if ((firstLine.length() > 1) &&
          (isPunctuation(nextToken = firstLine.substring(0, 1)))) {
        // If it starts with a punctuation char, display it, then continue
        // with the remainder of the string
        outputString(nextToken, color, fontStyle, align, type, 1, 0);
        String rest = text.substring(1);
        remaining = remainingWidth(type);
        lines.clear();
        StringUtils.wrapInto(rest, usedFont, remaining, width, lines);

        removeEmptyLines(lines, lines.size);
        lineCount = lines.size;

      }

      // Keep the space that separated the last two lines
      if (lineCount >= 2) {
        // Finds the last line's first occurrence in the text and checks the character before it;
        // for "hello world" wrapped as ["hello", "world"], indexOf gives 6, character 5 is a space
        // and the second-to-last line becomes "hello ".
        indxOfLastToken = text.indexOf(((String) lines.get(lineCount - 1)));
        if (indxOfLastToken > 0) {
          indxOfLastToken = indxOfLastToken - 1;
          if (text.charAt(indxOfLastToken) == ' ') {

            int lineIndex = lineCount - 2;
            String tempString2 = (String) lines.get(lineIndex);
            StringBuffer tempBuffer2 = new StringBuffer(tempString2.length() +
                1);
            tempBuffer2.append(tempString2);
            tempBuffer2.append(" ");
            lines.set(lineIndex, tempBuffer2.toString());
          }
        }
      }

      // outputString resets the width after every line except the last, so items that follow
      // continue on the last line of this text.
      for (int i = 0; i < lineCount; i++) {
        outputString( (String) lines.get(i), color, fontStyle, align, type,
            lineCount, i);
      }

    } catch (Exception ce) {
      logError(ce.getMessage() + ";createStringItem()");
    } finally {

      // Clears the wrapped lines even after a failure; the list is local, so the displayed items
      // do not depend on it.
      if (lines != null) {
        lines.clear();
      }
    }
  }

  private void outputString(String target, int color, int fontStyle,
      int align, int type, int lineCount,
      int index) {

    StringItem item = null;
    try {

      int width = currentWidth(type);

      // An empty line adds no item and also skips the width reset below.
      if (target.length() == 0) {
        return;
      }

      // Types 2, 3 and 4 keep the requested colour, font style and alignment; any other type gets
      // colour 0, font style 0 and alignment 3.
      if (2 == type) {
        item = makePolishStyledStringItem(target,
            color, fontStyle,
            align, type);
      } else if (3 == type) {

        item = makePolishStyledStringItem(target,
            color, fontStyle, align, type);

      } else if (4 == type) {

        item = makePolishStyledStringItem(target,
            color, fontStyle, align, type);

      } else {
        log("Ouch.... using plain styled text");
        item = makePolishStyledStringItem(target,
            0, 0, 3, type);
      }

      // The layout flags are set only for alignment 1.
      if (1 == align) {
        item.setLayout(17152);
      }

      addItemToList(item, type);

      // reset the width after every line but the last
      if ( (lineCount > 0) && (index != (lineCount - 1))) {
        resetWidth(type);
      }
    } catch (Exception ce) {
      logError(ce.getMessage() + ";outputString()");
    }
  }

  private StringItem makePolishStyledStringItem(String text,
      int color, int fontStyle,
      int align, int type) {

    // Picks a preset style by alignment (1 gives the left* set, 2 the center* set, anything else
    // the right* set with a warning unless it is 3) and by colour 0 to 6; any other colour falls
    // back to defaultTextStyle.
    StringItem sItem = null;

    try {

      if (1 == align) {
        if (0 == color) {
          sItem = new StringItem(null, text, AppContext.leftDefault);
        } else if (1 == color) {
          sItem = new StringItem(null, text, AppContext.leftStyle1);
        } else if (2 == color) {
          sItem = new StringItem(null, text, AppContext.leftStyle2);
        } else if (3 == color) {
          sItem = new StringItem(null, text, AppContext.leftStyle3);
        } else if (4 == color) {
          sItem = new StringItem(null, text, AppContext.leftStyle4);
        } else if (5 == color) {
          sItem = new StringItem(null, text, AppContext.leftStyle5);
        } else if (6 == color) {
          sItem = new StringItem(null, text, AppContext.leftStyle6);
        }
      } else if (2 == align) {
        if (0 == color) {
          sItem = new StringItem(null, text, AppContext.centerDefault);
        } else if (1 == color) {
          sItem = new StringItem(null, text, AppContext.centerStyle1);
        } else if (2 == color) {
          sItem = new StringItem(null, text, AppContext.centerStyle2);
        } else if (3 == color) {
          sItem = new StringItem(null, text, AppContext.centerStyle3);
        } else if (4 == color) {
          sItem = new StringItem(null, text, AppContext.centerStyle4);
        } else if (5 == color) {
          sItem = new StringItem(null, text, AppContext.centerStyle5);
        } else if (6 == color) {
          sItem = new StringItem(null, text, AppContext.centerStyle6);
        }
      } else {
        if (3 != align) {
          logWarning(
              "makePolishStyledStringItem() -- using Default(3) alignment instead of :" +
              align);
        }

        if (0 == color) {
          sItem = new StringItem(null, text, AppContext.rightDefault);
        } else if (1 == color) {
          sItem = new StringItem(null, text, AppContext.rightStyle1);
        } else if (2 == color) {
          sItem = new StringItem(null, text, AppContext.rightStyle2);
        } else if (3 == color) {
          sItem = new StringItem(null, text, AppContext.rightStyle3);
        } else if (4 == color) {
          sItem = new StringItem(null, text, AppContext.rightStyle4);
        } else if (5 == color) {
          sItem = new StringItem(null, text, AppContext.rightStyle5);
        } else if (6 == color) {
          sItem = new StringItem(null, text, AppContext.rightStyle6);
        }
      }

      if (sItem == null) {
        logWarning(
            "makePolishStyledStringItem()" +
            "; didn\'t allocate a StringItem for text" +
            ", maybe failed to match style?" +
            " (" + color + "," + fontStyle + "," + align + ")");
        log("\tUsing default text style");
        sItem = new StringItem(null, text, AppContext.defaultTextStyle);
      }

      Style style = sItem.style;

      // A non-zero font style makes a copy of the chosen style with that font, copying mode,
      // paddings, margins, gaps, layout and colour, and builds the item again with the copy.
      if (fontStyle != 0) {
        // Copy the style with a font in the requested style
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle,
            Font.SIZE_SMALL);
        Style newStyle = new Style(style.mode,
            style.paddingHorizontal,
            style.paddingTop,
            style.paddingBottom,
            style.marginLeft,
            style.marginTop,
            style.gap,
            style.indentLeft,
            style.horizontalGap, style.verticalGap,
            style.layoutFlags,
            style.getColor(),
            font, null, null, null, null
            );
        sItem = null;
        sItem = new StringItem(null, text, newStyle);
        style = newStyle;
      }
      // Every string item built here advances the line width by its measured text width, through
      // adjustWidth, before outputString adds it to a list.
      int textWidth = style.font.stringWidth(text);
      adjustWidth(textWidth, type);
    } catch (Exception e) {
      logError(e.getMessage() + ";makePolishStyledTextItem()");
    }
    // Returns null only when an exception occurred before any item was created; callers then fail
    // on the null item and log it.
    return sItem;
  }

  private static boolean isPunctuation(String target) {
    // Matches exactly one of five single characters; longer strings and other marks return false.
    return (target.equals(".") ||
        target.equals(",") ||
        target.equals("!") ||
        target.equals(";") ||
        target.equals(":"));
  }

  public final void createImageItem(ItemHolder aItemHolder) {
    try {
      int type = aItemHolder.itemType;
      ChoiceList data = aItemHolder.data;
      // content type 8 is a selectable image
      boolean linked = data.contentType == 8;

      String imgSource = data.text;
      String altText = data.altText;
      String scale = data.scale;
      String fileType = data.extension;
      String inline = data.flag;
      String target = data.target;
      String code = data.code;

      boolean imgIcon = false;
      // Default largest image size, kept for screens narrower than 128 pixels.
      int sizeMax = 96;
      String scaleLetter = "X";
      String scaleDir = "X";
      int imgWidth = 0;
      int imgHeight = 0;
      int fontHeight;
      // Icon and fallback images are squares of 12 or 16 pixels, picked from the small font's
      // height.
      if (font.getHeight() <= 12) {
        fontHeight = 12;
      } else {
        fontHeight = 16;
      }

      int indxOfChar = imgSource.indexOf("Images/MW/Char");

      // find out if this is a smiley image from the url
      int indxOfSmiley = imgSource.indexOf("Images/MW/Smiley");

      boolean animated = false;

      // Builds the file name as source, then "-" plus the two-letter scale plus a size when
      // scaled, then "." and the extension.
      StringBuffer imageSource = new StringBuffer(100);
      String _suffix = "-A";

      if (imgSource != null) {
        imageSource.append(imgSource);
        // A source ending in "-A" is treated as animated and is always requested as png.
        animated = imgSource.endsWith(_suffix);
      }

      // The first scale letter is a size class (L, M, S or T) and the second a direction; scales
      // of any other length leave the direction at "X".
      if ( (scale != null) && !scale.equals("NONE") &&
          (scale.length() == 2)) {

        imageSource.append("-");
        imageSource.append(scale);
        scaleLetter = scale.substring(0, 1);
        scaleDir = scale.substring(1, 2);

        // Direction C marks an icon sized to the font; for example source "Images/MW/Char/num_5",
        // scale "MC", type "gif" and font height 12 give "Images/MW/Char/num_5-MC12.png".
        if (scaleDir.equals("C")) {
          imgIcon = true;

          imageSource.append(fontHeight);
        } else {
          // Takes the largest step of 96, 128, 160, 192, 224 or 256 that does not exceed the
          // screen width; a 176-pixel screen gives 160.
          int screenWidth = getScreenWidth();
          if (screenWidth >= 128) {
            sizeMax = 128;
          }
          if (screenWidth >= 160) {
            sizeMax = 160;
          }
          if (screenWidth >= 192) {
            sizeMax = 192;
          }
          if (screenWidth >= 224) {
            sizeMax = 224;
          }
          if (screenWidth >= 256) {
            sizeMax = 256;
          }

          imageSource.append(sizeMax);
        }
      }
      imageSource.append(".");
      if (animated) {
        imageSource.append("png");
      } else if (fileType.equals("gif")) {
        imageSource.append("png");
      } // gif is requested as png
      else {
        imageSource.append(fileType);
      }

      String source = imageSource.toString();

      // split into path and file name
      int lastSlash = source.lastIndexOf('/');
      String path = "?";
      if (lastSlash > -1) {
        path = source.substring(0, (lastSlash + 1));
        source = source.substring( (lastSlash + 1));
      }
      boolean inlineImage = false;
      // Only the flag value "1" makes an image inline, so it shares the line with text instead of
      // taking its own line.
      if (inline != null && inline.length() > 0) {
        if (inline.equals("1")) {
          inlineImage = true;
        }
      }

      //calculate the true height of the image HERE
      if (imgIcon == true) {
        imgHeight = fontHeight;
        imgWidth = fontHeight;
      } else if ( (scale != null) && !scale.equals("NONE")) {
        // A quarter of sizeMax is the base unit for scaled sizes, for example 40 when sizeMax is
        // 160.
        int sizePartial = (sizeMax / 4);
        // An unknown direction, including a scale that is not two letters, gives a font-height
        // square, and an inline image of that kind is dropped with a warning.
        if (scaleDir.equals("X")) {
          imgHeight = fontHeight;
          imgWidth = fontHeight;
          if (inlineImage) {
            logWarning(
                "createImageItem(); can\'t determine image width from <scale> of : \'" +
                scale + "\'");
            return;
          }
        } else if (scaleDir.equals("B")) {
          // For direction B the height is half the base unit and the width is height times the
          // letter's multiplier over 2: with base 40 and letter L, height 20 and width 60.
          int xMult = 0;
          imgHeight = sizePartial / 2;
          xMult = 2;
          if (scaleLetter.equals("L")) {
            xMult = 6;
          } else if (scaleLetter.equals("M")) {
            xMult = 4;
          } else if (scaleLetter.equals("S")) {
            xMult = 3;
          } else if (scaleLetter.equals("T")) {
            xMult = 2;
          }

          imgWidth = (imgHeight * xMult) / 2;

        } else {
          boolean landscape = scaleDir.equals("S");
          boolean portrait = scaleDir.equals("L");
          boolean square = scaleDir.equals("P");

          if (! (landscape || portrait || square)) {
            logWarning(
                "createImageItem(); can\'t determine image size from <scale> of: " +
                scale);
            return;
          }

          // Size letters L, M, S and T multiply the base unit by 4, 3, 2 and 1; any other letter
          // leaves it unchanged.
          if (scaleLetter.equals("L")) {
            sizePartial *= 4;
          } else if (scaleLetter.equals("M")) {
            sizePartial *= 3;
          } else if (scaleLetter.equals("S")) {
            sizePartial *= 2;
          } else if (scaleLetter.equals("T")) {
            sizePartial *= 1;
          }

          if (landscape) {
            imgHeight = sizePartial;
            imgWidth = sizePartial;
          } else {
            // 80% of the size, rounded
            int partial1 = sizePartial * 8;
            // partialdiff is the remainder of sizePartial*8 divided by 10, so 5 or more rounds up;
            // with base 24 and letter M, 72*8 = 576 gives 57 with remainder 6, rounded to 58.
            partial1 /= 10;
            int partial2 = sizePartial * 8;
            int partialdiff = partial2 - (partial1 * 10);
            if (partialdiff >= 5) {
              partial1++;
            }

            // Direction L keeps the full size as width with 80 percent as height, and direction P
            // does the reverse; direction S gives a square.
            if (portrait) {
              imgWidth = sizePartial;
              imgHeight = partial1;
            } else {
              imgWidth = partial1;
              imgHeight = sizePartial;
            }

          }
        }
      } else {
        // Without a scale or with "NONE" the image is a font-height square.
        imgHeight = fontHeight;
        imgWidth = fontHeight;
      }

      int source_code;
      // Only icon images look in the character or smiley indexes, chosen by their source path;
      // every other image is looked up among the temporary images.
      if (imgIcon == true) {
        if (indxOfChar > -1) { // injected char images
          source_code = 1;
        } else if (indxOfSmiley > -1) { // injected smiley images
          source_code = 2;
        } else { // any other source
          source_code = 3;
        }
      } else {
        source_code = 3;
      }

      Image imgItem = null;
      try {
        if (1 == source_code) {
          imgItem = findCharImage(source);
        } else if (2 == source_code) {
          imgItem = findSmileyImage(source);
        } else {
          imgItem = findTemporaryImage(path, source);
        }
      } catch (Exception nue) {
        // A failed lookup leaves imgItem null, which the code below handles as a missing image.
        logError(nue.getMessage() + ";createImageItem(); accessing image index or store");
      }

      if (imgItem == null) {
        // A missing image with no alt text shows "missing image" instead.
        if (altText == null) {
          altText = "missing image";
        }
      }

      String imageTitle = "?";
      try {
        // When an image is found the title stays "?"; otherwise the alt text is cut to the
        // characters whose running width fits in imgWidth.
        if (imgItem == null) {
          // fit the alt text into the image width and pad it with spaces
          String offset = " ";
          String altTitle = "?";

          int maxWidth = 0;
          int totalWidth = 0;
          int altCount = 0;
          String trimmedText = "";

          for (int j = 0; j < altText.length(); j++) {
            trimmedText = altText.substring(j, j + 1);
            maxWidth = font.stringWidth(trimmedText);
            totalWidth += maxWidth;
            if (totalWidth <= imgWidth) {
              altCount++;
            }
          }

          if (altCount > 0) {
            altTitle = altText.substring(0, altCount);
          }

          int offsetWidth = font.stringWidth(offset);
          // Pads with spaces when the full alt text plus one space is narrower than the image:
          // with imgWidth 60, text width 30 and space width 4, freeSpace is 7, giving 4 spaces
          // before and 3 after; a single free space goes after.
          if ( (totalWidth + offsetWidth) < imgWidth) {
            int freeSpace = (imgWidth - totalWidth) / offsetWidth;
            int divide = freeSpace / 2;
            if (freeSpace == 1) {
              altTitle = altTitle + offset;
            } else {
              StringBuffer buf = new StringBuffer(20);
              for (int i = 0; i < (freeSpace - divide); i++) {
                buf.append(offset);
              }
              buf.append(altTitle);
              for (int i = 0; i < divide; i++) {
                buf.append(offset);
              }
              altTitle = buf.toString();
            }
          }
          imageTitle = altTitle;

        }
      } catch (Exception bye) {
        logError(bye.getMessage() + ";createImageItem(); working out imageTitle");
      }

      // Animated images become sprites when loaded or load placeholders when not; every other
      // image becomes a WorldObject built with the placeholder styles.
      if (animated) {
        TitledSprite spriteItem = null;

        if (imgItem != null) {

          Sprite aSprite = null;
          try {
            // The sprite is built with the computed image size.
            aSprite = SpriteFactory.createSprite(imgItem, imgWidth, imgHeight);

            // Inline images advance the current line by their width; other images take a line of
            // their own and reset the width after being added.
            if (inlineImage) {
              if (linked) {
                spriteItem = new TitledSprite(world, imageTitle, aSprite,
                    AppContext.animatedTitleLinked);
              } else {
                spriteItem = new TitledSprite(world, imageTitle, aSprite,
                    AppContext.animatedTitle);
              }

              addItemToList(spriteItem, type);
              adjustWidth(imgWidth, type);

            } else {
              if (linked) {
                spriteItem = new TitledSprite(world, imageTitle, aSprite,
                    AppContext.animatedLinked);
              } else {
                spriteItem = new TitledSprite(world, imageTitle, aSprite,
                    AppContext.animatedPlain);
              }

              addItemToList(spriteItem, type);
              resetWidth(type);
            }

            spriteItem.setTitle(source, target, code);

            if (linked) {

              // Selectable images get a Select command, and the listener follows the item type: 2
              // and 3 use the chat screen, 4 to 6 the question screen.
              spriteItem.setDefaultCommand(
                  new Command("Select", Command.ITEM, 3));

              if ( (2 == type) ||
                  (3 == type)) {
                spriteItem.setCommandListener(world.chatScreen);
              } else if ( (4 <= type) && (7 > type)) {
                spriteItem.setCommandListener(world.questionScreen);
              }

            }

            log("createImageItem() -- animating: " + ClassNames.getNullLabel());

          } catch (Exception e) {
            logError(e.getMessage() +
                ";createImageItem(); creating new MJSpriteItem from cached image");
            return;
          }

        } else {

          /*
           * Image is not in the store:
           * we are creating a MJSpriteItemPlaceholderItem instead
           */
          IconLoadTask spriteItemPlaceholder = null;
          try {

            if (inlineImage) {

              if (linked) {
                spriteItemPlaceholder = new IconLoadTask(
                    world, imageTitle, imgItem,
                    AppContext.animatedTitleLinkedPlaceholder);

              } else {
                spriteItemPlaceholder = new IconLoadTask(
                    world, imageTitle, imgItem,
                    AppContext.animatedTitlePlaceholder);
              }

              addItemToList(spriteItemPlaceholder, type);
              adjustWidth(imgWidth, type);

            } else {

              if (linked) {
                spriteItemPlaceholder = new IconLoadTask(
                    world, imageTitle, imgItem,
                    AppContext.animatedLinkedPlaceholder);
              } else {
                spriteItemPlaceholder = new IconLoadTask(
                    world, imageTitle, imgItem,
                    AppContext.animatedPlaceholder);
              }

              addItemToList(spriteItemPlaceholder, type);
              resetWidth(type);

            }

            log("createImageItem(): placeholder has itemType: " +
                type + "; name: " + source);
            // The placeholder is configured with the path, name, alt text, size, index source and
            // item type; the found flag passed here is false, since this branch runs only when no
            // image was loaded.
            spriteItemPlaceholder.configure(path, source, altText, inlineImage,
                imgWidth, imgHeight, (imgItem !=
                null),
                source_code,
                type, target, code);

            if (linked) {
              spriteItemPlaceholder.setDefaultCommand(new Command("Select", Command.ITEM, 3));

              if ( (2 == type) ||
                  (3 == type)) {
                spriteItemPlaceholder.setCommandListener(world.chatScreen);
              } else if ( (4 <= type) &&
                  (7 > type)) {
                spriteItemPlaceholder.setCommandListener(world.questionScreen);
              }

            }

          } catch (Exception e) {
            logError(e.getMessage() +
                ";createImageItem(); creating new MJSpriteItemPlaceholderItem");
          }
        }

      } else {
        WorldObject worldItem = null;
        try {
          if (inlineImage) {
            if (linked) {
              worldItem = new WorldObject(world, imageTitle,
                  imgItem,
                  AppContext.animatedTitleLinkedPlaceholder);

            } else {
              worldItem = new WorldObject(world, imageTitle,
                  imgItem,
                  AppContext.animatedTitlePlaceholder);
            }

            addItemToList(worldItem, type);
            adjustWidth(imgWidth, type);

          } else {

            if (linked) {
              worldItem = new WorldObject(world, imageTitle, imgItem,
                  AppContext.animatedLinkedPlaceholder);
            } else {
              worldItem = new WorldObject(world, imageTitle, imgItem,
                  AppContext.animatedPlaceholder);
            }

            addItemToList(worldItem, type);
            resetWidth(type);
          }
          // Configured after being added to the list; the list holds this same item, so the
          // settings apply to what is later displayed.
          worldItem.configure(path, source, altText, inlineImage, imgWidth,
              imgHeight, (imgItem != null), source_code, type, target, code);

          if (linked) {
            worldItem.setDefaultCommand(new Command("Select", Command.ITEM, 3));

            if ( (2 == type) ||
                (3 == type)) {
              worldItem.setCommandListener(world.chatScreen);
            } else if ( (4 <= type) &&
                (7 > type)) {
              worldItem.setCommandListener(world.questionScreen);
            }
          }

        } catch (Exception e) {
          logError(e.getMessage() +
              ";createImageItem(); creating new MJIconItem");
          return;
        }

      }

    } catch (Exception ce) {
      logError(ce.getMessage() + ";createImageItem()");
    }
  }

  private Image findImage(String path, ImageIndex index, String storeName) {
    // Returns null for any null argument, a missing or empty index, or a name not in the index.
    if (path == null) {
      return null;
    }
    if (index == null) {
      return null;
    }
    if (storeName == null) {
      return null;
    }

    Image imgItem = null;
    try {
      int recordID = -1;
      ItemList infoList = index.entries;

      if (infoList == null) {
        return null;
      }

      int listCount = infoList.size;
      if (listCount == 0) {
        return null;
      }

      NamedCount userImageInfo;
      // Linear search in index order; the first entry whose name equals path gives the record id
      // used for the record store.
      for (int i = 0; i < listCount; i++) {
        userImageInfo = (NamedCount) infoList.get(i);
        if (null == userImageInfo) {
          continue;
        }

        if (path.equals(userImageInfo.name)) {
          recordID = userImageInfo.count;
          break;
        }
      }

      if (recordID > -1) {
        log("findImage() -- found: " + path);
        try {
          imgItem = RecordStores.loadImage(storeName, recordID, path);
        } catch (Exception nurface) {
          logError(nurface.getMessage() + ";findImage(); loading image from image cache");
        }

        // A name found in the index whose record fails to load is warned about and yields null.
        if (imgItem == null) {
          logWarning("findImage(); could not load image matching record id " +
              recordID);
        }

      }

    } catch (Exception e) {
      logError(e.getMessage() + ";findImage()");
    }

    return imgItem;
  }

  private Image findCharImage(String path) {
    Image imgItem = null;
    try {
      // Character and smiley images are looked up by file name alone, without the path.
      imgItem = findImage(path, world.charIndex, "mjcis");
    } catch (Exception e) {
      logError(e.getMessage() + ";findCharImage()");
    }

    return imgItem;
  }

  private Image findSmileyImage(String path) {
    Image imgItem = null;
    try {
      imgItem = findImage(path, world.smileyIndex, "mjsis");
    } catch (Exception e) {
      logError(e.getMessage() + ";findSmileyImage()");
    }

    return imgItem;
  }

  private Image findTemporaryImage(String path, String source) {
    Image imgItem = null;
    try {
      // Temporary images are keyed by path and file name together.
      imgItem = findImage(path + source, world.mTemporaryImageIndex, "mjtis");
    } catch (Exception e) {
      logError(e.getMessage() + ";findTemporaryImage()");
    }

    return imgItem;
  }

  public final void createLinkItem(ItemHolder aItemHolder) {

    try {
      int type = aItemHolder.itemType;
      Font usedFont;

      usedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      // Links only exist for types 2 to 6, the chat and question types; any other type is dropped
      // with a warning.
      if ( (1 >= type) || (7 <= type)) {
        logWarning("createLinkItem(); can\'t decide which screen to add link to!");
        return;
      }

      ChoiceList data = aItemHolder.data;
      String text = data.text;
      String target = data.target;
      String code = data.code;

      int style = data.style.colourIndex;
      int align = data.style.alignment;
      NumberedItem aLink = null;

      // A code not starting with "-" first adds a number icon built from "Images/MW/Char/num_"
      // plus the code; an empty code uses "blank" as the code.
      if ( (code != null) && !code.startsWith("-")) {
        String linkName = "";
        if (code.length() == 0) {
          code = "blank";
        } else {
          linkName = code;
        }
        // icon for the link's number
        StringBuffer imgSrc = new StringBuffer(100);
        imgSrc.append("Images/MW/Char");
        imgSrc.append("/num_");
        imgSrc.append(code);

        // The icon goes through createImageItem like any parsed image, so it is sized and placed
        // on the line before the link text.
        ItemHolder itemH = new ItemHolder(type,
            2,
            imgSrc.toString(),
            "MC",
            "gif",
            linkName, "1");
        try {
          createImageItem(itemH);
          // After the icon the link's alignment becomes 3.
          align = 3;
        } catch (Exception ne) {
          logError(ne.getMessage() + ";createLinkItem(); failed to create link icon");
        }
      }

      // Link styles exist for alignments 1 and 3 and colours 3 and 5; other values fall back to
      // the matching colour-3 style with a warning.
      if (1 == align) {
        if (3 == style) {
          aLink = new NumberedItem(text, target, code, 1,
              AppContext.linkStyleAlign1Col3);
        } else if (5 == style) {
          aLink = new NumberedItem(text, target, code, 1,
              AppContext.linkStyleAlign1Col5);
        } else {
          logWarning("createLinkItem(); invalid link colour");
          aLink = new NumberedItem(text, target, code, 1,
              AppContext.linkStyleAlign1Col3);
        }
      } else if (3 == align) {
        if (3 == style) {
          aLink = new NumberedItem(text, target, code, 1,
              AppContext.linkStyleAlign3Col3);
        } else if (5 == style) {
          aLink = new NumberedItem(text, target, code, 1,
              AppContext.linkStyleAlign3Col5);
        } else {
          logWarning("createLinkItem(); invalid link colour");
          aLink = new NumberedItem(text, target, code, 1,
              AppContext.linkStyleAlign3Col3);
        }
      } else {
        logWarning("createLinkItem(); invalid alignment");
        aLink = new NumberedItem(text, target, code, 1,
            AppContext.linkStyleAlign3Col3);
      }

      aLink.setLayout(17152);
      aLink.setFont(usedFont);
      // The default command carries the link text as its label.
      aLink.setDefaultCommand(new Command(text, Command.ITEM,
          3));

      if ( (2 == type) || (3 == type)) {
        aLink.setCommandListener(world.chatScreen);
      } else if ( (4 <= type) && (7 > type)) {
        aLink.setCommandListener(world.questionScreen);
      }

      addItemToList(aLink, type);
      // The line advances by the text width in the link's own font plus 2 pixels, on top of the
      // gap adjustWidth adds.
      adjustWidth(aLink.style.font.stringWidth(text) + 2,
          type);

    } catch (Exception ce) {
      logError(ce.getMessage() + ";createLinkItem()");
    }

  }

  private void createBreakItem(int type) {
    try {
      String text = " ";
      // A break adds a one-space item only when a space still fits on the line; for example a full
      // line with 0 pixels left gets no item.
      int spaceWidth = font.stringWidth(text);
      int remaining = remainingWidth(type);
      // only add a blank item if there is room for a space on the line
      if (remaining >= spaceWidth) {
        StringItem lineBreak = new StringItem(null, text,
            AppContext.lineBreakStyle);

        addItemToList(lineBreak, type);
      }
      // The width is reset either way, so the next item always starts a new line.
      resetWidth(type);
    } catch (Exception ce) {
      logError(ce.getMessage() + ";createBRItem()");
    }
  }

  private void createNbspItem(ItemHolder aItemHolder) {

    try {
      int type = aItemHolder.itemType;
      // Non-breaking spaces are accepted only for types 2 to 6.
      if ( (1 >= type) || (7 <= type)) {
        logWarning(
            "createNBSPItem(); can\'t decide which screen to add <nbsp/> to!");
        return;
      }
      // A 2-pixel spacer as tall as the font; adjustWidth(4) then adds 4 plus its 2-pixel gap,
      // advancing the line by 6 pixels unless the line overflows.
      Spacer spacer = new Spacer(2, font.getHeight());
      spacer.setLayout(16384);

      addItemToList(spacer, type);
      adjustWidth(4, type);
    } catch (Exception e) {
      logError(e.getMessage() + ";createNBSPItem()");
    }
  }

  /**
   * Creates a multiple choice group from the grouped items.
   *
   * @param aItemHolder the parsed checkbox item
   */
  private void createCheckboxes(ItemHolder aItemHolder) {
    ChoiceGroup rbGroup = null;
    LinkItem linkItem = null;
    ChoiceList data = null;
    ItemList items = null;
    try {
      int type = aItemHolder.itemType;

      int cType;
      data = aItemHolder.data;
      cType = data.contentType;
      // Only content type 7 is accepted; other groups are refused with a warning.
      if (7 != cType) {
        logWarning("createCheckboxes(); item has incorrect type: " +
            cType);
        return;
      }

      // A null or empty list of entries adds nothing.
      if ( (items = data.items) == null) {
        logWarning("createCheckboxes(); no grouped items");
        return;
      }

      int count = items.size;
      if (count == 0) {
        logWarning("createCheckboxes(); no grouped items");
        return;
      }

      // Entries that are null or have no label are skipped. Selection uses the box's position in
      // the group.
      rbGroup = new ChoiceGroup(null, 2, AppContext.checkboxGroupStyle);
      ServerEntry entry;
      String gLabel;
      boolean gSelected;
      String gCode;
      for (int i = 0; i < count; i++) {

        entry = (ServerEntry) items.get(i);
        if (entry != null) {
          gLabel = entry.name;
          gCode = entry.url;
          gSelected = entry.enabled;

          if (gLabel != null) {

            linkItem = new LinkItem(gLabel, gCode, 2);
            // insertItem returns the position of the new box, which setSelectedIndex uses so
            // skipped entries do not shift the selection.
            int index = rbGroup.insertItem(linkItem, AppContext.checkboxStyle);

            if (gSelected) {
              rbGroup.setSelectedIndex( (index), true);
            }
          }
        }
      }
      // The whole group is added as one item and does not change the line width.
      addItemToList(rbGroup, type);
    } catch (Exception e) {
      logError(e.getMessage() + ";createCheckboxes()");
    }
  }

  /**
   * Creates an exclusive choice group from the grouped items.
   *
   * @param aItemHolder the parsed radio button item
   */
  private void createRadiobuttons(ItemHolder aItemHolder) {

    ChoiceGroup rbGroup = null;
    LinkItem linkItem = null;
    ChoiceList data = null;
    ItemList items = null;
    try {
      int type = aItemHolder.itemType;

      int cType;
      data = aItemHolder.data;
      cType = data.contentType;
      // Only content type 6 is accepted; other groups are refused with a warning.
      if (6 != cType) {
        logWarning("createRadiobuttons(); item has incorrect type: " +
            cType);
        return;
      }

      if ( (items = data.items) == null) {
        logWarning("createRadiobuttons(); no grouped items");
        return;
      }

      int count = items.size;
      if (count == 0) {
        logWarning("createRadiobuttons(); no grouped items");
        return;
      }

      // Entries that are null or have no label are skipped; each remaining entry becomes one
      // button.
      rbGroup = new ChoiceGroup(null, 1, AppContext.radioGroupStyle);
      ServerEntry entry;
      String gLabel;
      boolean gSelected;
      String gCode;
      for (int i = 0; i < count; i++) {
        entry = (ServerEntry) items.get(i);
        if (entry != null) {
          gLabel = entry.name;
          gCode = entry.url;
          gSelected = entry.enabled;

          if (gLabel != null) {

            linkItem = new LinkItem(gLabel, gCode, 1);
            int index = rbGroup.insertItem(linkItem, AppContext.radioStyle);

            // Each button's selection is set to the entry's enabled value, true or false, at the
            // position insertItem returned.
            if (gSelected) {
              rbGroup.setSelectedIndex(index, true);
            } else {
              rbGroup.setSelectedIndex(index, false);

            }
          }
        }
      }
      // The group is added as one item and does not change the line width.
      addItemToList(rbGroup, type);
    } catch (Exception e) {
      logError(e.getMessage() + ";createRadiobuttons()");
    }
  }

  private static int getMargin() {
    // Fixed margin subtracted from the screen width for layout.
    return 2;
  }

  public final int getAvailableWidth() {
    // For example, a 176-pixel screen leaves 174 pixels for items.
    return getScreenWidth() - getMargin();
  }

  private int currentWidth( int type) {
    int width = 0;
    
    // Only chat types report their used width; question types always return 0 and other types
    // return 0 with a warning.
    if ( (2 == type) || (3 == type)) {
      width = chatWidth;
    } else if ( (4 <= type) && (7 > type)) {
      width = 0;
    } else {
      logWarning("currentWidth(); invalid itemType: " + type);
    }
    
    return width;
  }

  private int
      remainingWidth(int type) {
    int maxWidth = getAvailableWidth();
    int remaining = 0;
   
    // Room left on the current line, clamped at 0 with a warning; for example 174 available and
    // 160 used leaves 14.
    if ( (2 == type) || (3 == type)) {
      remaining = maxWidth - chatWidth;
      if (remaining < 0) {
        remaining = 0;
        logWarning("ChatBase.remainingWidth chat/info width went -ve; returned: " +
            remaining);
      }
    } else if ( (4 <= type) && (7 > type)) {
      remaining = maxWidth - questionWidth;
      if (remaining < 0) {
        remaining = 0;
        logWarning(
            "ChatBase.remainingWidth question width went -ve; returned: " +
            remaining);
      }
    } else {
      // Types outside 2 to 6 get no room at all.
      logWarning("remainingWidth(); invalid itemType: " + type);
    }

    return remaining;
  }

  private void adjustWidth(int width, int type) {
    int maxWidth = getAvailableWidth();
    int newWidth;

    // Adds the item width plus a 2-pixel gap; if the sum reaches the available width, the item
    // counts as starting a new line: with 174 available, 160 used and a 20-pixel item the width
    // becomes 24, while 100 used gives 122.
    if ( (2 == type) || (3 == type)) {
      newWidth = chatWidth + width;
      if (newWidth >= maxWidth) {
        newWidth = width + 2;
      }
      newWidth += 2;
      chatWidth = newWidth;
    } else if ( (4 <= type) && (7 > type)) {
      newWidth = questionWidth + width;
      if (newWidth >= maxWidth) {
        newWidth = width + 2;
      }
      newWidth += 2;
      questionWidth = newWidth;
    } else {
      logWarning("adjustWidth(); invalid itemType: " + type);
    }

  }

  private void resetWidth(int type) {

    // Starts a new line for the given screen; types outside 2 to 6 are only logged.
    if ( (2 == type) || (3 == type)) {
      chatWidth = 0;
    } else if ( (4 <= type) && (7 > type)) {
      questionWidth = 0;
    } else {
      logWarning("resetWidth(); invalid itemType: " + type);
    }

  }

  /**
   * Processes a status message: its code selects which status call is made.
   */
  private void processSpecialItem(TypedMessage typedMsg) {
    // Defaults let the error log show a code and text even when reading the message fails.
    int code = -1;
    String text = "unknown";
    try {
      code = typedMsg.code;
      boolean isOn = typedMsg.on;
      text = typedMsg.text;
      // Codes 1 to 4 switch a status kind on or off. 5 clears the status and 6 shows an error.
      // Any other code is only logged.
      switch (code) {
        case 1:
          if (isOn) {
            notifyConnected();
          } else {
            notifyDisconnected();
          }
          break;

        case 2:
          if (isOn) {
            notifyCreateSuccess(text);
          } else {
            notifyCreateFailure(text);
          }
          break;

        case 3:
          if (isOn) {
            notifyLoginSuccess(text);
          } else {
            notifyLoginFailure(text);
          }
          break;

        case 4:
          if (isOn) {
            enterQuestionMode();
          } else {
            exitQuestionMode();
          }
          break;

        case 5:
          clearStatus();
          break;

        case 6:
          showError(text);
          break;

        default:
          log("Unknown Status in processSpecialItem");
          break;
      }

    } catch (Exception ne) {
      logError(ne.getMessage() +
          ";processSpecialItem(); failed to process type: " + code +
          ", msg: " + text);
    }
    return;
  }

  public abstract void notifyConnected();

  public abstract void notifyDisconnected();

  public abstract void notifyCreateSuccess(String s);

  public abstract void notifyCreateFailure(String s);

  public abstract void notifyLoginSuccess(String s);

  public abstract void notifyLoginFailure(String s);

  public abstract void enterQuestionMode();

  public abstract void exitQuestionMode();

  public abstract void clearStatus();

  public abstract void showError(String s);

  /**
   * refreshChat and refreshQuestions call this once per non-null item in list order; a
   * RecordException ends the current pass and is logged.
   */
  public abstract void displayItem(Item item) throws RecordException;

  /**
   * removeChatItems calls this once per item when an array is taken off the screen.
   */
  public abstract int removeItem(Item item) throws RecordException;

  /**
   * Called by refreshChat before it drops more than 10 waiting arrays from chatList.
   */
  public abstract void trimChatList() throws RecordException;

  /**
   * All line widths and image sizes are derived from this value.
   */
  public abstract int getScreenWidth();

  /**
   * The return value tells refreshChat whether it has to call hideProgress afterwards.
   */
  public abstract boolean showProgress(String title,
      String msg,
      int timeout,
      MvcController screen);

  public abstract void hideProgress();

  public final void refreshChat() {
    // Returns at once while MojoWorld.questionMode is set. refreshQuestions works only when it is
    // set.
    if (MojoWorld.questionMode) {
      return;
    }

    // Holding the chat lock keeps parsing from changing the arrays and indexes while they are
    // shown or removed.
    synchronized (chatList) {

      try {

        // Skipped while a parse is adding items, so a half-built section is not shown; the refresh
        // then waits until finishParsing clears dirty.
        if (!dirty) {

          ItemList rowItems;
          // total number of infoArrays
          int chatSize = chatList.size;
          // Allows 500 ms per ten new items, with at least 500 and at most 3000: 5 adds give 500
          // with no message, 35 give 1500 and 70 are capped at 3000.
          int addsSinceRefresh = chatAddCount - lastChatAddCount;
          int timeFactor = 0;
          timeFactor = (addsSinceRefresh / 10);
          if (timeFactor == 0) {
            timeFactor = 1;
          }
          int duration = 500 * (timeFactor);
          if (duration > 3000) {
            duration = 3000;
          }
          boolean isShowing = false;
          if (timeFactor == 1) {
            isShowing = showProgress(null, null, duration, world.chatScreen);
          } else {
            isShowing = showProgress(null, "Updating the display.\nPlease wait...",
                duration, world.chatScreen);
          }

          // Once 10 or more arrays exist, the oldest shown arrays are taken off the screen until
          // fewer than 9 shown arrays remain ahead of chatCleanupIndex; with chatDisplayEnd 12 and
          // chatCleanupIndex 0, arrays 0 to 3 are removed.
          if (10 <= chatSize) {

            // remove displayed arrays while more than 9 are waiting to be cleaned up
            while ((chatDisplayEnd - chatCleanupIndex) >= 9) {
              if (!isShowing) {
                isShowing = showProgress(null,
                    "Updating the display.\nPlease wait...", 500,
                    world.chatScreen);

              }
              rowItems = (ItemList) chatList.get(chatCleanupIndex);
              // The removed arrays stay in chatList, emptied, until cleanupChatList drops them.
              chatCleanupIndex++;
              removeChatItems(rowItems);
            }

          }
          if ((addsSinceRefresh > 10) && (!isShowing)) {
            isShowing = showProgress(null,"Updating the display.\nPlease wait...", 500, world.chatScreen);
          }

          // Counting restarts here, so the next refresh measures only items added after this one.
          lastChatAddCount = chatAddCount;

          // too many arrays waiting: keep only the last 10
          int difference = infoArrayCount - chatDisplayEnd;
          if (difference > 10) {
            try {
              chatCleanupIndex = Math.max(0, (infoArrayCount - 10));
              chatDisplayEnd = chatCleanupIndex;
              trimChatList();
              cleanupChatList(false); // remove stored item references
            } catch (RecordException laj) {
              logWarning(laj.getMessage() +
                  " -- removing items in getChatContent()");
            }
          }

          // display all arrays that haven't been displayed yet
          try {
            ItemList currentList;

            // Shows every array after the last shown one, up to the one receiving items, in order;
            // a RecordException stops this loop and is logged.
            while (chatDisplayEnd < infoArrayCount) {
              chatDisplayEnd++;
              currentList = (ItemList) chatList.get(chatDisplayEnd);
              int itemCount = currentList.size;

              Item item = null;
              for (int j = 0; j < itemCount; j++) {
                item = (Item) currentList.get(j);
                if (item != null) {
                  displayItem(item);
                } else {
                  logWarning("getChatContent(); null item found!");
                }
              }
            }

          } catch (RecordException laj) {
            logError(laj.getMessage() + ";getChatContent(); adding items");
          } 

        // Hides the progress display only when this refresh showed it.
        if (isShowing) {
            hideProgress();
        }
        } else {
          logWarning("getChatContent(); Dirty flag set!?!");
        }

      } catch (Exception e) {
        logError(e.getMessage() + ";getChatContent()");
      }
    }

  }

  public final void refreshQuestions() {

    // Works only in question mode and shows the whole question list on every call, not only items
    // added since the last refresh.
    if (MojoWorld.questionMode) {

      int itemCount = 0;
      try {

        lastQuestionAddCount = questionAddCount;

        // Locks the list object current at this moment; a question reset during parsing swaps in a
        // new list.
        synchronized (questionList) {
          try {
            Item item = null;

            itemCount = questionList.size;
            for (int i = 0; i < itemCount; i++) {
              item = (Item) questionList.get(i);
              if (item != null) {
                displayItem(item);
              } else {
                logWarning("getQuestionContent(); null item found!");
              }
            }

          } catch (RecordException laj) {
            logError(laj.getMessage() + ";getFormContent(); adding items");
          }
        }
      } catch (Exception e) {
        logError(e.getMessage() + ";getQuestionContent()");
      }
    }
  }

  public final void removeChatItems(ItemList itemsToDelete) {

    try {

      Item item = null;
      int size = itemsToDelete.size;
      // Null entries are skipped with a warning; each item is removed from the display in list
      // order.
      for (int i = 0; i < size; i++) {

        item = (Item) itemsToDelete.get(i);
        if (item != null) {
          removeItem(item);
        } else {
          logWarning("removeChatItems(); null item found");
        }

      }
      // The array is emptied only after every item was removed; a RecordException skips this, and
      // cleanupChatList later clears what remains.
      itemsToDelete.clear();

    } catch (RecordException laj) {
      logError(laj.getMessage() + ";removeChatItems()");
    }

  }

  /**
   * showMessage calls this after the question screen has been given its details.
   */
  public abstract void switchToQuestionScreen();

}
