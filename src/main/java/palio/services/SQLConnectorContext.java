/*
 * Maps pools to tables by way of the SQLTable descriptions held by the database, and builds every
 * statement from them. Reads select the identity columns first and the mapped columns after, in a
 * fixed order that toObject relies on. commit wraps all writes and deletes, plus the committing
 * hook, in one connector transaction. It rolls everything back on any failure and tells the
 * listeners only after success. newKey hands out keys from the table's maximum, shared through
 * lastKeys across callers of this context.
 */
package palio.services;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import palio.PalioException;
import palio.Utils;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardObject;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Query;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.server.sql.SQLTable;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.ListQueryResult;

/**
 * A context over the tables of an SQLConnectorDatabase: it reads objects from their rows, and a
 * commit writes them in one transaction of the connector, then tells the listeners.
 */
public class SQLConnectorContext extends ServerContext
{
	protected final SQLConnectorDatabase database;

	/** The last new key given for each table. */
	private final HashMap<String, Long> lastKeys = new HashMap<String, Long>();

	public SQLConnectorContext(SQLConnectorDatabase database)
	{
		this.database = database;
	}

	public ContextMetaData getMetaData()
	{
		return database.getMetaData();
	}

	/**
	 * Every pool passed to reads, writes or deletes must have a table registered in the database.
	 * Otherwise the call fails with an OmeaException naming the pool.
	 */
	private SQLTable table(OmeaPool pool) throws OmeaException
	{
		SQLTable t = database.getTable(pool);
		if (t == null)
			throw new OmeaException("The pool " + pool.getId() + " is not stored");
		return t;
	}

	/** Columns read for a table: the identity, then the mapped columns (a phantom reads the key). */
	private static String columns(SQLTable t)
	{
		StringBuilder sb = new StringBuilder();
		for (String c : t.getIdentity())
			sb.append(sb.length() > 0 ? ", " : "").append(c);
		// A phantom column repeats the first identity column, so the row still has one value per
		// mapped column and the reference points at the object's own key.
		for (SQLTable.Column c : t.getColumns())
			sb.append(", ").append(c.kind == SQLTable.PHANTOM ? t.getIdentity()[0] : c.column);
		return sb.toString();
	}

	private static String where(SQLTable t)
	{
		StringBuilder sb = new StringBuilder(" where ");
		// For a two-column identity (id_a, id_b) this gives " where id_a = ? and id_b = ?",
		// matching the parameter order of keys().
		for (int i = 0; i < t.getIdentity().length; i++)
			sb.append(i > 0 ? " and " : "").append(t.getIdentity()[i]).append(" = ?");
		return sb.toString();
	}

	private static Object key(Class keyClass, Object value)
	{
		if (value == null)
			return null;
		// Long keys are normalised from any Number the driver returns, such as a BigDecimal 5 to
		// Long 5. Every other key class becomes its string form.
		if (keyClass == Long.class)
			return Long.valueOf(((Number) value).longValue());
		return String.valueOf(value);
	}

