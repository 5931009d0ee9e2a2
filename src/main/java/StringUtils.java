import javax.microedition.lcdui.Font;

public final class StringUtils {

    public static String[] split(String s, char delimiter) {
        char[] chars = s.toCharArray();
        int tokenStart = 0;
        ItemList tokens = null;
        for (int i = 0; i < chars.length; i++) {
            char currentChar = chars[i];
            if (currentChar == delimiter) {
                if (tokens == null) {
                    tokens = new ItemList();
                }
                tokens.add(new String(chars, tokenStart, i - tokenStart));
                tokenStart = i + 1;
            }
        }
        if (tokens == null) {
            return new String[]{s};
        }
        tokens.add(new String(chars, tokenStart, chars.length - tokenStart));
        return (String[]) tokens.toArray(new String[tokens.size]);
    }

    public static String[] wrapText(String text, Font font, int maxWidth, int continuationWidth) {
        if (maxWidth <= 0 || continuationWidth <= 0) {
            return new String[]{text};
        }
        boolean lineBreaks = text.indexOf('\n') != -1;
        int fullLength = font.stringWidth(text);
        if (fullLength <= maxWidth && !lineBreaks) {
            return new String[]{text};
        }
        ItemList lines = new ItemList();
        if (!lineBreaks) {
            wrapInto(text, font, maxWidth, continuationWidth, lines);
        } else {
            char[] chars = text.toCharArray();
            int lineStart = 0;
            char currentChar = ' ';
            int currentMaxWidth = maxWidth;
            for (int i = 0; i < chars.length; i++) {
                currentChar = chars[i];
                if (currentChar == '\n' || i == chars.length - 1) {
                    String segment = null;
                    if (i == chars.length - 1 && currentChar != '\n') {
                        segment = new String(chars, lineStart, (i + 1) - lineStart);
                    } else {
                        segment = new String(chars, lineStart, i - lineStart);
                    }
                    int segmentWidth = font.stringWidth(segment);
                    if (segmentWidth <= currentMaxWidth) {
                        lines.add(segment);
                    } else {
                        wrapInto(segment, font, currentMaxWidth, continuationWidth, lines);
                    }
                    lineStart = i + 1;
                    currentMaxWidth = continuationWidth;
                }
            }
            if (currentChar == '\n') {
                lines.add("");
            }
        }
        return (String[]) lines.toArray(new String[lines.size]);
    }

    public static void wrapInto(String s, Font font, int firstLineWidth, int continuationWidth, ItemList lines) {
        char[] chars = s.toCharArray();
        int lineStart = 0;
        int lastSpacePos = -1;
        int widthAtSpace = 0;
        int lineWidth = 0;
        int maxWidth = firstLineWidth;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            lineWidth += font.charWidth(ch);
            if (ch == '\n') {
                lines.add(new String(chars, lineStart, i - lineStart));
                lastSpacePos = -1;
                lineStart = i + 1;
                lineWidth = 0;
                maxWidth = continuationWidth;
                i = lineStart;
            } else if (lineWidth >= maxWidth && (i > lineStart || maxWidth != continuationWidth)) {
                if (lastSpacePos == -1) {
                    // No space on this line: break before the current character
                    lines.add(new String(chars, lineStart, i - lineStart));
                    lineStart = i;
                    lineWidth = 0;
                    i--;
                } else {
                    lines.add(new String(chars, lineStart, lastSpacePos - lineStart));
                    lineStart = lastSpacePos + 1;
                    lineWidth -= widthAtSpace;
                    lastSpacePos = -1;
                }
                maxWidth = continuationWidth;
            } else if (ch == ' ' || ch == '\t') {
                lastSpacePos = i;
                widthAtSpace = lineWidth;
            }
        }
        lines.add(new String(chars, lineStart, chars.length - lineStart));
    }

    private static char hexDigit(int nibble) {
        if (nibble < 10) {
            return (char) (nibble + 48);
        }
        return (char) (65 + (nibble - 10));
    }

    public static String urlEncode(String input) {
        StringBuffer result = new StringBuffer();
        int length = input.length();
        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);
            if ((c >= '0' && c <= '9') || ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                result.append(c);
            } else {
                int specialCharIndex = "-_.!~*'()\"".indexOf(c);
                if (specialCharIndex >= 0) {
                    result.append(c);
                } else if (c > 255) {
                    // Above Latin-1 the character goes as its UTF-8 bytes, e.g. U+20AC as %E2%82%AC.
                    result.append(urlEncode(new String(c > 2047
                            ? new char[] {(char) (0xe0 | c >> 12), (char) (0x80 | c >> 6 & 0x3f), (char) (0x80 | c & 0x3f)}
                            : new char[] {(char) (0xc0 | c >> 6), (char) (0x80 | c & 0x3f)})));
                } else {
                    result.append('%');
                    result.append(hexDigit((c & '\u00f0') >> 4));
                    result.append(hexDigit(c & '\u000f'));
                }
            }
        }
        return result.toString();
    }
}
