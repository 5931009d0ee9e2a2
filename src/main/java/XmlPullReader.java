import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull reader DmmlParser drives: a kXML2 parser whose current event, tag name and whitespace
 * flag are kept in fields. Event codes are the XmlPull ones (0 start of document, 1 end of
 * document, 2 start tag, 3 end tag, 4 text).
 */
public final class XmlPullReader {

	private final KXmlParser parser = new KXmlParser();

	/** The current event. */
	public int eventType;
	/** The tag name of the current start or end tag. */
	public String name;
	/** True when the current text event holds only whitespace. */
	public boolean isWhitespace;

	public XmlPullReader(Reader reader) throws IOException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Moves to the next event and returns it. A malformed document or a read error is thrown
	 * unchecked.
	 */
	public int next() {
		try {
			eventType = parser.next();
			name = parser.getName();
			isWhitespace = eventType == 4 && parser.isWhitespace();
			return eventType;
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Throws unless the current event is the given type and, when tag is not null, has that name.
	 */
	public void require(int type, String tag) throws IOException {
		try {
			parser.require(type, null, tag);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** The value of the named attribute of the current start tag, or null when it is absent. */
	public String getAttributeValue(String attribute) {
		return parser.getAttributeValue(null, attribute);
	}

	/** The text of the current text event. */
	public String getText() {
		return parser.getText();
	}
}
