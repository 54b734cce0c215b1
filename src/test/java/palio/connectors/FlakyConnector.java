package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/**
 * A PostgreSQL connector whose next commits fail as a lost dedicated connection does.
 */
public class FlakyConnector extends PostgreSQLConnector
{
	public static int failures;

	public FlakyConnector(String name, Properties info)
	{
		super(name, info);
	}

	public void commit() throws PalioException
	{
		if (failures > 0)
		{
			failures--;
			throw new PalioException(PalioException.DEDICATED_RECONNECT, "connection lost");
		}
		super.commit();
	}
}
