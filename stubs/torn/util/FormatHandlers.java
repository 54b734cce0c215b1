/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.util;

/** Text forms of values, by class. */
public class FormatHandlers
{
	/** Formats values of one class. */
	public interface FormatHandler
	{
		String format(Object value);
	}

	private static final FormatHandler TO_STRING = new FormatHandler()
	{
		public String format(Object value)
		{
			return String.valueOf(value);
		}
	};

	public static FormatHandler formatHandlerForClass(Class type)
	{
		return TO_STRING;
	}
}
