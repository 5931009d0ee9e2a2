/*
 * Parses a DMML stream, an XML document with a dmml root whose children are blobs, and turns each
 * blob into calls to the inherited Notifier methods. load() walks the blobs and parseBlob()
 * dispatches on the blob tag. Character, image and question blobs go through parseMessage(), which
 * emits text, image, break and choice elements while keeping a stack of TextStyle values. Special
 * blobs become typed event messages. Every attribute value passes through translateAttribute(),
 * which applies per-tag defaults and value tables and expands '*' prefixes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class DmmlParser extends Notifier {

	/**
	 * Fills the two tables that translateAttribute() uses. An attributeMap key has the form
	 * "tag/attribute", and each value table maps a raw attribute value to its translation, with
	 * "<DEFAULT>" used when the attribute is absent. For example n/t maps "pb" to "personbot" and
	 * gives "person" when t is missing.
	 */
	public DmmlParser() {
		attributeMap = new Hashtable();
		Hashtable values = new Hashtable();
		values.put("<DEFAULT>", "c");
		attributeMap.put("a/po", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "1");
		attributeMap.put("n/f", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "Char");
		attributeMap.put("i/p", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "0");
		attributeMap.put("i/u", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "MC");
		attributeMap.put("i/s", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "1");
		attributeMap.put("i/i", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "?");
		attributeMap.put("i/a", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "");
		attributeMap.put("_s/d", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "QUESTIONER");
		attributeMap.put("_s/t", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "0");
		attributeMap.put("_q/m", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "CANCEL");
		attributeMap.put("l/c", values);
		values = new Hashtable();
		values.put("s", "self");
		values.put("<DEFAULT>", "person");
		values.put("pb", "personbot");
		values.put("t", "thing");
		values.put("tb", "thingbot");
		values.put("l", "location");
		attributeMap.put("n/t", values);
		values = new Hashtable();
		values.put("j", "jpg");
		values.put("<DEFAULT>", "gif");
		attributeMap.put("i/e", values);
		values = new Hashtable();
		values.put("<DEFAULT>", "move");
		values.put("2", "misc");
		attributeMap.put("l/t", values);
		// prefixMap keys are the two characters after a leading '*', and the expansion replaces
		// the '*' and those two characters, so "*aa12" becomes "Bot12".
		prefixMap = new Hashtable();
		prefixMap.put("01", "PAGED_MENU_PREV");
		prefixMap.put("02", "PAGED_MENU_NEXT");
		prefixMap.put("03", "START");
		prefixMap.put("04", "END");
		prefixMap.put("05", "LOOK #");
		prefixMap.put("06", "GO #");
		prefixMap.put("07", "LOCATION_CHANGE");
		prefixMap.put("08", "OTHERS");
		prefixMap.put("kb", "Smiley/EXI/obj");
		prefixMap.put("kc", "Smiley/EXS/obj");
		prefixMap.put("kd", "Smiley/EXI");
		prefixMap.put("ke", "Smiley/EXS");
		prefixMap.put("aa", "Bot");
		prefixMap.put("ba", "Button");
		prefixMap.put("ca", "Char");
		prefixMap.put("da", "Guide");
		prefixMap.put("ea", "Item");
		prefixMap.put("fa", "Location");
		prefixMap.put("ga", "Misc");
		prefixMap.put("ha", "News");
		prefixMap.put("ia", "Sector");
		prefixMap.put("ja", "Shop");
		prefixMap.put("ka", "Smiley");
		prefixMap.put("la", "Test");
		prefixMap.put("ma", "Media");
		prefixMap.put("na", "Player");
		prefixMap.put("AA", "mail_unopened");
		prefixMap.put("AB", "mail_replied");
		prefixMap.put("AC", "mail_opened");
		prefixMap.put("AD", "mail_forwarded");
		prefixMap.put("AE", "gender_male_tourist");
		prefixMap.put("AF", "gender_male_pic_mod");
		prefixMap.put("AG", "gender_male_pic");
		prefixMap.put("AH", "gender_male_mod");
		prefixMap.put("AI", "gender_male");
		prefixMap.put("AJ", "gender_female_tourist");
		prefixMap.put("AK", "gender_female_pic_mod");
		prefixMap.put("AL", "gender_female_pic");
		prefixMap.put("AM", "gender_female_mod");
		prefixMap.put("AN", "gender_female");
		prefixMap.put("AO", "folder_smiley");
		prefixMap.put("AP", "folder_lock");
		prefixMap.put("AQ", "folder_globe");
		prefixMap.put("AR", "folder_crosstick");
		prefixMap.put("AS", "door_smiley");
		prefixMap.put("AT", "door_lock");
		prefixMap.put("AU", "door_globe");
		prefixMap.put("AV", "door_crosstick");
		prefixMap.put("AW", "cross");
		prefixMap.put("AX", "tick");
		prefixMap.put("AY", "bullet");
		prefixMap.put("AZ", "blank");
		prefixMap.put("SA", "whisper-A");
		prefixMap.put("SB", "unsure-A");
		prefixMap.put("SC", "tongue-A");
		prefixMap.put("SD", "sunglasses-A");
		prefixMap.put("SE", "sleep-A");
		prefixMap.put("SF", "shades-A");
		prefixMap.put("SG", "scared-A");
		prefixMap.put("SH", "poke_tongue-A");
		prefixMap.put("SI", "money-A");
		prefixMap.put("SJ", "love-A");
		prefixMap.put("SK", "laugh-A");
		prefixMap.put("SL", "kiss2-A");
		prefixMap.put("SM", "kiss1-A");
		prefixMap.put("SN", "happy-A");
		prefixMap.put("SO", "devious-A");
		prefixMap.put("SP", "confused-A");
		prefixMap.put("SQ", "blush-A");
		prefixMap.put("SR", "angry2-A");
		prefixMap.put("SS", "angry1-A");
		prefixMap.put("TA", "whisper");
		prefixMap.put("TB", "unsure");
		prefixMap.put("TC", "tongue");
		prefixMap.put("TD", "sunglasses");
		prefixMap.put("TE", "sleep");
		prefixMap.put("TF", "shades");
		prefixMap.put("TG", "scared");
		prefixMap.put("TH", "poke_tongue");
		prefixMap.put("TI", "money");
		prefixMap.put("TJ", "love");
		prefixMap.put("TK", "laugh");
		prefixMap.put("TL", "kiss2");
		prefixMap.put("TM", "kiss1");
		prefixMap.put("TN", "happy");
		prefixMap.put("TO", "devious");
		prefixMap.put("TP", "confused");
		prefixMap.put("TQ", "blush");
		prefixMap.put("TR", "angry2");
		prefixMap.put("TS", "angry1");
	}

	// Resolves an attribute of the current tag: values starting with '*'
	// are expanded through the prefix map, others get the per-tag defaults.
	private String translateAttribute(String tag, String attribute)
			throws RecordException {
		String key;
		String value;
		String result;
		// key selects the value table; for example tag "i" and attribute "e" give "i/e".
		key = (new StringBuffer()).append(tag).append("/").append(attribute).toString();
		value = reader.getAttributeValue(attribute);
		result = null;
		// A leading '*' marks a coded value; such values never reach attributeMap, so no defaults
		// or value tables apply to them.
		if (value != null && value.length() > 0
				&& value.substring(0, 1).equals("*"))
			if (value.startsWith("*", 1)) {
				// A doubled '*' escapes the marker: "**x" yields "*x".
				result = value.substring(1, value.length());
			} else {
				String prefix;
				String expansion;
				// Takes up to two characters after the '*'. Every prefixMap key has two
				// characters, so a value shorter than three never matches and yields "" with an
				// error printed.
				prefix = value.substring(1, Math.min(3, value.length()));
				if ((expansion = (String) prefixMap.get(prefix)) == null) {
					System.out.println((new StringBuffer()).append(
							"Error: No MML prefix translation found for DMML value ")
							.append(value).toString());
					result = "";
				} else {
					result = (new StringBuffer()).append(expansion)
							.append(value.substring(3, value.length())).toString();
				}
			}
		// Plain values: with no table for the key the raw value, possibly null, is returned; with
		// a table, an absent attribute gets the "<DEFAULT>" entry and a present value is mapped or
		// kept. An empty attribute maps to itself, which is why callers still test for empty
		// strings.
		if (result == null) {
			Hashtable values; 
			values = (Hashtable) attributeMap
					.get(key);
			if (values == null) {
				result = value;
			} else if (value == null) {
				result = (String) values.get("<DEFAULT>");
			} else {
				String mapped;
				if ((mapped = (String) values
						.get(value)) == null)
					result = value;
				else
					result = mapped;
			}
		}
		return result;
	}

	/**
	 * Advances to the next start tag (2) or end tag (3), skipping at most one whitespace-only text
	 * event (4); any other event is a RecordException.
	 */
	private int nextTag() throws RecordException {
		int i;
		i = reader.next();
		if (i == 4 && reader.isWhitespace)
			i = reader.next();
		if (i != 3 && i != 2)
			throw new RecordException("nextTag() -- unexpected type");
		return i;
	}

	/**
	 * Consumes the current element and everything inside it. The depth counter starts at 1 for the
	 * current start tag, rises on nested start tags and falls on end tags, so the loop stops on
	 * the element's own end tag and leaves the reader there for the caller's require(3, ...)
	 * check.
	 */
	private void skipElement() throws IOException {
		reader.require(2, null);
		int i;
		for (i = 1; i > 0;) {
			int j = reader.next();
			if (j == 3) {
				i--;
				continue;
			}
			if (j == 2)
				i++;
		}
	}

	/**
	 * Must be called on a start tag. Returns the text content, or "" if the end tag follows at
	 * once, and leaves the reader on the end tag; a child element where text or an end tag is
	 * expected raises a RecordException.
	 */
	private String nextText() throws RecordException {
		String s;
		if (reader.eventType != 2)
			throw new RecordException(
					"nextText() -- precondition: START_TAG");
		int i = reader.next();
		if (i == 4) {
			s = reader.getText();
			i = reader.next();
		} else {
			s = "";
		}

		if (i != 3)
			throw new RecordException("nextText() -- END_TAG expected");
		else
			return s;
	}

	/**
	 * The three flags are reset at the start of each load, so a parser can be loaded again after a
	 * cancelled or failed load.
	 */
	public final void load(InputStream stream) throws IOException,
			RecordException {
		cancelled = false;
		moreBlobs = true;
		blobStart = true;

		try {
			InputStreamReader i;
			i = new InputStreamReader(stream);
			reader = new XmlPullReader(i);
			String s;
			// Moves the reader to the first tag, which must be the dmml start tag.
			nextTag();
			s = reader.name;
			if (!"dmml".equals(s))
				(new StringBuffer()).append("Root tag '").append(s).append(
						"' is unexpected. Is the account in credit?").toString();
			// A wrong root tag surfaces as a RecordException carrying the tag name and code 1001
			// instead of the reader's IOException.
			try {
				reader.require(2, "dmml");
			} catch (IOException ioexception1) {
				throw new RecordException(s, 1001);
			}
			// Each pass reads the next tag: a start tag is a blob, and the first end tag seen here
			// is dmml's own, which ends the loop. The cancelled flag is checked before every blob.
			while (moreBlobs && !cancelled)
				if (nextTag() != 3) {
					parseBlob();
				} else {
					moreBlobs = false;
				}

			// After the blobs the document must close with the dmml end tag and then end (event
			// 1).
			reader.require(3, "dmml");
			reader.next();
			reader.require(1, null);
		} catch (IOException e) {
			cancel();
			throw e;
		} catch (RecordException e) {
			cancel();
			throw e;
		} finally {
			// notifyParsingFinished runs on success and failure alike, and an exception from it is
			// dropped so it cannot replace the one already being thrown.
			try {
				notifyParsingFinished();
			} catch (Exception exception2) {
			}
		}
		// Reached only after a successful load, so after a failure cancelled stays true until the
		// next load resets it.
		cancelled = false;
	}

	private void parseBlob() throws IOException, RecordException {
		// The first element a blob emits calls notifyParsingStarted and then clears this flag.
		blobStart = true;
		// Blob tags are _c, _i, _q and _s; any other name is a RecordException.
		reader.require(2, null);
		String s;
		if ((s = reader.name).equals("_c"))
			parseCharBlob();
		else if (s.equals("_i"))
			parseImageBlob();
		else if (s.equals("_q"))
			parseQuestionBlob();
		else if (s.equals("_s"))
			parseSpecialBlob();
		else
			throw new RecordException(
					"MML Error: Unknown blob type");
		// Each blob parser must leave the reader on the blob's own end tag; this check enforces
		// it.
		reader.require(3, s);
	}

	/**
	 * i is passed into every element built and picks the section notification: 3 chat, 2 new,
	 * anything else question. j is the colour index of the base style, which has font style 0 and
	 * alignment 3. Text is buffered and emitted by flushText() whenever a tag changes formatting.
	 */
	private void parseMessage(int i, int j) throws IOException,
			RecordException {
		boolean empty;
		if (i == 3)
			notifyChatSection();
		else if (i == 2)
			notifyNewSection();
		else
			notifyQuestionSection();
		StringBuffer stringbuffer = new StringBuffer(300);
		// The blob's tag name; its matching end tag ends the loop.
		String s = reader.name;
		reader.next();
		int eventType = reader.eventType;
		// l stays 1 inside the blob and drops to 0 on the blob's end tag. The reader is then not
		// advanced, so it stays on that end tag for parseBlob()'s check.
		int l = 1;
		empty = true;
		boolean hasText = false;
		ChoiceList choicelist = null;
		textMode = 0;
		TextStyle textstyle = new TextStyle(j,
				0, 3);
		boolean endsWithBreak = false;
		// A fresh stack for each message; the base style sits at the bottom and popStyle() never
		// removes it.
		styleStack = new ItemList(10);
		pushStyle(textstyle);
		do {
			if (eventType == 1 || l == 0)
				break;
			if (eventType == 0)
				throw new RecordException(
						"Unexpected Start of Document");
			if (eventType == 1)
				throw new RecordException(
						"Unexpected End of Document");
			if (eventType == 2) {
				// empty stays true only while no tag or text has been seen. The trailing break
				// below depends on it.
				empty = false;
				String s1;
				// A br flushes pending text, sets styleCode to 1 for the next run and emits break
				// element 4.
				if ((s1 = reader.name).equals("br")) {
					endsWithBreak = true;
					flushText(stringbuffer, i);
					styleCode = 1;
					notifyChange(tagElement(i, 4));
				} else {
					// endsWithBreak records whether the most recent start tag was br; text does
					// not change it.
					endsWithBreak = false;
				}
				if (s1.equals("nb")) {
					flushText(stringbuffer, i);
					notifyChange(tagElement(i, 5));
				} else if (s1.equals("b")) {
					// b, it and un flush first so earlier text keeps the old style, then push a
					// copy of the top style with font style 1, 2 or 4 and the current styleCode as
					// alignment.
					flushText(stringbuffer, i);
					pushStyle(deriveStyle(-1, 1,
							styleCode));
				} else if (s1.equals("it")) {
					flushText(stringbuffer, i);
					pushStyle(deriveStyle(-1, 2,
							styleCode));
				} else if (s1.equals("un")) {
					flushText(stringbuffer, i);
					pushStyle(deriveStyle(-1, 4,
							styleCode));
				} else if (s1.equals("l")) {
					flushText(stringbuffer, i);
					String s12;
					int j1;
					// textMode 2 makes later flushed text and images carry locationCode and
					// locationAlt.
					textMode = 2;
					// c defaults to "CANCEL" through attributeMap, so only an explicitly empty c
					// skips the rest of the tag.
					locationCode = translateAttribute(
							"l", "c");
					if (locationCode == null
							|| locationCode.length() == 0) {
						// continue bypasses the advance at the bottom of the loop, so the reader
						// is moved here.
						eventType = reader.next();
						continue;
					}
					// ac has no table, so an absent ac is null and an empty one is turned into
					// null as well.
					locationAlt = translateAttribute(
							"l", "ac");
					if (locationAlt == null
							|| locationAlt.length() == 0) {
						locationAlt = null;
					}
					if ((s12 = translateAttribute("l",
							"t")) == null
							|| s12.length() == 0)
						s12 = "misc";
					// An absent 't' gives "move" from attributeMap, which maps to colour 5. "misc",
					// "info" and unknown values give colour 3.
					j1 = 3;
					if (s12.equals("misc")) {
						j1 = 3;
					} else if (s12.equals("move")) {
						j1 = 5;
					} else if (s12.equals("info")) {
						j1 = 3;
					}
					pushStyle(deriveStyle(j1, 1,
							styleCode));
				} else if (s1.equals("n")) {
					flushText(stringbuffer, i);
					// textMode 1 makes whitespace-only text inside the name get dropped.
					textMode = 1;
					int k1;
					int i2;
					String s6, s7;
					// f defaults to "1" through attributeMap, giving font style 1; any other value
					// gives 0.
					if ((s6 = translateAttribute("n",
							"f")) == null
							|| s6.length() == 0)
						s6 = "1";
					k1 = 0;
					if (s6.equals("1"))
						k1 = 1;
					if ((s7 = translateAttribute("n",
							"t")) == null
							|| s7.length() == 0)
						s7 = "self";
					// person/personbot share colour 4 and thing/thingbot share colour 5. Unknown kinds
					// get colour 0.
					i2 = 0;
					if (s7.equals("self"))
						i2 = 3;
					else if (s7.equals("person"))
						i2 = 4;
					else if (s7.equals("personbot"))
						i2 = 4;
					else if (s7.equals("thing"))
						i2 = 5;
					else if (s7.equals("thingbot"))
						i2 = 5;
					else if (s7.equals("location"))
						i2 = 6;
					// Name styles always use alignment 6 rather than styleCode.
					pushStyle(deriveStyle(i2, k1,
							6));
				} else if (s1.equals("i")) {
					flushText(stringbuffer, i);
					String s14;
					// An image without n is ignored entirely; as with l, the reader is advanced
					// before continue.
					if ((s14 = translateAttribute("i",
							"n")) == null
							|| s14.length() == 0) {
						eventType = reader.next();
						continue;
					}
					String s15;
					if ((s15 = translateAttribute("i",
							"u")) == null
							|| s15.length() == 0)
						s15 = "0";
					// u "0", its default, picks the "MW" folder; any other value picks "User".
					String s16 = null;
					if (s15.equals("0"))
						s16 = "MW";
					else
						s16 = "User";
					String s17;
					if ((s17 = translateAttribute(
							"i", "p")) == null
							|| s17.length() == 0)
						s17 = "";
					String s18;
					if ((s18 = translateAttribute(
							"i", "k")) == null
							|| s18.length() == 0)
						s18 = "";
					String s19;
					if ((s19 = translateAttribute(
							"i", "s")) == null
							|| s19.length() == 0)
						s19 = "NONE";
					String s20;
					if ((s20 = translateAttribute(
							"i", "e")) == null
							|| s20.length() == 0)
						s20 = "jpg";
					String s21;
					if ((s21 = translateAttribute(
							"i", "a")) == null
							|| s21.length() == 0)
						s21 = "";
					String s22;
					int j2 = 0;
					// i defaults to "1", which sets alignment 3. An empty value emits a break
					// before the image and passes "0".
					if ((s22 = translateAttribute("i",
							"i")) == null
							|| s22.length() == 0) {
						s22 = "0";
						j2 = 1;
					} else if (s22.equals("1"))
						styleCode = 3;
					String s24;
					// Builds the image path. With only n="x" set, the defaults give u "0" and p
					// "Char", so the path is "Images/MW/Char/x"; adding k="2" makes it
					// "Images/MW/Char/x-2".
					StringBuffer stringbuffer2;
					(stringbuffer2 = new StringBuffer(
							100)).append("Images/");
					stringbuffer2.append(s16);
					stringbuffer2.append("/");
					if (s17.length() > 0) {
						stringbuffer2.append(s17);
						stringbuffer2.append("/");
					}
					stringbuffer2.append(s14);
					if (s18.length() > 0) {
						stringbuffer2.append("-");
						stringbuffer2.append(s18);
					}
					s24 = stringbuffer2.toString();
					if (j2 != 0)
						notifyChange(tagElement(i, 4));
					// Inside an l element the image is built as kind 8 with locationCode and
					// locationAlt; otherwise it is kind 2.
					if (textMode == 2)
						notifyChange(locatedImageElement(i,
								8, s24, s19, s20,
								s21, s22, locationCode,
								locationAlt));
					else
						notifyChange(imageElement(i, 2,
								s24, s19, s20, s21,
								s22));
				} else if (s1.equals("ch")) {
					flushText(stringbuffer, i);
					// ch and ra start a new list that the following c or r tags fill; the list is
					// emitted as a choice element at the matching end tag.
					choicelist = new ChoiceList(7);
				} else if (s1.equals("c")) {
					String s26;
					if ((s26 = translateAttribute("c",
							"n")) == null
							|| s26.length() == 0)
						s26 = "";
					String s27;
					// A choice's value defaults to its name, and it is checked only when ch is
					// exactly "1".
					if ((s27 = translateAttribute("c",
							"v")) == null
							|| s27.length() == 0)
						s27 = s26;
					boolean flag5 = false;
					String s29;
					if ((s29 = translateAttribute("c",
							"ch")) != null
							&& s29.length() > 0) {
						flag5 = false;
						if (s29.equals("1"))
							flag5 = true;
					} else {
						flag5 = false;
					}
					// Entries that appear before any ch or ra tag are dropped.
					if (choicelist != null)
						choicelist
								.add(new ServerEntry(s26, s27,
										flag5));
				} else if (s1.equals("ra")) {
					flushText(stringbuffer, i);
					choicelist = new ChoiceList(6);
				} else if (s1.equals("r")) {
					String s31;
					if ((s31 = translateAttribute("r",
							"n")) == null
							|| s31.length() == 0)
						s31 = "";
					String s32;
					if ((s32 = translateAttribute("r",
							"v")) == null
							|| s32.length() == 0)
						s32 = s31;
					boolean flag6 = false;
					String s34;
					if ((s34 = translateAttribute("r",
							"ch")) != null
							&& s34.length() > 0) {
						flag6 = false;
						if (s34.equals("1"))
							flag6 = true;
					} else {
						flag6 = false;
					}
					if (choicelist != null)
						choicelist
								.add(new ServerEntry(s31, s32,
										flag6));
				}
				// After any tag, later text no longer gets the blob-start alignment.
				blobStart = false;
			} else if (eventType == 3) {
				String s3;
				if ((s3 = reader.name).equals(s))
					l = 0;
				else if (!s3.equals("br")) {
					// Closing b, it, un or n only flushes, and that flush pops the style the start
					// tag pushed. Closing l also leaves location mode.
					if (s3.equals("b"))
						flushText(stringbuffer, i);
					else if (s3.equals("it"))
						flushText(stringbuffer, i);
					else if (s3.equals("un"))
						flushText(stringbuffer, i);
					else if (s3.equals("l")) {
						flushText(stringbuffer, i);
						textMode = 0;
					} else if (s3.equals("n"))
						flushText(stringbuffer, i);
					else if (s3.equals("ch"))
						notifyChange(choiceElement(i,
								choicelist));
					else if (s3.equals("ra"))
						notifyChange(choiceElement(i,
								choicelist));
					else if (s3.equals("a")) {
						flushText(stringbuffer, i);
						// A closing a flushes and emits a break; its start tag has no handling of
						// its own.
						notifyChange(tagElement(i, 4));
					}
				}
			} else {
				if (eventType == 4) {
					empty = false;
					String s5;
					if ((s5 = reader.getText()) != null) {
						String s25 = s5.trim();
						// In name mode whitespace-only text is skipped; elsewhere it is kept. The
						// untrimmed text is what gets buffered.
						if (textMode != 1
								|| s25.length() != 0) {
							hasText = true;
							stringbuffer.append(s5);
						}
					}
				}
			}
			if (l != 0)
				eventType = reader.next();
		} while (true);
		// Emits any text left over; the style popped then is the base style or one pushed by an
		// unclosed tag.
		if (hasText)
			flushText(stringbuffer, i);
		// Adds a closing break unless the blob had no tag or text, its last start tag was br, or
		// it is a question (i 4).
		if (!empty && !endsWithBreak && i != 4)
			notifyChange(tagElement(i, 4));
	}

	/**
	 * Copies the top style. A -1 argument keeps that field, e.g. (-1, 1, 3) changes font style and
	 * alignment only.
	 */
	private TextStyle deriveStyle(int i, int j, int k) {
		// The top of the stack is index 0, so the copy starts from the most recent style.
		TextStyle textstyle = new TextStyle(
				(TextStyle) styleStack.get(0));
		if (i != -1)
			textstyle.colourIndex = i;
		if (j != -1)
			textstyle.fontStyle = j;
		if (k != -1)
			textstyle.alignment = k;
		return textstyle;
	}

	private void pushStyle(TextStyle textstyle) {
		styleStack.insert(0, textstyle);
	}

	/**
	 * Returns the top style but removes it only when another lies beneath, so once the stack is
	 * down to one entry the base style is returned on every call.
	 */
	private TextStyle popStyle() {
		TextStyle textstyle = (TextStyle) styleStack.get(0);
		int i;
		if ((i = styleStack.size) > 1)
			styleStack.removeAt(0);
		return textstyle;
	}

	/**
	 * Emits buffered text with the popped style, then clears the buffer. The pop happens even when
	 * the buffer is empty, so each flush uses up one pushed style; for <b>abc</b>, the flush at
	 * the end tag emits "abc" in the bold style and drops that style.
	 */
	private void flushText(StringBuffer stringbuffer, int i) {
		TextStyle textstyle = popStyle();
		String s;
		if ((s = stringbuffer.toString()) != null
				&& s.length() > 0) {
			s.replace('\n', '|');
			int j1 = textstyle.colourIndex;
			int k1 = textstyle.fontStyle;
			int k = textstyle.alignment;
			// The first text of a blob always gets alignment 1. Alignment 3 is a placeholder replaced by
			// styleCode.
			if (blobStart)
				k = 1;
			if (k == 3)
				k = styleCode;
			// In location mode the element is built as kind 3 with locationCode and locationAlt;
			// otherwise as kind 1.
			if (2 == textMode)
				notifyChange(locatedTextElement(i, s,
						3, j1, k1, k, locationCode,
						locationAlt));
			else
				notifyChange(textElement(i, s, 1, j1,
						k1, k));
			// After a non-empty flush the next run starts plain: alignment placeholder, no
			// location mode and no blob-start alignment. Because textMode is cleared here, only
			// the first text run after an l tag carries the location.
			styleCode = 3;
			textMode = 0;
			blobStart = false;
			stringbuffer.delete(0, stringbuffer.length());
			stringbuffer.length();
		}
	}

	private void parseCharBlob() throws IOException, RecordException {
		// Character blobs use section kind 2 and base colour 1.
		parseMessage(2, 1);
	}

	private void parseImageBlob() throws IOException, RecordException {
		// Image blobs use section kind 3 and base colour 0.
		parseMessage(3, 0);
	}

	private void parseQuestionBlob() throws IOException, RecordException {
		int i;
		int j;
		// Question type: "set" gives 4, "multiset" 5, and anything else, including no t, gives 6.
		i = 6;
		j = -1;
		String s2, s3;
		if ((s2 = translateAttribute("_q","t")) != null && s2.length() > 0) {
			if (s2.equals("set")) {
				i = 4;
			} else if (s2.equals("multiset")) {
				i = 5;
			}
		}

		// m defaults to "0", so an absent m gives 0; a non-numeric m gives -1.
		if ((s2 = translateAttribute("_q","m")) != null && s2.length() > 0) {
			try {
				j = Integer.parseInt(s2);
			} catch (NumberFormatException _ex) {
				j = -1;
			}
		}

		// de has no table, so it is the raw value or null.
		s3 = translateAttribute("_q","de");
		// When the static question-mode flag is off, the whole question element is skipped and no
		// input is requested.
		if (MojoWorld.questionMode) {
			// Parsed as a question section with base colour 2; notifyInput comes after the
			// question's elements.
			parseMessage(4, 2);
			notifyInput(i, j, s3);
		} else {
			skipElement();
		}
	}

	private void parseSpecialBlob() throws IOException, RecordException {
		String s, s2, s3, s5;
		s = translateAttribute("_s","t");
		s2 = translateAttribute("_s","v");
		s3 = translateAttribute("_s","d");
		// The content must be empty; nextText leaves the reader on the _s end tag for the check at
		// the end.
		s5 = nextText();
		// t defaults to "QUESTIONER" and d to "", so t is missing only when given empty; v has no
		// table and is null when absent.
		if (s == null || s.length() == 0)
			throw new RecordException(
					"MML error: Badly formed Special blob - no 't' attribute");
		if (s2 == null || s2.length() == 0)
			throw new RecordException(
					"MML error: Badly formed Special blob - no 'v' attribute");
		if (s5 != null && s5.length() > 0)
			throw new RecordException(
					"MML error: Badly formed Special blob - it has content!");
		if (s.equals("CONNECTION")) {
			if (s2.equals("CONNECTED"))
				connectionEvent(true, s3);
			else if (s2.equals("DISCONNECTED"))
				connectionEvent(false, s3);
			else
				throw new RecordException(
						(new StringBuffer()).append(
								"MML error: Unknown Value [").append(s2)
								.append("] for ").append("CONNECTION")
								.toString());
		} else if (s.equals("CREATE_USER")) {
			if (s2.equals("SUCCESS"))
				createUserEvent(true, s3);
			else if (s2.equals("FAILURE"))
				createUserEvent(false, s3);
			else
				throw new RecordException(
						(new StringBuffer()).append(
								"MML error: Unknown Value [").append(s2)
								.append("] for ").append("CREATE_USER")
								.toString());
		} else if (s.equals("LOGIN")) {
			// CONNECTED passes a null status; UNREGISTERED and ERROR pass their status on to
			// loginEvent.
			if (s2.equals("CONNECTED"))
				loginEvent(true, null, s3);
			else if (s2.equals("UNREGISTERED"))
				loginEvent(false, s2, s3);
			else if (s2.equals("ERROR"))
				loginEvent(false, s2, s3);
			else
				throw new RecordException(
						(new StringBuffer()).append(
								"MML error: Unknown Value [").append(s2)
								.append("] for ").append("LOGIN").toString());
		} else if (s.equals("QUESTIONER")) {
			if (s2.equals("START"))
				questionerEvent(true);
			else if (s2.equals("END"))
				questionerEvent(false);
			else
				throw new RecordException(
						(new StringBuffer()).append(
								"MML error: Unknown Value [").append(s2)
								.append("] for ").append("QUESTIONER")
								.toString());
		} else if (s.equals("LOCATION_CHANGE"))
			locationChangeEvent(s3);
		else if (s.equals("ERROR")) {
			if (s2.equals("GENERIC"))
				errorEvent(s3);
			else
				throw new RecordException(
						(new StringBuffer()).append(
								"MML error: Unknown Value [").append(s2)
								.append("] for ").append("ERROR").toString());
		} else if (!s.equals("INTERFACE_TEST"))
			(new StringBuffer()).append(
					"MML error: Unknown type: [").append(s).append("]")
					.toString();
		reader.require(3, "_s");
	}

	/**
	 * Each element builder fires notifyParsingStarted before the first element a blob produces,
	 * then clears blobStart so it fires at most once per blob.
	 */
	private ItemHolder tagElement(int i, int j0) {
		if (blobStart) {
			notifyParsingStarted();
			blobStart = false;
		}
		return new ItemHolder(i, j0);
	}

	private ItemHolder textElement(int i, String s, int k0, int l0,
			int i1, int j1) {
		if (blobStart) {
			notifyParsingStarted();
			blobStart = false;
		}
		return new ItemHolder(i, s, k0, l0, i1, j1);
	}

	private ItemHolder locatedTextElement(int i, String s, int k0,
			int l0, int i1, int j1, String s0, String s1) {
		if (blobStart) {
			notifyParsingStarted();
			blobStart = false;
		}
		return new ItemHolder(i, s, k0, l0, i1, j1, s0, s1);
	}

	private ItemHolder imageElement(int i, int k, String s1, String s2,
			String s3, String s4, String s5) {
		if (blobStart) {
			notifyParsingStarted();
			blobStart = false;
		}
		return new ItemHolder(i, k, s1, s2, s3, s4, s5);
	}

	private ItemHolder locatedImageElement(int i, int k,
			String s1, String s2, String s3, String s4,
			String s5, String s6, String s7) {
		if (blobStart) {
			notifyParsingStarted();
			blobStart = false;
		}
		return new ItemHolder(i, k, s1, s2, s3, s4, s5, s6, s7);
	}

	private ItemHolder choiceElement(int i, ChoiceList choicelist) {
		if (blobStart) {
			notifyParsingStarted();
			blobStart = false;
		}
		return new ItemHolder(i, choicelist);
	}

	private TypedMessage specialElement(int i, boolean flag, String s) {

		if (blobStart) {
			notifyParsingStarted();
			blobStart = false;
		}

		return new TypedMessage(i, flag, s);
	}

	/**
	 * Special event kinds: connection 1, create-user 2, login 3, questioner 4, location change 5,
	 * error 6.
	 */
	private void connectionEvent(boolean flag, String s) {
		notifyChange(specialElement(1, flag, s));
	}

	private void createUserEvent(boolean flag, String s) {
		notifyChange(specialElement(2, flag, s));
	}

	private void loginEvent(boolean flag, String s, String s1) {
		// A failed login with status UNREGISTERED replaces the detail text with a fixed message;
		// every other outcome keeps the detail from the blob.
		if (flag || s.compareTo("UNREGISTERED") != 0)
			notifyChange(specialElement(3, flag, s1));
		else {
			String s2 = "Sorry, your user name or password appeared to be incorrect.";
			notifyChange(specialElement(3, flag, s2));
		}
	}

	private void questionerEvent(boolean flag) {
		notifyChange(specialElement(4, flag, null));
	}

	private void errorEvent(String s) {
		notifyChange(specialElement(6, false, s));
	}

	private void locationChangeEvent(String s) {
		notifyChange(specialElement(5, false, s));
	}

	/**
	 * Sets the flag load() checks before each blob.
	 */
	public final void cancel() {
		cancelled = true;
	}

	/**
	 * Created anew by each load() over the given stream.
	 */
	private XmlPullReader reader;

	private Hashtable attributeMap;
	private Hashtable prefixMap;
	private boolean cancelled;
	private boolean moreBlobs;
	/**
	 * Set at the start of each blob and cleared by the first element built, by any start tag, or
	 * by a non-empty flush; while set, the first text run gets alignment 1.
	 */
	private boolean blobStart;
	/**
	 * Styles with the top at index 0.
	 */
	private ItemList styleStack;
	/**
	 * The four static fields are shared by every DmmlParser instance. textMode is 0 plain, 1
	 * inside a name, 2 inside a location.
	 */
	private static int textMode;
	private static String locationCode;
	private static String locationAlt;
	/**
	 * Alignment that replaces placeholder 3 at flush time: 1 after a br, 3 after an i tag with i
	 * "1" and after each non-empty flush.
	 */
	private static int styleCode;

}
