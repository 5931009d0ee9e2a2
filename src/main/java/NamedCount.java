/**
 * Holds a string together with an integer value.
 */
public final class NamedCount
{
	/**
	 * The fields are public and mutable, so holders may change them after construction.
	 */
	public String name;
	public int count;

	public NamedCount(String name, int count) {
		this.name = name;
		this.count = count;
	}
}
