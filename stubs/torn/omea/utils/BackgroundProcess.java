/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.utils;

/** A process that runs in the background and may be cancelled. */
public class BackgroundProcess
{
	/** Thrown where a cancelled process stops. */
	public static class CanceledException extends Exception
	{
		public CanceledException()
		{
			super("Cancelled");
		}
	}
}
