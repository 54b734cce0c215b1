package palio.connectors;

import java.io.IOException;

import torn.netobjects.Connection;

/**
 * A pooled connection to another server, for RemoteConnector.
 */
class NetobjectsConnection extends PooledConnection
{
	private Connection connection;

	NetobjectsConnection(RemoteConnector connector, Connection connection)
	{
		super(connector);
		init(connector, connection);
	}

	void init(RemoteConnector connector, Connection connection)
	{
		super.init();
		this.connection = connection;
	}

	Connection getConnection()
	{
		return connection;
	}

	protected void resetExtend()
	{
	}

	protected void closeNormal()
	{
		try
		{
			connection.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	protected void closeParaller()
	{
		closeNormal();
	}

	/** The remote server keeps no transaction of a connection. */
	protected void setDedicated()
	{
	}

	protected void unsetDedicated()
	{
	}
}
