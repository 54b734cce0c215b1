/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.server.sql;

import java.util.ArrayList;
import java.util.List;

import torn.omea.framework.core.OmeaPool;

/** How the slots of a pool map to the columns of one table. */
public class SQLTable
{
	public static final int GENERIC = 0, REFERENCE = 1, PHANTOM = 2, TEXT = 3, BYTES = 4, TIMESTAMP = 5, DATE = 6;

	/** One mapped slot. */
	public static class Column
	{
		public final String slot;
		public final String column;
		public final int kind;

		Column(String slot, String column, int kind)
		{
			this.slot = slot;
			this.column = column;
			this.kind = kind;
		}
	}

	/** Turns keys read from the key column into the pool's key class. */
	public static class KeyHandler
	{
		public final Class keyClass;

		public KeyHandler(Class keyClass)
		{
			this.keyClass = keyClass;
		}
	}

	private final OmeaPool pool;
	private final String table;
	private final List<Column> columns = new ArrayList<Column>();
	private String[] identity;
	private KeyHandler keyHandler;

	public SQLTable(OmeaPool pool, String table)
	{
		this.pool = pool;
		this.table = table;
	}

	public OmeaPool getPool()
	{
		return pool;
	}

	public String getTable()
	{
		return table;
	}

	public List<Column> getColumns()
	{
		return columns;
	}

	/** The key column of a simple pool, or the left and right columns of a pair pool. */
	public String[] getIdentity()
	{
		return identity;
	}

	public KeyHandler getKeyHandler()
	{
		return keyHandler;
	}

	private void map(String slot, String column, int kind)
	{
		columns.add(new Column(slot, column, kind));
	}

	public void generic(String attribute)
	{
		map(attribute, attribute, GENERIC);
	}

	public void generic(String attribute, String column)
	{
		map(attribute, column, GENERIC);
	}

	public void mapReference(String slot, String column)
	{
		map(slot, column, REFERENCE);
	}

	/** A reference to the object with the same key in the referenced pool. */
	public void mapPhantom(String slot, String column)
	{
		map(slot, column, PHANTOM);
	}

	public void largeText(String attribute, String column)
	{
		map(attribute, column, TEXT);
	}

	public void largeBytes(String attribute, String column)
	{
		map(attribute, column, BYTES);
	}

	public void timestamp(String attribute, String column)
	{
		map(attribute, column, TIMESTAMP);
	}

	public void date(String attribute, String column)
	{
		map(attribute, column, DATE);
	}

	public void mapPairIdentity(String leftSlot, String leftColumn, String rightSlot, String rightColumn)
	{
		identity = new String[] {leftColumn, rightColumn};
	}

	public void mapSimpleIdentity(String keyColumn, KeyHandler handler)
	{
		identity = new String[] {keyColumn};
		keyHandler = handler;
	}
}
