/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.netobjects;

/** Where a ClientManager reports what it does. */
public abstract class Logger
{
	public abstract void log(Throwable ex);

	public abstract void log(String msg);
}
