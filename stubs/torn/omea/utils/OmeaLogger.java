/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.utils;

import java.util.logging.Logger;

/** Gives the java.util.logging logger the library writes to. */
public class OmeaLogger
{
	public static Logger getLogger(String name)
	{
		return Logger.getLogger(name);
	}
}
