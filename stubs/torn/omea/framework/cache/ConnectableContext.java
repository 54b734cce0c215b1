/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.cache;

import java.util.Collection;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Query;

/** A context that hands everything on to the context it is connected to. */
public class ConnectableContext implements OmeaContext
{
	private final ContextMetaData metaData;
	private volatile OmeaContext target;

	public ConnectableContext(ContextMetaData metaData)
	{
		this.metaData = metaData;
	}

	public void connect(OmeaContext target)
	{
		this.target = target;
	}

	public void disconnect()
	{
		this.target = null;
	}

	private OmeaContext target()
	{
		OmeaContext t = target;
		if (t == null)
			throw new IllegalStateException("The context is not connected");
		return t;
	}

	public QueryResult select(Query query)
	{
		return target().select(query);
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		return target().get(id);
	}

	public ContextMetaData getMetaData()
	{
		return metaData;
	}

	public Object newKey(SimplePool pool) throws OmeaException
	{
		return target().newKey(pool);
	}

	public OmeaObject create(OmeaObjectId id) throws OmeaException
	{
		return target().create(id);
	}

	public void commit(Collection created, Collection changed, Collection deleted) throws OmeaException
	{
		target().commit(created, changed, deleted);
	}
}
