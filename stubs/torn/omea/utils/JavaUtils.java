/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.utils;

/** Small helpers. */
public class JavaUtils
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
}