	private static Object[] keys(OmeaObjectId id)
	{
		if (id instanceof PairPool.Id)
			return new Object[] {((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey(), ((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey()};
		return new Object[] {((SimplePool.Id) id).getKey()};
	}

	private static Object toAttribute(Class type, Object value)
	{
		if (value == null)
			return null;
		// Booleans stored as text, such as the "Y" and "N" written by toColumn, are turned back
		// into Boolean through Utils.getBoolean.
		if (type == Boolean.class && !(value instanceof Boolean))
			return Boolean.valueOf(Utils.getBoolean(String.valueOf(value)));
		if (type == BigInteger.class)
			return BigInteger.valueOf(((Number) value).longValue());
		if (type == Long.class)
			return Long.valueOf(((Number) value).longValue());
		if (type == String.class)
			return String.valueOf(value);
		return value;
	}

	private static Object toColumn(Object value)
	{
		// Turns attribute values back into column values: Boolean to "Y"/"N", BigInteger to
		// BigDecimal, and a reference id to its plain key.
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? "Y" : "N";
		if (value instanceof BigInteger)
			return new BigDecimal((BigInteger) value);
		if (value instanceof SimplePool.Id)
			return ((SimplePool.Id) value).getKey();
		return value;
	}

	private OmeaObject toObject(SQLTable t, Object[] row)
	{
		OmeaPool pool = t.getPool();
		OmeaObjectId id;
		// Both parts of a pair key are read as Long. A simple pool uses the key class of its
		// table's key handler.
		if (pool instanceof PairPool)
			id = ((PairPool) pool).getObjectId(key(Long.class, row[0]), key(Long.class, row[1]));
		else
			id = ((SimplePool) pool).getObjectId(key(t.getKeyHandler().keyClass, row[0]));
		StandardObject o = new StandardObject(id);
		// Mapped values start right after the identity columns, as laid out by columns().
		int i = t.getIdentity().length;
		for (SQLTable.Column c : t.getColumns())
		{
			Object value = row[i++];
			// A reference or phantom value is the key of the referenced pool's object. A null
			// column leaves the reference empty.
			if (c.kind == SQLTable.REFERENCE || c.kind == SQLTable.PHANTOM)
			{
				SimplePool target = (SimplePool) ((StandardPool) pool).getReferencedPool(c.slot);
				o.setReference(c.slot, value != null ? target.getObjectId(key(target.getKeyClass(), value)) : null);
			}
			else
				o.setAttribute(c.slot, toAttribute(pool.getAttributeClass(c.slot), value));
		}
		return o;
	}

	private List<OmeaObject> read(SQLTable t, String where, Object[] params) throws PalioException
	{
		List<OmeaObject> objects = new ArrayList<OmeaObject>();
		for (Object row : database.getConnector().read("select " + columns(t) + " from " + t.getTable() + where, params))
			objects.add(toObject(t, (Object[]) row));
		return objects;
	}

	public QueryResult select(Query query)
	{
		try
		{
			if (query.getPool() != null)
			{
				SQLTable t = table(query.getPool());
				// Splitting the column list on the comma keeps its first entry, the first identity
				// column, so whole-pool reads come back in key order.
				return new ListQueryResult(read(t, " order by " + columns(t).split(",")[0], null));
			}
			List<OmeaObject> objects = new ArrayList<OmeaObject>();
			// Reads by id run one select per id, so the result follows the order of the query's
			// ids. An id whose row is missing adds nothing.
			for (Iterator it = query.getIds().iterator(); it.hasNext();)
			{
				OmeaObjectId id = (OmeaObjectId) it.next();
				objects.addAll(read(table(id.getPool()), where(table(id.getPool())), keys(id)));
			}
			return new ListQueryResult(objects);
		}
		catch (Exception e)
		{
			// Any failure, including an unstored pool, surfaces as an IllegalStateException,
			// because select declares no checked exception.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		try
		{
			List<OmeaObject> objects = read(table(id.getPool()), where(table(id.getPool())), keys(id));
			if (objects.isEmpty())
				throw new OmeaException("No object " + id);
			return objects.get(0);
		}
		catch (PalioException e)
		{
			throw new OmeaException(e);
		}
	}

	public Object newKey(SimplePool pool) throws OmeaException
	{
		SQLTable t = table(pool);
		try
		{
			// Example: if the table's maximum is 5 the query gives 6, and for an empty table it
			// gives 1. If lastKeys already holds 7 for this table, the key handed out is max(6, 8)
			// = 8.
			Object[] row = database.getConnector().readLine("select coalesce(max(" + t.getIdentity()[0] + "), 0) + 1 from " + t.getTable());
			// each key is given once, also to callers that have not committed the last one yet
			synchronized (lastKeys)
			{
				Long last = lastKeys.get(t.getTable());
				long key = Math.max(((Number) row[0]).longValue(), last != null ? last.longValue() + 1 : 0);
				lastKeys.put(t.getTable(), Long.valueOf(key));
				return Long.valueOf(key);
			}
		}
		catch (PalioException e)
		{
			throw new OmeaException(e);
		}
	}

	public OmeaObject create(OmeaObjectId id) throws OmeaException
	{
		// the factory is the metadata's own pool's: an id sent by a client carries a copy without it
		OmeaPool pool = getMetaData().getPool(id.getPool().getId());
		// A simple pool uses its own factory. Every other pool, such as a pair pool, gets the
		// standard cube factory.
		OmeaObject o = pool instanceof SimplePool ? ((SimplePool) pool).getFactory().createObject(id, true)
				: StandardPool.cubeFactory.createObject(id, true);
		return o;
	}

	/** Writes the row of the object: an update when its row is there, else an insert. */
	private void write(OmeaObject o) throws Exception
	{
		SQLTable t = table(o.getId().getPool());
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		// Phantom columns are never written, since their value is the object's own key.
		for (SQLTable.Column c : t.getColumns())
			if (c.kind != SQLTable.PHANTOM)
			{
				names.add(c.column);
				Object v = c.kind == SQLTable.REFERENCE ? o.getReference(c.slot) : o.getAttribute(c.slot);
				// Any Date, including a subclass, is passed on as a plain java.util.Date with the
				// same time.
				values.add(v instanceof Date ? new Date(((Date) v).getTime()) : toColumn(v));
			}
		Object[] keys = keys(o.getId());
		StringBuilder sql = new StringBuilder();
		// The existence check uses the same identity parameters as the update's where clause.
		// Whether the statement is an update or an insert is decided per object, not by which
		// collection the object came from.
		if (database.getConnector().readLine("select 1 from " + t.getTable() + where(t), keys) != null)
		{
			// A row that exists and has no writable columns needs no update.
			if (names.isEmpty())
				return;
			sql.append("update ").append(t.getTable()).append(" set ");
			for (int i = 0; i < names.size(); i++)
				sql.append(i > 0 ? ", " : "").append(names.get(i)).append(" = ?");
			sql.append(where(t));
			// The key values follow the set values because the where clause comes last in the
			// update.
			for (Object k : keys)
				values.add(k);
		}
		else
		{
			// Walking the keys backwards while inserting at the front keeps them in identity
			// order. Keys [3, 7] give names [id0, id1, ...] and values [3, 7, ...].
			for (int i = keys.length - 1; i >= 0; i--)
			{
				names.add(0, t.getIdentity()[i]);
				values.add(0, keys[i]);
			}
			sql.append("insert into ").append(t.getTable()).append(" (");
			for (int i = 0; i < names.size(); i++)
				sql.append(i > 0 ? ", " : "").append(names.get(i));
			sql.append(") values (");
			for (int i = 0; i < names.size(); i++)
				sql.append(i > 0 ? ", ?" : "?");
			sql.append(')');
		}
		database.getConnector().write(sql.toString(), values.toArray());
	}

	private static HashSet ids(Collection objects)
	{
		HashSet ids = new HashSet();
		// A null collection gives an empty set. Entries that are already ids are kept as they are.
		if (objects != null)
			for (Iterator it = objects.iterator(); it.hasNext();)
			{
				Object o = it.next();
				ids.add(o instanceof OmeaObject ? ((OmeaObject) o).getId() : o);
			}
		return ids;
	}

	public void commit(Collection created, Collection changed, Collection deleted) throws OmeaException
	{
		TransactionNotice notice = new TransactionNotice(ids(created), ids(changed), ids(deleted), this);
		try
		{
			database.getConnector().transactionStart();
			try
			{
				// Created and changed objects both go through write, which picks insert or update
				// from the table itself. Deletes run after all writes.
				for (Collection c : new Collection[] {created, changed})
					if (c != null)
						for (Iterator it = c.iterator(); it.hasNext();)
							write((OmeaObject) it.next());
				if (deleted != null)
					for (Iterator it = deleted.iterator(); it.hasNext();)
					{
						OmeaObjectId id = (OmeaObjectId) it.next();
						database.getConnector().write("delete from " + table(id.getPool()).getTable() + where(table(id.getPool())), keys(id));
					}
				// The hook runs before the connector commits, so what it writes shares the
				// transaction and is rolled back with it if anything fails.
				committing(notice);
				database.getConnector().commit();
			}
			catch (Throwable t)
			{
				// Any throwable, whether from a write, a delete or the hook, rolls back the whole
				// transaction and is rethrown as an OmeaException.
				database.getConnector().rollback();
				throw t instanceof OmeaException ? (OmeaException) t : new OmeaException(t);
			}
			finally
			{
				database.getConnector().transactionStop();
			}
		}
		catch (PalioException e)
		{
			throw new OmeaException(e);
		}
		// Listeners are told only after a successful commit, since every failure leaves this
		// method by an exception before this line.
		notice.confirmNoticeDelivered();
	}

	/**
	 * Runs inside the transaction of a commit, before it is committed.
	 */
	protected void committing(TransactionNotice notice) throws Exception
	{
	}
}
