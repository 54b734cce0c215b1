/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.Threads;

/**
 * A client of the GenericServer at host and port. It connects and logs in with the credentials
 * the delegate says on its first call; its calls are answered on that connection, and what the
 * server pushes to its user is kept until received.
 */
public class DefaultClient extends GenericClient
{
	final String host;
	final int port;
	final Delegate delegate;
	private Socket socket;
	private DataOutputStream out;
	/** The answers of the current connection; an IOException when it broke. */
	private LinkedList<Object> answers;
	private final LinkedList<Object[]> pushed = new LinkedList<Object[]>();

	public DefaultClient(String host, int port, int connections, Delegate delegate, DefaultTimeouts timeouts)
	{
		this.host = host;
		this.port = port;
		this.delegate = delegate;
	}

	/** Reads the server's messages: answers for call, pushed messages for receive. */
	private void read(Socket socket, final LinkedList<Object> answers) throws IOException
	{
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Threads.startAsynchronous("DefaultClient of " + host + ":" + port, true, new Runnable()
		{
			public void run()
			{
				try
				{
					for (;;)
					{
						Object[] message = (Object[]) GenericServer.read(in);
						LinkedList box = message[0] == null ? answers : pushed;
						synchronized (box)
						{
							box.add(message[0] == null ? message[1] : message);
							box.notifyAll();
						}
					}
				}
				catch (IOException e)
				{
					synchronized (answers)
					{
						answers.add(e);
						answers.notifyAll();
					}
				}
			}
		});
	}

	private Object answer() throws OmeaException
	{
		synchronized (answers)
		{
			while (answers.isEmpty())
			{
				try
				{
					answers.wait();
				}
				catch (InterruptedException e)
				{
					throw new OmeaIOException(e);
				}
			}
			Object answer = answers.removeFirst();
			if (answer instanceof IOException)
			{
				socket = null;
				throw new OmeaIOException((IOException) answer);
			}
			if (answer instanceof OmeaException)
				throw (OmeaException) answer;
			return answer;
		}
	}

	/** Connects and logs in, once. */
	private void connect() throws OmeaException
	{
		if (socket != null)
			return;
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
			socket = new Socket(host, port);
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			read(socket, answers = new LinkedList<Object>());
			GenericServer.write(out, said.isEmpty() ? null : said.get(0));
			answer();
			delegate.subscriptionStarted();
		}
		catch (IOException e)
		{
			socket = null;
			delegate.subscriptionFailed(new OmeaIOException(e));
			throw new OmeaIOException(e);
		}
		catch (OmeaException e)
		{
			socket = null;
			delegate.subscriptionFailed(e);
			throw e;
		}
	}

	/** Calls the service as the user the delegate's credentials authorize; gives the parts it said. */
	public synchronized Object[] call(String serviceName, Object request) throws OmeaException
	{
		connect();
		try
		{
			GenericServer.write(out, new Object[] {serviceName, request});
		}
		catch (IOException e)
		{
			socket = null;
			throw new OmeaIOException(e);
		}
		return (Object[]) answer();
	}

	/** The next message {service name, message} pushed to this client, waiting up to timeout ms; null when none came. */
	public Object[] receive(long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		synchronized (pushed)
		{
			for (long left = timeout; pushed.isEmpty(); left = end - System.currentTimeMillis())
			{
				if (left <= 0)
					return null;
				pushed.wait(left);
			}
			return pushed.removeFirst();
		}
	}
}
