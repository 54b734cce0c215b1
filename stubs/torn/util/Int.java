/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.util;

/** A mutable int holder. */
public class Int
{
	public int value;

	public Int(int value)
	{
		this.value = value;
	}
}
