/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import java.util.ArrayList;
import java.util.List;

import torn.omea.framework.errors.OmeaException;

/** A client aimed at the GenericServer of this process on that port. */
public class DefaultClient extends GenericClient
{
	final String host;
	final int port;
	final Delegate delegate;
	private User user;

	public DefaultClient(String host, int port, int connections, Delegate delegate, DefaultTimeouts timeouts)
	{
		this.host = host;
		this.port = port;
		this.delegate = delegate;
	}

	private synchronized User user(GenericServer server) throws OmeaException
	{
		if (user == null)
		{
			final List<Object> said = new ArrayList<Object>();
			delegate.authorization(new Call()
			{
				public void say(Object part)
				{
					said.add(part);
				}

				public User getAuthorizedUser()
				{
					return null;
				}
			});
			try
			{
				user = server.login(said.isEmpty() ? null : said.get(0));
				delegate.subscriptionStarted();
			}
			catch (OmeaException e)
			{
				delegate.subscriptionFailed(e);
				throw e;
			}
		}
		return user;
	}

	/** Calls the service as the user the delegate's credentials authorize. */
	public Object[] call(String serviceName, Object request) throws OmeaException
	{
		GenericServer server = GenericServer.find(port);
		if (server == null)
			throw new OmeaException("No server at " + host + ":" + port);
		return server.call(serviceName, user(server), request);
	}
}
