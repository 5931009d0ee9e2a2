/**
 * The map DmmlParser keeps its attribute defaults and value prefixes in; only put and get are used.
 */
public class StringMap extends java.util.Hashtable {
}
