package palio.services;

import java.util.HashMap;

import palio.Instance;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.GenericServer;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * One service for every instance: a call goes to the service of its user's instance, built on
 * first use.
 */
public abstract class ServicePerInstanceMultiplexer implements ServiceAgent
{
	private final GenericServer server;
	private final HashMap<Instance, ServiceAgent> services = new HashMap<Instance, ServiceAgent>();

	public ServicePerInstanceMultiplexer(GenericServer server)
	{
		this.server = server;
	}

	protected abstract ServiceAgent createServiceForInstance(Instance instance, Server server);

	private ServiceAgent service(User user) throws OmeaException
	{
		if (!(user instanceof PalioUser))
			throw new OmeaException("No instance for the user " + user);
		Instance instance = ((PalioUser) user).getInstance();
		synchronized (services)
		{
			ServiceAgent agent = services.get(instance);
			if (agent == null)
				services.put(instance, agent = createServiceForInstance(instance, server));
			return agent;
		}
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		ServiceAgent agent;
		try
		{
			agent = service(call.getAuthorizedUser());
		}
		catch (OmeaException e)
		{
			call.say(e);
			return;
		}
		agent.handleCall(request, call);
	}

	public void addNotificationListener(User user)
	{
		try
		{
			service(user).addNotificationListener(user);
		}
		catch (OmeaException e)
		{
			// a user without an instance gets no notifications
		}
	}

	public void removeNotificationListener(User user)
	{
		try
		{
			service(user).removeNotificationListener(user);
		}
		catch (OmeaException e)
		{
			// a user without an instance gets no notifications
		}
	}
}
