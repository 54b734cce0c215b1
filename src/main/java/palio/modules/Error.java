package palio.modules;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;

/**
 * Error output for the page.
 */
public class Error
{
	/**
	 * Prints the stack trace of the current request's last exception to the page.
	 */
	public static void stackTrace()
	{
		Current current = Instance.getCurrent();
		Throwable t = current.getLastException();
		if (t != null && current.getWriter() != null)
			ErrorFormatter.printStackTrace(current.getWriter(), t);
	}
}
