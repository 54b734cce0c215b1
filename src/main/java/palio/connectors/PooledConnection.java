package palio.connectors;

import palio.PalioException;

/**
 * The life of one pooled connection: its use count, age, idle time and dedication level. The
 * subclasses hold the real connection behind the hooks.
 */
abstract class PooledConnection
{
	private final PooledConnector connector;

	/** Name of the thread that closes the connection in the background. */
	String closingString;

	private boolean open;
	private int useCount;
	private long created;
	private long lastUsed;
	private int dedicated;

	protected PooledConnection(PooledConnector connector)
	{
		this.connector = connector;
	}

	void init()
	{
		synchronized (connector.freeList)
		{
			connector.allConnections++;
		}
		open = true;
		useCount = 0;
		dedicated = 0;
		created = lastUsed = System.currentTimeMillis();
		closingString = "Connector " + connector.name + " - connection closing";
	}

	protected void makeUse()
	{
		useCount++;
		lastUsed = System.currentTimeMillis();
	}

	void refresh() throws Exception
	{
		connector.refreshConnection(this);
	}

	/**
	 * A closed connection leaves the pool's count, and the dedicated entry of its thread, so a
	 * waiting thread may open another one.
	 */
	void close()
	{
		if (open)
		{
			closeNormal();
			open = false;
			synchronized (connector.freeList)
			{
				connector.allConnections--;
				connector.freeList.notify();
			}
			synchronized (connector.dedicatedMap)
			{
				connector.dedicatedMap.values().remove(this);
			}
		}
	}

	/** Closes in the background, for closing many at once; the caller has already uncounted it. */
	void massClose()
	{
		if (open)
		{
			closeParaller();
			open = false;
		}
	}

	/** Brings a connection taken back from a thread into its idle state. */
	void reset()
	{
		dedicated = 0;
		resetExtend();
	}

	boolean isDedicated()
	{
		return dedicated > 0;
	}

	boolean isOpen()
	{
		return open;
	}

	/** True when the connection has been used or has lived for longer than the pool allows. */
	boolean shouldClose(long now)
	{
		return (connector.maxUseCount > 0 && useCount >= connector.maxUseCount)
				|| (connector.maxLifeTime > 0 && now - created > connector.maxLifeTime);
	}

	PooledConnector getConnector()
	{
		return connector;
	}

	void increaseDedicated() throws PalioException
	{
		if (dedicated == 0)
			setDedicated();
		dedicated++;
	}

	int decreseDedicated()
	{
		if (--dedicated <= 0)
		{
			dedicated = 0;
			unsetDedicated();
		}
		return dedicated;
	}

	int dedicatedLevel()
	{
		return dedicated;
	}

	long lastUsed()
	{
		return lastUsed;
	}

	protected abstract void resetExtend();

	protected abstract void closeNormal();

	protected abstract void closeParaller();

	protected abstract void setDedicated() throws PalioException;

	protected abstract void unsetDedicated();
}
