/*
 * Runs a stored object on request from a remote designer client and sends back whatever the object
 * printed. A Long payload is executed on the calling thread, and the captured output is the call's
 * reply. An array payload is executed on a new thread while the call is answered at once with a
 * confirmation, and the output is later pushed to the same user as an {objectId, output} pair.
 * Both paths install a fresh Current that writes into a string buffer and clear it in a finally
 * block. Notification listener registration is accepted and ignored.
 */
package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

public class PalioExecutorServiceAgent implements ServiceAgent
{

	private final Instance instance;
	private final Server server;
	private final String serviceName;

	public PalioExecutorServiceAgent(Instance instance, Server server, String serviceName)
	{
		this.instance = instance;
		this.server = server;
		this.serviceName = serviceName;
	}

	public void removeNotificationListener(User user)
	{
		// do nothing
	}

	public void addNotificationListener(User user)
	{
		// do nothing
	}

	/**
	 * The payload type selects the mode: a Long means wait for the result, and anything else is
	 * treated as an Object[] whose first element is the object ID.
	 */
	public void handleCall(Object payload, Call call) throws OmeaException
	{
		if (payload instanceof Long)
		{
			StringWriter writer = new StringWriter(256);
			PrintWriter pw = new PrintWriter(writer);
			Current c = new Current(instance, ErrorFormatter.HTML_STYLE);
			c.setWriter(pw);
			Instance.setCurrent(c);
			try
			{
				instance.getObject((Long) payload).execute(null);
			}
			catch (Throwable e)
			{
				// This walks to the innermost cause so that the reply carries the root message.
				// The self-reference check stops the loop on an exception that names itself as its
				// cause.
				Throwable cause = e;
				while (cause.getCause() != null && cause.getCause() != cause)
					cause = cause.getCause();
				pw.println(cause.getMessage());
			}
			finally
			{
				// The Current is cleared even on failure, so that a later call on this thread does
				// not see a stale context.
				Instance.setCurrent(null);
			}
			pw.flush();
			pw.close();
			call.say(writer.toString());
		}
		else
		{
			final Long objectId = (Long) ((Object[]) payload)[0];
			final User caller = call.getAuthorizedUser();
			// The thread name embeds the instance name and object ID so a running execution can be
			// identified. Only the final variables objectId and caller are captured for the
			// worker.
			Threads.startAsynchronous("jPALIO - " + instance.getName() + " - jDesigner - "
					+ "Execution of object " + objectId, false, new Runnable()
			{
				public void run()
				{
					StringWriter writer = new StringWriter(256);
					PrintWriter pw = new PrintWriter(writer);
					Current c = new Current(instance, ErrorFormatter.HTML_STYLE);
					c.setWriter(pw);
					Instance.setCurrent(c);
					try
					{
						instance.getObject(objectId).execute(null);
					}
					catch (Throwable e)
					{
						// every failure is answered, or the caller would wait for its result
						pw.println(e.getMessage());
					}
					finally
					{
						Instance.setCurrent(null);
					}
					pw.flush();
					pw.close();
					try
					{
						// The result is delivered out of band to the authorized caller captured
						// before the thread started. The objectId is included so the client can
						// match the output to its request.
						server.sendToUser(serviceName, caller, new Object[]{objectId, writer.toString()});
					}
					catch (OmeaException e)
					{
						Logger.getDesignerLogger().log(Level.SEVERE, "Cannot send results of "
								+ "object execution to user " + caller, e);
					}
				}
			});
			// The call is confirmed immediately, without waiting for execution, so the client must
			// expect the output through sendToUser.
			call.say(CallParts.CONFIRMATION);
		}
	}

}
