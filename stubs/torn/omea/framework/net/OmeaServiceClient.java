/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.net;

import java.util.Collection;
import java.util.List;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Query;
import torn.omea.framework.utils.ListQueryResult;
import torn.omea.net.DefaultClient;

/** A context served by a remote OmeaServiceAgent, reached through a client. */
public class OmeaServiceClient implements OmeaContext
{
	protected final DefaultClient client;
	protected final String serviceName;
	protected final ContextMetaData metaData;

	public OmeaServiceClient(DefaultClient client, String serviceName, ContextMetaData metaData)
	{
		this.client = client;
		this.serviceName = serviceName;
		this.metaData = metaData;
	}

	private Object ask(Object... request) throws OmeaException
	{
		Object[] parts = client.call(serviceName, request);
		Object answer = parts.length > 0 ? parts[0] : null;
		if (answer instanceof OmeaException)
			throw (OmeaException) answer;
		if (answer instanceof Throwable)
			throw new OmeaException((Throwable) answer);
		return answer;
	}

	public QueryResult select(Query query)
	{
		try
		{
			return new ListQueryResult((List<OmeaObject>) ask("select", query));
		}
		catch (OmeaException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		return (OmeaObject) ask("get", id);
	}

	public ContextMetaData getMetaData()
	{
		return metaData;
	}

	public Object newKey(SimplePool pool) throws OmeaException
	{
		return ask("newKey", pool);
	}

	public OmeaObject create(OmeaObjectId id) throws OmeaException
	{
		return (OmeaObject) ask("create", id);
	}

	public void commit(Collection created, Collection changed, Collection deleted) throws OmeaException
	{
		ask("commit", created, changed, deleted);
	}
}
