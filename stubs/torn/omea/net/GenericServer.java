/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.Threads;

/**
 * A server of named services on a port. A client's connection first says its credentials, which
 * the UserProvider turns into a user; then each call (service name, request) is answered with the
 * parts the service said. Every message is one serialized object, sent with its length. What the
 * server pushes to a user goes to that user's connections, tagged with the service name; an answer
 * has no name.
 */
public class GenericServer implements Server
{
	/** Turns the credentials a client says into an authorized user. */
	public interface UserProvider
	{
		User authorize(Object credentials) throws OmeaException;
	}

	/** One client connection and the user it logged in as. */
	private static class Link
	{
		final Socket socket;
		final DataOutputStream out;
		User user;

		Link(Socket socket) throws IOException
		{
			this.socket = socket;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}
	}

	private final ServerSocket serverSocket;
	private final UserProvider users;
	private final HashMap<String, ServiceAgent> services = new HashMap<String, ServiceAgent>();
	private final List<Link> links = new ArrayList<Link>();

	public GenericServer(int port, UserProvider users) throws IOException
	{
		this.users = users;
		this.serverSocket = new ServerSocket(port);
		Threads.startAsynchronous("GenericServer on port " + port, true, new Runnable()
		{
			public void run()
			{
				while (!serverSocket.isClosed())
				{
					try
					{
						final Link link = new Link(serverSocket.accept());
						Threads.startAsynchronous("GenericServer connection " + link.socket.getRemoteSocketAddress(), true, new Runnable()
						{
							public void run()
							{
								serve(link);
							}
						});
					}
					catch (IOException e)
					{
						// closed, or a connection that failed at once
					}
				}
			}
		});
	}

	/** Writes one message: its length, then the object serialized. */
	static void write(DataOutputStream out, Object message) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(bytes);
		objects.writeObject(message);
		objects.close();
		synchronized (out)
		{
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();
		}
	}

	static Object read(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		try
		{
			return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
	}

	/** Sends {name, payload}; a payload that cannot be serialized is replaced by its error. */
	private static void send(Link link, String name, Object payload) throws IOException
	{
		try
		{
			write(link.out, new Object[] {name, payload});
		}
		catch (java.io.NotSerializableException e)
		{
			write(link.out, new Object[] {name, new OmeaException(e.toString())});
		}
	}

	/** Logs the connection in, then answers its calls until it closes. */
	private void serve(Link link)
	{
		try
		{
			DataInputStream in = new DataInputStream(link.socket.getInputStream());
			try
			{
				link.user = users.authorize(read(in));
			}
			catch (OmeaException e)
			{
				send(link, null, e);
				return;
			}
			synchronized (links)
			{
				links.add(link);
			}
			send(link, null, null);
			for (;;)
			{
				Object[] request = (Object[]) read(in);
				Object answer;
				try
				{
					answer = call((String) request[0], link.user, request[1]);
				}
				catch (OmeaException e)
				{
					answer = e;
				}
				send(link, null, answer);
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
		finally
		{
			synchronized (links)
			{
				links.remove(link);
			}
			close(link.socket);
		}
	}

	private static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// closed
		}
	}

	/** Stops listening and closes every connection. */
	public void close()
	{
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			// closed
		}
		synchronized (links)
		{
			for (Link link : links)
				close(link.socket);
		}
	}

	public synchronized void setServiceProvider(String serviceName, ServiceAgent agent)
	{
		services.put(serviceName, agent);
	}

	/** Delivers a call of user to the service and gives what the service said. */
	private Object[] call(String serviceName, final User user, Object request) throws OmeaException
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

	/** Pushes the message to every connection of the user; one that fails is closed. */
	public void sendToUser(String serviceName, User user, Object message)
	{
		List<Link> targets = new ArrayList<Link>();
		synchronized (links)
		{
			for (Link link : links)
				if (link.user == user)
					targets.add(link);
		}
		for (Link link : targets)
		{
			try
			{
				send(link, serviceName, message);
			}
			catch (IOException e)
			{
				close(link.socket);
			}
		}
	}
}
