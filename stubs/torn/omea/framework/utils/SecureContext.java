/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.utils;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Query;

/** A context that lets through only the reads and writes that canRead and canWrite allow. */
public class SecureContext implements OmeaContext
{
	private final OmeaContext target;

	public SecureContext(OmeaContext target)
	{
		this.target = target;
	}

	public boolean canRead(OmeaPool pool)
	{
		return true;
	}

	public boolean canWrite(OmeaPool pool)
	{
		return true;
	}

	private void read(OmeaPool pool) throws OmeaException
	{
		if (!canRead(pool))
			throw new OmeaException("No right to read " + pool.getId());
	}

	private void write(OmeaPool pool) throws OmeaException
	{
		if (!canWrite(pool))
			throw new OmeaException("No right to write " + pool.getId());
	}

	public QueryResult select(Query query)
	{
		try
		{
			if (query.getPool() != null)
				read(query.getPool());
			else
				for (Iterator it = query.getIds().iterator(); it.hasNext();)
					read(((OmeaObjectId) it.next()).getPool());
		}
		catch (OmeaException e)
		{
			throw new SecurityException(e.getMessage());
		}
		return target.select(query);
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		read(id.getPool());
		return target.get(id);
	}

	public ContextMetaData getMetaData()
	{
		return target.getMetaData();
	}

	public Object newKey(SimplePool pool) throws OmeaException
	{
		write(pool);
		return target.newKey(pool);
	}

	public OmeaObject create(OmeaObjectId id) throws OmeaException
	{
		write(id.getPool());
		return target.create(id);
	}

	public void commit(Collection created, Collection changed, Collection deleted) throws OmeaException
	{
		for (Collection c : new Collection[] {created, changed})
			if (c != null)
				for (Iterator it = c.iterator(); it.hasNext();)
					write(((OmeaObject) it.next()).getId().getPool());
		if (deleted != null)
			for (Iterator it = deleted.iterator(); it.hasNext();)
				write(((OmeaObjectId) it.next()).getPool());
		target.commit(created, changed, deleted);
	}
}
