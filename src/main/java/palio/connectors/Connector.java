package palio.connectors;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioServer;

/**
 * A named resource of an instance, built from a &lt;connector&gt; element.
 */
public abstract class Connector
{
	/** Tried in this order when the configuration names no class. */
	private static final String[] KNOWN = {"palio.connectors.PostgreSQLConnector", "palio.connectors.RemoteConnector"};

	protected final String name;
	protected final String nameForLog;
	protected final Properties properties;
	protected String url;
	protected Instance instance;
	protected Cluster cluster;
	protected String logFile = "sqlConnector";
	protected String logErrorFile = "sqlConnector.error";
	protected boolean traceRead;
	protected boolean traceWrite;
	protected boolean traceExecute;
	private int refresh;

	/**
	 * The connectors built from one url attribute holding several urls; when one fails, its
	 * next one is tried.
	 */
	protected static class Cluster
	{
		private final Connector[] members;

		Cluster(Connector[] members)
		{
			this.members = members;
		}

		Connector nextConnector(Connector c)
		{
			int i = Arrays.asList(members).indexOf(c);
			return members[(i + 1) % members.length];
		}
	}

	protected Connector(String name, Properties info)
	{
		this.name = name;
		this.nameForLog = "Connector " + name;
		this.properties = info;
	}

	/**
	 * Builds the connector of class cls, or of the first known class that accepts the url. A url
	 * attribute may hold several urls separated by white space; each gets its own connector of
	 * one cluster, and the first is returned. The refresh period is in seconds. The connectors
	 * start once their instance is set.
	 */
	public static Connector getConnector(Class cls, String name, String url, Properties props, int refresh,
			boolean traceRead, boolean traceWrite, boolean traceExecute) throws Exception
	{
		String[] urls = url == null ? new String[] {null} : url.trim().split("\\s+");
		if (cls == null)
			cls = findClass(urls[0]);
		Connector[] members = new Connector[urls.length];
		for (int i = 0; i < urls.length; i++)
		{
			Connector c = (Connector) cls.getConstructor(String.class, Properties.class).newInstance(name, props);
			c.url = urls[i];
			c.refresh = refresh;
			c.traceRead = traceRead;
			c.traceWrite = traceWrite;
			c.traceExecute = traceExecute;
			members[i] = c;
		}
		if (members.length > 1)
		{
			Cluster cluster = new Cluster(members);
			for (int i = 0; i < members.length; i++)
				members[i].cluster = cluster;
		}
		return members[0];
	}

	private static Class findClass(String url) throws Exception
	{
		for (int i = 0; i < KNOWN.length; i++)
		{
			Class cls;
			try
			{
				cls = Class.forName(KNOWN[i]);
			}
			catch (ClassNotFoundException e)
			{
				continue;
			}
			Method m = cls.getDeclaredMethod("acceptsURL", String.class);
			m.setAccessible(true);
			if (((Boolean) m.invoke(null, url)).booleanValue())
				return cls;
		}
		throw new IllegalArgumentException("No connector accepts the url " + url);
	}

	/**
	 * The instance that owns this connector, set when the instance is built; the connector and
	 * the other members of its cluster start then, so their periodic methods run for it.
	 */
	public void setInstance(Instance instance)
	{
		Connector[] members = cluster != null ? cluster.members : new Connector[] {this};
		for (int i = 0; i < members.length; i++)
		{
			members[i].instance = instance;
			members[i].init();
		}
	}

	public String getName()
	{
		return name;
	}

	public void init()
	{
		if (refresh > 0)
			PalioServer.registerMethod(this, "refresh", instance, refresh * 1000L);
	}

	public String info()
	{
		return "<b>" + name + "</b> " + getClass().getSimpleName();
	}

	public abstract void close();

	public abstract void clearThreadResources();

	protected void log(String message)
	{
		Logger.getLogger(instance, logFile).info(nameForLog + ": " + message);
	}

	protected void log(String message, Throwable t)
	{
		Logger.getLogger(instance, logErrorFile).error(nameForLog + ": " + message, t);
	}

	protected void log(String sql, Object[] params, long start, int limit, int count, long time, String kind)
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append(nameForLog).append(' ').append(kind).append(" [").append(time).append(" ms] ").append(sql);
		if (params != null)
			sb.append(' ').append(Arrays.asList(params));
		if (start != 0 || limit != 0)
			sb.append(" start: ").append(start).append(", limit: ").append(limit);
		if (count >= 0)
			sb.append(", rows: ").append(count);
		Logger.getLogger(instance, logFile).info(sb.toString());
	}
}
