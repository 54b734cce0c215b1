/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Query;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Serves a context to remote clients. A request is an Object[] with the operation first:
 * {"select", Query}, {"get", id}, {"newKey", pool}, {"create", id} or {"commit", created, changed,
 * deleted}. The answer is the result, or the exception of a failure.
 */
public class OmeaServiceAgent implements ServiceAgent
{
	private final OmeaContext context;

	public OmeaServiceAgent(OmeaContext context, Server server, String serviceName)
	{
		this.context = context;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		Object[] r = (Object[]) request;
		Object answer;
		try
		{
			if ("select".equals(r[0]))
			{
				List<OmeaObject> objects = new ArrayList<OmeaObject>();
				for (QueryResult qr = context.select((Query) r[1]); qr.hasNext();)
					objects.add(qr.next());
				answer = objects;
			}
			else if ("get".equals(r[0]))
				answer = context.get((OmeaObjectId) r[1]);
			else if ("newKey".equals(r[0]))
				answer = context.newKey((SimplePool) r[1]);
			else if ("create".equals(r[0]))
				answer = context.create((OmeaObjectId) r[1]);
			else if ("commit".equals(r[0]))
			{
				context.commit((Collection) r[1], (Collection) r[2], (Collection) r[3]);
				answer = CallParts.CONFIRMATION;
			}
			else
				answer = new OmeaException("Unknown operation " + r[0]);
		}
		catch (OmeaException e)
		{
			answer = e;
		}
		catch (RuntimeException e)
		{
			answer = new OmeaException(e);
		}
		call.say(answer);
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}
}
