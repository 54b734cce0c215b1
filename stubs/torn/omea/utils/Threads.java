/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.utils;

/** Starts named threads. */
public class Threads
{
	public static Thread startAsynchronous(String threadName, boolean isDaemon, Runnable task)
	{
		Thread t = new Thread(task, threadName);
		t.setDaemon(isDaemon);
		t.start();
		return t;
	}
}
