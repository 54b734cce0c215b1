package palio.services;

import java.util.LinkedHashMap;

import palio.connectors.SQLConnector;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.server.sql.SQLTable;

/**
 * The tables that hold the pools of a metadata, reached through an SQL connector.
 */
public class SQLConnectorDatabase
{
	protected final ContextMetaData metadata;
	protected final SQLConnector connector;
	private final LinkedHashMap<String, SQLTable> tables = new LinkedHashMap<String, SQLTable>();

	public SQLConnectorDatabase(ContextMetaData metadata, SQLConnector connector)
	{
		this.metadata = metadata;
		this.connector = connector;
	}

	/** A table of a simple pool, keyed by its ID column. */
	protected SQLTable addSimpleTable(String pool, String table)
	{
		SimplePool p = (SimplePool) metadata.getPool(pool);
		SQLTable t = new SQLTable(p, table);
		t.mapSimpleIdentity("ID", handler_generic(p.getKeyClass()));
		addTable(t);
		return t;
	}

	protected void addTable(SQLTable table)
	{
		tables.put(table.getPool().getId(), table);
	}

	protected SQLTable.KeyHandler handler_generic(Class keyClass)
	{
		return new SQLTable.KeyHandler(keyClass);
	}

	public ContextMetaData getMetaData()
	{
		return metadata;
	}

	public SQLConnector getConnector()
	{
		return connector;
	}

	/** The table of the pool, or null when the pool is not stored. */
	public SQLTable getTable(OmeaPool pool)
	{
		return tables.get(pool.getId());
	}
}
