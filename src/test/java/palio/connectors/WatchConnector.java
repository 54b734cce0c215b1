package palio.connectors;

import java.util.Properties;

import palio.Current;
import palio.Instance;

/**
 * A connector whose periodic refresh remembers the instance of the Current it runs with.
 */
public class WatchConnector extends Connector
{
	public static volatile String refreshedFor;

	public WatchConnector(String name, Properties info)
	{
		super(name, info);
	}

	public void refresh()
	{
		Current current = Instance.getCurrent();
		refreshedFor = current != null ? current.getInstance().getName() : "no instance";
	}

	public void close()
	{
	}

	public void clearThreadResources()
	{
	}
}
