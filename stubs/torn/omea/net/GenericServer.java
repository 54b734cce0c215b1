/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * A server of named services in this process. As the designer client's entry it authorizes users
 * and delivers their calls; a DefaultClient aimed at its port reaches it.
 */
public class GenericServer implements Server
{
	/** Turns the credentials a client says into an authorized user. */
	public interface UserProvider
	{
		User authorize(Object credentials) throws OmeaException;
	}

	private static final HashMap<Integer, GenericServer> running = new HashMap<Integer, GenericServer>();

	private final int port;
	private final UserProvider users;
	private final HashMap<String, ServiceAgent> services = new HashMap<String, ServiceAgent>();
	private final HashMap<User, LinkedList<Object[]>> pushed = new HashMap<User, LinkedList<Object[]>>();

	public GenericServer(int port, UserProvider users)
	{
		this.port = port;
		this.users = users;
		synchronized (running)
		{
			running.put(port, this);
		}
	}

	public static GenericServer find(int port)
	{
		synchronized (running)
		{
			return running.get(port);
		}
	}

	public void close()
	{
		synchronized (running)
		{
			if (running.get(port) == this)
				running.remove(port);
		}
	}

	public synchronized void setServiceProvider(String serviceName, ServiceAgent agent)
	{
		services.put(serviceName, agent);
	}

	public User login(Object credentials) throws OmeaException
	{
		return users.authorize(credentials);
	}

	/** Delivers a call of user to the service and gives what the service said. */
	public Object[] call(String serviceName, final User user, Object request) throws OmeaException
	{
		ServiceAgent agent;
		synchronized (this)
		{
			agent = services.get(serviceName);
		}
		if (agent == null)
			throw new OmeaException("No service " + serviceName);
		final List<Object> parts = new ArrayList<Object>();
		User previous = ServerUtils.getUser();
		ServerUtils.setUser(user);
		try
		{
			agent.handleCall(request, new Call()
			{
				public void say(Object part) throws OmeaIOException
				{
					synchronized (parts)
					{
						parts.add(part);
					}
				}

				public User getAuthorizedUser()
				{
					return user;
				}
			});
		}
		finally
		{
			ServerUtils.setUser(previous);
		}
		synchronized (parts)
		{
			return parts.toArray();
		}
	}

	public void sendToUser(String serviceName, User user, Object message)
	{
		synchronized (pushed)
		{
			LinkedList<Object[]> box = pushed.get(user);
			if (box == null)
				pushed.put(user, box = new LinkedList<Object[]>());
			box.add(new Object[] {serviceName, message});
			pushed.notifyAll();
		}
	}

	/** The next message pushed to user, waiting up to timeout ms; null when none came. */
	public Object[] receive(User user, long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		synchronized (pushed)
		{
			for (;;)
			{
				LinkedList<Object[]> box = pushed.get(user);
				if (box != null && !box.isEmpty())
					return box.removeFirst();
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				pushed.wait(left);
			}
		}
	}
}
