/*
 * A focusable text item for phone keypads: numeric-only fields are edited in place by multi-tap
 * letter cycling or direct digit entry, while other fields hand editing to a native TextBox. In
 * handleKeyAction a key press sets pendingChar. That character goes into the text through
 * commitPendingChar when a different key is pressed, when animate finds 1000 ms without a press,
 * or when getString is called. commitPendingChar inserts at caretIndex and calls setString, which
 * masks passwords, clamps the caret and toggles the Delete command. layout rebuilds the wrapped
 * lines and the caret-line fields (lineIndex, caretOffset, beforeText, afterText) that paint and
 * the arrow keys rely on. The lock field serializes the timed commit in animate with key handling.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MultiTapTextField extends StringItem
implements CommandListener, CommandHandler {

    /**
     * Added to the item by setConstraints when it is editable; updateCommands also adds or removes
     * it on the owner canvas as the caret reaches or leaves the start.
     */
    public static final Command DELETE_COMMAND = new Command("Delete",
    	Command.CANCEL, 1);
    
    /**
     * handleCommand clears the whole text to null when this command arrives.
     */
    public static final Command CLEAR_COMMAND = new Command("Clear",
    	Command.ITEM, 2);

    private int constraints;
    private int maxSize;
    /**
     * Sentinel meaning no multi-tap character is pending; it is also the glyph paint draws as the
     * caret.
     */
    private char emptyChar = '|';
    
	/**
	 * Flipped by animate at most every 500 ms while blinking is enabled and the field is editable.
	 */
	public boolean cursorVisible;
	private long lastBlinkTime;
	/**
	 * Content size recorded in layout before it is raised to the minimum size; paint uses it to
	 * put the caret just after the text.
	 */
	private int cursorWidth;
	private int cursorHeight;
    
    public String title;
    private boolean masked;
    /**
     * Real text of a masked field, while the inherited text holds one asterisk per character.
     */
    private String clearText;
    
    private boolean numericOnly;
    public boolean readOnly;
    public boolean blinkEnabled = true;
    private TextBox textBox;
    private CommandHandler listener;
    private Displayable screen;

	/**
	 * Values as used here: 1 capitalizes the next letter and drops to 0 after one commit, 2
	 * upper-cases every multi-tap letter, 3 inserts digits directly, and 4 makes arrow and soft
	 * keys return false. The '#' key cycles 0 to 3.
	 */
	public int inputMode;
	private boolean capitalizeNext;
	public char separatorChar = ';';

    /**
     * Character currently being cycled by repeated presses of one key; it is not yet part of the
     * text.
     */
    public char pendingChar = '|';
    /**
     * Time of the last multi-tap press; animate commits the pending char 1000 ms after it.
     */
    public long lastKeyTime;
	/**
	 * True from a key press until its release, so a held key is never committed by the timer.
	 */
	private boolean keyPending;

	/**
	 * The wrapped lines with the whitespace the wrapper swallowed added back, so their lengths add
	 * up to positions in text; caret navigation indexes into this array.
	 */
	private String[] wrapped;
	private int charWidth;
	/**
	 * caretIndex is the caret position in the whole text; caretOffset is its position within the
	 * current line.
	 */
	private int caretIndex, caretOffset;
	/**
	 * lineY stays equal to lineIndex times lineHeight and becomes cropY, which scrolls the caret
	 * line into view.
	 */
	private int lineIndex, lineY;
    /**
     * The current line split at the caret; paint draws the caret glyph between the two parts.
     */
    private String beforeText, afterText;
	private int beforeWidth, afterWidth;
	private String currentLine;	
	private int lineHeight;
    
    /**
     * Same key again with a char pending advances keyCycle through that key's string, wrapping
     * back to 0.
     */
    private int lastKey, keyCycle;

    /**
     * Indexed by the digit pressed; repeated presses cycle the string in order, ending with the
     * digit itself, e.g. '2' gives a, b, c, then 2.
     */
    private static final String[] MULTI_TAP_KEYS = {
	    " 0", ".,!?:/@_-+1", "abc2", "def3", "ghi4",
	    "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    private static final String HASH_KEYS = null;
    /**
     * Key table chosen for EMAILADDR, where keys 0 and 1 also offer the punctuation allowed in
     * addresses.
     */
    private static final String[] EMAIL_KEYS = {
	    ".-_@!#$%&'*+/=?^`{|}~0", ".-_@!#$%&'*+/=?^`{|}~1", "abc2", "def3", "ghi4",
	    "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };

    private String keyTable[];

    /**
     * linesValid false makes the next layout reset the caret to the end of the first line;
     * restoreCaret makes it place the caret at caretIndex instead.
     */
    private boolean linesValid, restoreCaret;
    private boolean noMultiTap;
    private boolean allowDecimal;
	private boolean emailMode;

	/**
	 * Guards the pending-char commit that animate performs against key handling on another thread.
	 */
	public final Object lock;

    public MultiTapTextField(String label, String initialText, int maxSize,
			     int constraints, Style style) {
        super(label, initialText, 3, style);
	lock = new Object();
	this.constraints = constraints;
	this.maxSize = maxSize;
        // A null label falls back to the title "Input" for the native TextBox.
        if (label != null) {
			title = label;
		} else {
			title = "Input";
		}
        // super has already stored the plain text; calling setString again moves it into clearText
        // and replaces text with asterisks.
        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
            masked = true;
            setString(initialText);
		}
        if ((constraints & TextField.NUMERIC) == TextField.NUMERIC &&
			(constraints & TextField.DECIMAL) != TextField.DECIMAL) {
            numericOnly = true;
		}	
	setConstraints(constraints);
    }

    /**
     * The TextBox starts from the unmasked text. Cancel is offered only when editable, and both
     * commands arrive at commandAction.
     */
    private void createTextBox() {
		String string = (masked ? clearText : text);
		textBox = new TextBox(title, string, maxSize, constraints);
		textBox.addCommand(AppContext.OK_COMMAND);
        if (!readOnly) {
			textBox.addCommand(AppContext.CANCEL_COMMAND);
		}
		textBox.setCommandListener(this);
	}

	/**
	 * Commits any pending multi-tap char first so the result includes it; returns "" instead of
	 * null.
	 */
	public final String getString() {
        if (pendingChar != emptyChar) {
            commitPendingChar();
		}
        if (masked) {
            return ((clearText == null) ? "" : clearText);
		}
		return ((text == null) ? "" : text);
	}

    private void setString(String string) {	
        if (textBox != null) {
			textBox.setString(string);
		}
        if (masked) {
			clearText = string;
			// For example "abc" is kept in clearText, and "***" goes on to be displayed.
			if (string != null) {
				int length = string.length();
				StringBuffer buffer = new StringBuffer(length);
                for (int len = 0; len < length; len++) {
					buffer.append('*');
				}
				string = buffer.toString();
			}
		}

        // Caret rules: null text puts it at 0, the first text set into an empty field puts it at
        // the end, and a caret past the new end is clamped.
        if (string == null) {
            caretIndex = 0;
        } else if (caretIndex == 0 && (text == null || text.length() == 0)) {
            caretIndex = string.length();
            caretOffset = caretIndex;
		} else if (caretIndex > string.length()) {
            caretIndex = string.length();
            caretOffset = caretIndex;
		}

        // Growth by more than one char, such as text coming back from the TextBox, marks the lines
        // invalid so layout re-places the caret.
        if (text != null && string != null && string.length() > text.length() +
			1) {
            caretOffset = string.length();
            linesValid = false;
		}

		updateCommands(string);
        
        setText(string);
        
		// Emptying the field in mode 1 capitalizes the next letter again.
		if ((string == null || string.length() == 0) && inputMode == 1) {
			capitalizeNext = true;
		}
	}

    /**
     * Changes the Delete command only on transitions: it is removed when the caret reaches the
     * start and added when the text was empty or the caret sits at 1; otherwise it is left
     * unchanged.
     */
    private void updateCommands(String string) {
		CommandCanvas canvas = getOwner();
        if (canvas != null && !readOnly) {
            if (string == null || caretIndex == 0) {
				canvas.removeCommand(DELETE_COMMAND);
			} else if (text == null || text.length() == 0 || 
					caretIndex == 1) {
				canvas.addCommand(DELETE_COMMAND);
			}
		}
	}

	private int size() {
		return ((text == null) ? 0 : text.length());
	}

    private void setCaretPosition(int value) {
        if (!laidOut) {
	    restoreCaret = true;
	    caretIndex = value;
	    return;
		}
        if (wrapped == null) {
	    return;
		}
	int length, width, offset;
	int index = 0;
	width = 0;
	length = 0;
	String string = null;
        for (offset = 0; offset < wrapped.length; offset++) {
	    string = wrapped[offset];
            if ((width += string.length()) >= value) {
		index = offset;
		length = string.length() - (width - value);
		break;
	    }
	}
	lineIndex = index;
	caretOffset = length;
	string = lines[index];
	currentLine = string;
	String newString;

        if (caretOffset < string.length()) {
            newString = string.substring(0, caretOffset);
            // A trailing newline belongs to the line but is kept out of afterText.
            if (string.length() > 1 && string.charAt(string.length() - 1) ==
				'\n') {
                if (string.length() - 1 > caretOffset) {
					afterText = string.substring(caretOffset,
							string.length() - 1);
                } else {
					afterText = "";
				}
			} else {
				afterText = string.substring(caretOffset);
			}
			afterWidth = font.stringWidth(afterText);
		} else {
			newString = string;
			afterText = "";
			afterWidth = 0;
		}
        beforeText = newString;
		beforeWidth = font.stringWidth(newString);
		cropY = lineIndex * lineHeight;
		lineY = cropY;
        repaint();
	}

    /**
     * Recomputes every mode flag from the constraints, starting again from the default key table.
     */
    public final void setConstraints(int constraints) {
	this.constraints = constraints;
	int val = constraints & TextField.CONSTRAINT_MASK;
	readOnly = (constraints & TextField.UNEDITABLE) ==
			TextField.UNEDITABLE;
        if (textBox != null) {
	    textBox.setConstraints(constraints);
		}
	keyTable = MULTI_TAP_KEYS;
        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
            masked = true;
		}
        // NUMERIC and PHONENUMBER disable multi-tap and start in mode 3, so digits go straight
        // into the text.
        if (val != TextField.NUMERIC &&
				val != TextField.PHONENUMBER) {
            noMultiTap = false;
        } else {
            noMultiTap = true;
	    inputMode = 3;
	    numericOnly = true;
		} 
        // DECIMAL behaves like NUMERIC, and '#' or '*' can also insert a single '.'.
        if (val == TextField.DECIMAL) {
            noMultiTap = true;
	    allowDecimal = true;
	    inputMode = 3;
		} else {
			allowDecimal = false;
		}
        if (val == TextField.EMAILADDR) {
	    emailMode = true;
	    keyTable = EMAIL_KEYS;
		}
		// When the 0x100000 bit is set, the field starts in mode 1 with the first letter
		// capitalized.
		if ((constraints & 0x100000) == 0x100000) {
			inputMode = 1;
			capitalizeNext = true;
		}
        // While focused, the item is detached before its commands change and attached again
        // afterwards, so the owner picks up the new command set.
        if (focused) {
			getOwner().detachItem(this);
		}
		removeCommand(DELETE_COMMAND);
        if (!readOnly) {
			addCommand(DELETE_COMMAND);
		}
		// Item commands, including Delete, are delivered to this object's handleCommand.
		commandHandler = this;
        if (focused) {
			getOwner().attachItem(this);
		}
	}

	public final void setInitialInputMode(String characters) {
        if (textBox == null) {
			createTextBox();
		}
		textBox.setInitialInputMode(characters);
	}

	/**
	 * Takes one of three paths: unfocused or read-only fields paint as a plain string item,
	 * focused numericOnly fields draw each line with the caret glyph inside the caret line, and
	 * other fields paint normally with the glyph after the content.
	 */
	public final void paint(int x, int y, int leftBorder, int rightBorder,
			Graphics g) {
        if (!focused || readOnly) {
			super.paint(x, y, leftBorder, rightBorder, g);
	    return;
		}
		String string;
		int leftX, rightX, newX, centerX;
        if (focused && numericOnly) {
            g.setFont(font);
            g.setColor(color);
			centerX = 0;
            if (centered) {
                centerX = leftBorder + (rightBorder - leftBorder) /
					2;
			}
            if (text != null) {
                for (int index = 0; index < lines.length; index++) {
                    if (index == lineIndex) {
                        if (rightAligned) {
                            g.drawString(afterText, rightBorder, y,
								Graphics.RIGHT | Graphics.TOP);
                            if (cursorVisible) {
								// With right alignment, afterText sits flush right, the caret lies
								// left of it and beforeText is left of the caret, with a gap of
								// one caret width.
								g.drawChar(pendingChar, rightBorder -
										afterWidth, y, Graphics.RIGHT |
										Graphics.TOP);
							}
                            g.drawString(beforeText, rightBorder -
									afterWidth - charWidth, y,
									Graphics.RIGHT | Graphics.TOP);
                        } else if (centered) {
							// Centering the whole caret line, e.g. beforeWidth 20, charWidth 6,
							// afterWidth 10 and centerX 60, gives leftX 42, the caret at 62 and
							// afterText at 68.
							leftX = centerX - (beforeWidth + charWidth +
									afterWidth) / 2;
                            g.drawString(beforeText, leftX, y, Graphics.LEFT |
									Graphics.TOP);
							rightX = leftX + beforeWidth;
                            if (cursorVisible) {
								g.drawChar(pendingChar, rightX, y,
										Graphics.LEFT | Graphics.TOP);
							}
							newX = rightX + charWidth;
							g.drawString(afterText, newX, y, Graphics.LEFT |
									Graphics.TOP);
                        } else {
							leftX = x;
                            g.drawString(beforeText, leftX, y, Graphics.LEFT |
									Graphics.TOP);
							rightX = leftX + beforeWidth;
                            if (cursorVisible) {
								g.drawChar(pendingChar, rightX, y,
										Graphics.LEFT | Graphics.TOP);
							}
							newX = rightX + charWidth;
							g.drawString(afterText, newX, y, Graphics.LEFT |
									Graphics.TOP);
						}
					} else {
						string = lines[index];
                        if (rightAligned) {
                            g.drawString(string, rightBorder, y,
								Graphics.RIGHT | Graphics.TOP);
                        } else if (centered) {
                            g.drawString(string, centerX, y,
								Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawString(string, x, y, Graphics.LEFT |
									Graphics.TOP);
						}
					}
					// Only the first line starts at x; every later line starts at leftBorder.
					x = leftBorder;
					y += lineHeight;
				}
                return;
			}
            // With no text, only the caret glyph is drawn at the aligned position.
            if (cursorVisible) {
                if (rightAligned) {
                    g.drawChar(pendingChar, rightBorder, y, Graphics.RIGHT |
							Graphics.TOP);
                    return;
                } else if (centered) {
                    g.drawChar(pendingChar, centerX, y, Graphics.HCENTER |
							Graphics.TOP);
                    return;
				}
                g.drawChar(pendingChar, x, y, Graphics.LEFT | Graphics.TOP);
			}
            return;
		}
		super.paint(x, y, leftBorder, rightBorder, g);
        if (cursorVisible && focused) {
            if (text == null) {
                g.setFont(font);
                g.setColor(color);
			}
            // Moves the caret down to the last text line: the content height minus one font
            // height.
            if (cursorHeight > 0) {
				y += cursorHeight - font.getHeight();
			}
            if (centered) {
				newX = leftBorder + (rightBorder - leftBorder) / 2 +
						cursorWidth / 2 + 2;
				g.drawChar(pendingChar, newX, y, Graphics.LEFT |
						Graphics.TOP);
                return;
            } else if (rightAligned) {
                g.drawChar(pendingChar, rightBorder, y, Graphics.RIGHT |
						Graphics.TOP);
                return;
			}
			newX = x + (cursorWidth + 2);
			g.drawChar(pendingChar, newX, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Runs the superclass layout, then sets lineHeight, rebuilds wrapped from lines and recomputes
	 * the caret fields from the old caret position.
	 */
	public final void layout(int max, int min) {
		super.layout(max, min);
        if (font == null) {
			font = Font.getDefaultFont();
		}

        // Recorded before the minimum sizes below are applied, so the caret follows the real text
        // size.
        cursorWidth = contentWidth;
        cursorHeight = contentHeight;

        if (contentWidth < minWidth) {
            contentWidth = minWidth;
		}
        if (contentHeight < minHeight) {
            contentHeight = minHeight;
        } else if (contentHeight < font.getHeight()) {
            contentHeight = font.getHeight();
            cursorHeight = contentHeight;
		}
		// Includes verticalPadding. Caret and scroll positions are multiples of this value.
		lineHeight = font.getHeight() + verticalPadding;
        if (this.lines != null) {
			int count = this.lines.length;
			String[] newLines = new String[count];
            boolean isRedrawWrapped = wrapped != null;
			int charCount = 0;
            int textChars = text.length();
            int charIndex = 0;
            for (int index = 0; index < count; index++) {
                String line = lines[index];
                charCount += line.length();
                // keep the whitespace the line wrapping swallowed
                if (charCount < textChars) {
                    // For example, text "ab cd" wrapped as "ab" and "cd" gives "ab " and "cd",
                    // with charCount 3 after the first line.
                    char addChar = text.charAt(charCount);
                    if (addChar == ' ' || addChar == '\t' || addChar == '\n') {
					line = line + addChar;
					charCount += 1;
				}
			}
			newLines[index] = line;
                // If rewrapping moved characters from the caret's line up into this one, and the
                // caret was within the moved part, the caret moves up one line; its offset grows
                // by the old length of this line.
                if (isRedrawWrapped && lineIndex == (index + 1)
                        && index < wrapped.length) {
                    String wrappedLine = wrapped[index];
                    int offset = line.length() - wrappedLine.length();
                    if (wrappedLine.length() < line.length()) {
                        if (caretOffset <= offset) {
						lineIndex -= 1;
						caretOffset += wrappedLine.length();
						beforeWidth += font.stringWidth(wrappedLine);
					}
				}
			}
                if (restoreCaret) {
                    charIndex += line.length();
                    if (charIndex >= caretIndex) {
					restoreCaret = false;
					lineIndex = index;
                    setCaretLine(line, line.length() -
						(charIndex - caretIndex));
					cropY = lineIndex * lineHeight;
					lineY = cropY;
				}
                } else if (index == lineIndex) {

				currentLine = line;

                // A caret offset beyond this line carries into the next loop pass by incrementing
                // lineIndex; on the last line it is clamped to the end.
                if (caretOffset < 0) {
					caretOffset = 0;
				}
                if (caretOffset <= line.length()) {
					setCaretLine(line, caretOffset);
                } else if (index < lines.length - 1) {
					caretOffset -= line.length();
					lineIndex++;
					lineY += lineHeight;
				} else {
					setCaretLine(line, line.length());
				}
			}
		}
		wrapped = newLines;
	}
	int textLength = (text == null ? 0 : text.length());
        // Caret reset: it goes to the end of the first line, and caretIndex is set to match that
        // offset.
        if (!linesValid || caretIndex > textLength) {
		linesValid = true;
            if (text != null) {
			lineIndex = 0;
			String line = wrapped[lineIndex];
			int length = line.length();
                if (length > 0 && line.charAt(length - 1) == '\n') {
				line = line.substring(0, length - 1);
			}
			setCaretLine(line, length);
			caretIndex = caretOffset;
			lineY = 0;
                lines[0] = new StringBuffer().append(lines[0]).append(" ")
					.toString();
            } else {
			caretIndex = 0;
			lineIndex = 0;
			caretOffset = 0;
			beforeWidth = 0;
			lineY = 0;
			currentLine = null;
		}
	}
        // The crop rectangle covers just the caret line, which is the region the owner scrolls
        // into view.
        if (this.lines != null && this.lines.length > 0) {
		cropLeft = 0;
		cropY = lineY;
		cropWidth = contentWidth;
		cropHeight = lineHeight;
	}
        // Remembers the owner as the screen to return to when the TextBox closes.
        screen = getOwner();
}

    /**
     * Splits string at index, clamped to its length, into beforeText and afterText without any
     * trailing newline; "abc\n" at index 3 gives "abc" and "". afterWidth is measured only for
     * right or centered alignment, the only paint paths that read it.
     */
    private void setCaretLine(String string, int index) {
	currentLine = string;
        int length = string.length();
        if (index > length) {
	    index = length;
	}
	caretOffset = index;
	boolean newline = (length >= 1 && string.charAt(length - 1) == '\n');
        if (index == length || (newline == true && index == (length - 1)))
        {
	    if (newline) {
		beforeText = string.substring(0, length - 1);
            } else {
		beforeText = string;
	    }
	    afterWidth = 0;
	    afterText = "";
	} else {
	    beforeText = string.substring(0, caretOffset);
		if (newline) {
			afterText = string.substring(index, length - 1);
        } else {
			afterText = string.substring(index);
		}
        if (rightAligned || centered) {
			afterWidth = font.stringWidth(afterText);
		}
	}
	beforeWidth = font.stringWidth(beforeText);
    }

    public final String getTagName() {
	return "textfield";
    }

    public final void applyStyle(Style style) {
        super.applyStyle(style);
        if (font == null) {
		font = Font.getDefaultFont();
	}
    // A boolean at style key 29 overrides numericOnly.
    Boolean b = style.getBoolean(29);
    if (b != null) {
        numericOnly = b.booleanValue();
    }
		charWidth = font.charWidth(pendingChar);
}

    /**
     * Does nothing once the text has reached maxSize. Otherwise it inserts pendingChar at
     * caretIndex, advances the caret, updates capitalization, clears the pending char and pushes
     * the new text through setString.
     */
    private void commitPendingChar() {
        if (text != null && text.length() >= maxSize) {
	    return;
	}
	char keyChar = pendingChar;
	String string = (masked ? clearText : text);
        // In email mode letters and digits always pass. Punctuation is checked against the address
        // containing the caret, where addresses are separated by separatorChar.
        if (emailMode) {
	    char lc = Character.toLowerCase(keyChar);

	    boolean alnum;
            if (!(alnum = ((keyChar >= '0' && keyChar <= '9') ||
				(lc >= 'a' && lc <= 'z')))) {

		int atPos = -1;
		int pos = caretIndex;
		String substring = string;

		// true unless an '@' already precedes the caret in the current address
		boolean useAltTable;
                if ((useAltTable = (substring == null)) == false) {
		    int semi;
                    // Narrows to the segment holding the caret and makes pos relative to it;
                    // "a@b;cd" with caret 5 gives "cd" and pos 1.
                    while ((semi = substring.indexOf(separatorChar)) !=
					-1) 
                    {
			if (semi >= pos) {
			    substring = substring.substring(0, semi);
			    break;
			}
			substring = substring.substring(semi + 1);
			pos -= semi + 1;
		    }

                    useAltTable = !(((atPos = substring.indexOf('@')) !=
							-1) && (atPos < pos));
		}

                // Before any '@', most address punctuation is allowed, but '.' and '@' cannot
                // start the address and '@' is refused if the segment already has one. After an
                // '@', only '.', '_' and '-' are allowed.
                if (useAltTable) {
		    boolean firstChar = (substring == null ||
				pos == 0);

                    alnum = (".-_@!#$%&'*+/=?^`{|}~".indexOf(keyChar) !=
							-1 && ((keyChar != '.'
							|| !firstChar) &&
							(atPos == -1 ||
							keyChar != '@') &&
							(keyChar != '@' ||
							!firstChar)));
                } else {
                    alnum = ("._-".indexOf(keyChar) != -1);
		}

                if (!alnum) {
		    return;
		}
	    }
	}

	String newString;
        if (string == null) {
	    newString = "" + keyChar;
	} else {
	    newString = string.substring(0, caretIndex) + keyChar +
			string.substring(caretIndex);
	}
	caretIndex++;
	caretOffset++;
        // The branch runs for a space typed in mode 1 or while capitalizeNext is set, or for any
        // '.'; a '.' in email mode clears the flag rather than setting it.
        if (((inputMode == 1) || capitalizeNext) && keyChar == ' ' ||
				keyChar == '.') 
        {
            if (keyChar != '.' || !emailMode) {
			capitalizeNext = true;								
			} else {
				capitalizeNext = false;
			}
        } else {
		capitalizeNext = false;
	}
        // Mode 1 covers a single character and then falls back to mode 0.
        if (inputMode == 1) {
		inputMode = 0;
	}
	pendingChar = emptyChar;
	charWidth = font.charWidth(pendingChar);
	setString(newString);
        // Listeners are notified only when the owner is a Form.
        if (getOwner() instanceof Form) {
		notifyStateChanged();
        }
    }

    /**
     * Returns true only when the caret blink toggled, which tells the caller to repaint; the timed
     * commit happens under the lock.
     */
    public final boolean animate() {
        if (!focused) {
	    return false;
	}
		long time = System.currentTimeMillis();
    boolean cursor = false;
    synchronized(lock) {
        // A pending char is committed after 1000 ms without a new press, but not while a key is
        // held; handleKeyRelease clears keyPending.
        if (pendingChar != emptyChar && !keyPending) {
            if (time - lastKeyTime >= 1000) {
				commitPendingChar();
			}
		}
	}

    if (blinkEnabled && !readOnly) {
	if (time - lastBlinkTime > 500) {
		lastBlinkTime = time;
		cursorVisible = !cursorVisible;
		cursor = true;
	}
    }
    return cursor;
}

    // Game actions: 1 up, 6 down, 2 left, 5 right, 8 fire.
    // Key codes: -6 and -7 soft keys, -8 clear.
    public final boolean handleKeyAction(int keyCode, int gameAction) {

        // In mode 4, navigation from non-digit keys and both soft keys return false so the caller
        // can handle them.
        if (inputMode == 4) {
        	if ((gameAction == 1 &&
					keyCode != '2') ||
					(gameAction == 6 &&
					keyCode != '8') ||
					(gameAction == 2 &&
					keyCode != '4') ||
					(gameAction == 5 &&
					keyCode != '6') ||
					keyCode == -6 ||
					keyCode == -7)
			{
				return false;
			}
		}

		// Stays set until handleKeyRelease, which blocks the timed commit in animate.
		keyPending = true;
        // Fire from a key other than '5' commits any pending char, then runs the item's default
        // command.
        if (gameAction == 8 && keyCode != '5' &&
				itemDefaultCommand != null && commandHandler != null)
        {
            if (pendingChar != emptyChar) {
				commitPendingChar();
			}
			commandHandler.handleCommand(itemDefaultCommand, this);
			return true;
		}
        // Every path inside this block returns, so the code after it runs only for fields that are
        // not numericOnly.
        if (numericOnly) {
            if (inputMode == 4 && keyCode != '#')
            {
				showTextBox();
				return true;
			}
        synchronized(lock) {
            // '#' cycles the mode 0, 1, 2, 3 and back to 0, committing any pending char; in mode 0
            // with capitalization armed it only cancels the capitalization.
            if (keyCode == '#' && !noMultiTap && !readOnly) {
                if (capitalizeNext && inputMode == 0) {
							capitalizeNext = false;
                } else {
                    inputMode++;
				}
                if (inputMode > 3) {
					inputMode = 0;
				}
                if (pendingChar != emptyChar) {
					commitPendingChar();
				}
                if (inputMode == 1) {
					capitalizeNext = true;					
                } else {
					capitalizeNext = false;
				}
				return true;
			}

		int length = text == null ? 0 : text.length();
            if (inputMode == 3 && !readOnly) {
                if (keyCode >= '0' && keyCode <= '9') {
                    if (length >= maxSize) {
						return true;
					}
					// Converts the key code to its digit character, e.g. '7' gives 7 and then '7'.
					pendingChar = ("" + (keyCode - '0')).charAt(0);
					commitPendingChar();
					return true;
				}
                if (allowDecimal && length < maxSize &&
					(keyCode == '#' ||
						keyCode == '*') &&
						text.indexOf('.') == -1)
				{
					pendingChar = '.';
					commitPendingChar();
					return true;
				}
			}
                if (!noMultiTap && !readOnly && length < maxSize &&
					(((keyCode >= '0' && keyCode <= '9') ||
						keyCode == '#' ||
						keyCode == '*')))
			{
				String keyString;
            if (keyCode == '#') {
				keyString = HASH_KEYS;
            } else if (keyCode == '*') {
				keyString = ".,!?:/@_-+";
            } else {
				keyString = keyTable[keyCode - '0'];
			}
                if (keyString == null || keyString.length() == 0) {
				return false;
			}

				lastKeyTime = System.currentTimeMillis();
				int keyIndex = keyString.length();
                // Pressing '2' repeatedly with "abc2" gives keyCycle 0, 1, 2, 3, so a, b, c, 2,
                // and then wraps back to a.
                if (keyCode == lastKey && pendingChar != emptyChar) {
					keyCycle++;
                    if (keyCycle >= keyIndex) {
                        keyCycle = 0;
                    }
                } else {
                    // A different key commits the previous char first; if that leaves no room for
                    // another char, the new press is dropped.
                    if (pendingChar != emptyChar) {
						commitPendingChar();
                        if (length + 1 >= maxSize) {
							return true;
						}
					}
					keyCycle = 0;
					lastKey = keyCode;
				}
				char keyChar = keyString.charAt(keyCycle);
                if (inputMode == 2 || capitalizeNext) {
					keyChar = Character.toUpperCase(keyChar);
				}
                charWidth = font.charWidth(keyChar);
				pendingChar = keyChar;
			// A key whose string has only one character needs no cycling, so it is committed at
			// once.
			if (keyIndex == 1) {
				commitPendingChar();
			}
				return true;
			} else {
				// Non-character keys: clear deletes, and any pending char is committed first;
				// newChar records that commit for the arrow handling below.
				boolean newChar = false;
			char keyChar = pendingChar;
                if (length > 0) {
                    if (readOnly) {
						return false;
                    } else if (keyCode == -8) {
						return deleteChar();
					}
				}
                if (pendingChar != emptyChar) {
					commitPendingChar();
					newChar = true;
				}
                if (text == null) {
					return false;
                } else if (gameAction == 1 && keyCode != '2')
				{
                    if (lineIndex == 0) {
						return false;
					}
					lineIndex--;
					lineY -= lineHeight;
					cropY = lineY;
					String string = wrapped[lineIndex];
					int lastOffset = caretOffset;
					setCaretLine(string, caretOffset);
					// For example, offset 2 on a line below "hello " (6 chars) gives caretIndex
					// minus 2 plus (6-2), so it moves back by 6.
					caretIndex -= lastOffset + (currentLine.length() -
						caretOffset);
					cropLeft = 0;
					cropY = lineIndex * lineHeight;
					updateCommands(text);
					return true;
                } else if (gameAction == 6 && keyCode != '8')
				{
                    if (lines == null || lineIndex >= lines.length - 1) {
						return false;
					}

					String string = currentLine;
					int lineLength = string.length();
                    if (newChar) {
						lineLength++;
					}

					lineIndex++;
					lineY += lineHeight;
					cropY = lineY;
					// The rest of the current line plus the new offset; for "ab " at offset 1 and
					// next line "cd", caretIndex grows by 2+1=3.
					int delta = lineLength - caretOffset;
					string = wrapped[lineIndex];
                    setCaretLine(string, caretOffset);
					caretIndex += delta + caretOffset;
					cropY = lineIndex * lineHeight;
					updateCommands(text);
					return true;
				}
                if (readOnly) {
					return false;
                } else if (gameAction == 2 && keyCode != '4')
				{
                    if (caretOffset > 0) {
						caretIndex--;
						caretOffset--;
						setCaretLine(currentLine, caretOffset);
						updateCommands(text);
						return true;
                    } else if (lineIndex > 0) {
						lineIndex--;

                    String str1 = wrapped[lineIndex];
                    int lastIndex = str1.length();
                    boolean newline = (str1.charAt(lastIndex - 1) == '\n');
                        if (newline) {
						caretIndex--;
						lastIndex--;
						}
						setCaretLine(str1, lastIndex);
						lineY -= lineHeight;
						cropY = lineY;
						updateCommands(text);
						return true;
					}
                } else if (gameAction == 5 && keyCode != '6')
				{
                    // A char committed just now already advanced the caret, so this press only
                    // commits.
                    if (newChar) {
						return true;
					}
					String string;
                boolean newLine = caretOffset <
						currentLine.length() &&
						currentLine.charAt(caretOffset) == '\n';
                    // Moves right within the line but not across a newline; crossing a newline to
                    // the next line costs one extra caretIndex step.
                    if (caretOffset < currentLine.length() && !newLine) {
						caretOffset++;
						caretIndex++;
						setCaretLine(currentLine, caretOffset);
						updateCommands(text);
						return true;
					}
                    if (lineIndex < wrapped.length - 1) {
						lineIndex++;
                        if (newLine) {
							caretIndex += 1;
						}
						string = wrapped[lineIndex];
						currentLine = string;
                        if (newChar) {
							beforeWidth = font.charWidth(keyChar);
							caretOffset = 1;
                        } else {
							setCaretLine(string, 0);
						}
						lineY += lineHeight;
						cropY = lineY;
						updateCommands(text);
						return true;
                    } else if (newChar) {
						beforeWidth += charWidth;
						beforeText = beforeText + keyChar;
						caretOffset++;
						caretIndex++;
						updateCommands(text);
						return true;
					}
				}
				return false;
			}
		}
	}
	String string = masked ? clearText : text;
        if (numericOnly) {
		int length = text == null ? 0 : text.length();
            if (keyCode >= '0' && keyCode <= '9') {
                if (length >= maxSize) {
				return true;
			}
				setString((string == null ? "" : string) + (keyCode -
					'0'));

                if (getOwner() instanceof Form) {
				notifyStateChanged();
			}
			return true;
            } else if (length > 0) {
                if (keyCode == -8 || gameAction == 2)
				{
					setString(string.substring(0, length - 1));

                    if (getOwner() instanceof Form) {
					notifyStateChanged();
				}
				return true;
			}
		}
			return false;
        } else if ((keyCode >= '0' && keyCode <= '9') ||
				keyCode == -8 ||
				gameAction == 8)
		{
			showTextBox();
			return true;
		}
		return false;
	}

    /**
     * Holding a digit in a multi-tap mode replaces the pending char with the digit itself; it is
     * committed later by the timer.
     */
    public final boolean handleKeyRepeat(int keyCode, int gameAction) {
        if (keyCode >= '0' && keyCode <= '9') {
            if (noMultiTap || inputMode == 3) {
	        return false;
	    }
	    int length = text == null ? 0 : text.length();
            if (!readOnly && length < maxSize) {
	        lastKeyTime = System.currentTimeMillis();
	        pendingChar = ("" + (keyCode - '0')).charAt(0);
	        charWidth = font.charWidth(pendingChar);
	        return true;
	    }
	}
	return super.handleKeyRepeat(keyCode, gameAction);
    }

    public final boolean handleKeyRelease(int keyCode, int gameAction) {
        // Lets animate commit the pending char once 1000 ms have passed.
        keyPending = false;
        return super.handleKeyRelease(keyCode, gameAction);
    }

    /**
     * Discarding a pending char takes priority over deleting. Otherwise the char before the caret
     * is removed; at the start of a line it is removed as well, and restoreCaret lets layout find
     * the new line.
     */
    private synchronized boolean deleteChar() {
        if (pendingChar != emptyChar) {
	    pendingChar = emptyChar;
	    charWidth = font.charWidth(pendingChar);
	    return true;
        } else if (caretOffset > 0) {
		caretOffset--;
		caretIndex--;
		String string = (masked ? clearText : text);
		string = string.substring(0, caretIndex) + string.substring(caretIndex
				+ 1);

        setString(string);
        if (getOwner() instanceof Form) {
	    notifyStateChanged();
	}
	return true;
        } else if (lineIndex > 0) {
		caretIndex--;

                String string = (masked ? clearText : text);
                String newString = string.substring(0, caretIndex) + string.substring(caretIndex
						+ 1);

		lineIndex--;
		lineY -= lineHeight;

        cropY = lineY;
        restoreCaret = true;
        setString(newString);
        if (getOwner() instanceof Form) {
		notifyStateChanged();
	}
	return true;

        }
        else return false;
    }

    /**
     * The override displayable, when present, replaces the screen to return to; otherwise the
     * owner is used if none is set yet.
     */
    private void showTextBox() {
        if (textBox == null) {
			createTextBox();
		}
        if (AppContext.overrideDisplayable != null) {
			screen = AppContext.overrideDisplayable;
        } else if (screen == null) {
			screen = getOwner();
		}
		AppContext.show(AppContext.display, textBox);
	}

	public final void commandAction(Command c, Displayable d) {
        // Cancel resets the TextBox to the field's current text. OK on an editable field copies
        // the edit back and puts the caret at the end; both then return to the saved screen.
        if (c == AppContext.CANCEL_COMMAND) {
			textBox.setString(masked ? clearText : text);
        } else if (!readOnly) {
			setString(textBox.getString());
			setCaretPosition(size());
        if (screen instanceof Form) {
		notifyStateChanged();
	}
        }

	AppContext.show(AppContext.display, screen);
}

    public final void setListener(CommandHandler cmdListener) {
        listener = cmdListener;
    }
        
    /**
     * Delete removes at the caret for numericOnly fields and otherwise drops the last char of
     * getString, which includes any pending char. Commands other than Delete and Clear are passed
     * to the listener.
     */
    public final void handleCommand(Command command, Item item) {
        if (command == DELETE_COMMAND) {
            if (text != null && text.length() > 0) {
                if (numericOnly) {
                    deleteChar();
                } else {
                    String s = getString();
                    setString(s.substring(0, s.length() - 1));
                }
            }
        } else if (command == CLEAR_COMMAND) {
            setString(null);
        } else if (listener != null) {
            listener.handleCommand(command, item);
        }
    }

	public final Style traverse(Style s, int i) {
	Style style = super.traverse(s, i);
	// Refreshes the Delete command for the caret position after traversal changes focus.
	updateCommands(text);
	return style;
	}

}
