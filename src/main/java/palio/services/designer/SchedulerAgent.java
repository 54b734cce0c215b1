/*
 * Serves the scheduler. A null request lists the instance's tasks. Any other request is matched by
 * equals against each task id, and the first match runs on this thread inside a fresh Current for
 * the instance. An unknown id is answered with a PalioException.
 */
package palio.services.designer;

import java.util.List;

import palio.Current;
import palio.Instance;
import palio.PalioException;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * The instance's scheduler: with no request the scheduled tasks as {id, name, period}, and with
 * a task id that task run at once.
 */
public class SchedulerAgent implements ServiceAgent
{
	private final Instance instance;

	public SchedulerAgent(Instance instance)
	{
		this.instance = instance;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		List<Instance.Task> tasks = instance.getTasks();
		if (request == null)
		{
			Object[] list = new Object[tasks.size()];
			for (int i = 0; i < list.length; i++)
				list[i] = new Object[] {tasks.get(i).getID(), tasks.get(i).getName(), Long.valueOf(tasks.get(i).getPeriod())};
			call.say(list);
			return;
		}
		for (Instance.Task task : tasks)
			if (task.getID().equals(request))
			{
				// The task runs with the instance set as current for this thread. The finally
				// block clears the thread's resources and the current instance even when the task
				// fails.
				Instance.setCurrent(new Current(instance));
				try
				{
					task.run();
					call.say(CallParts.CONFIRMATION);
				}
				catch (PalioException e)
				{
					call.say(e);
				}
				finally
				{
					instance.clearThreadResources();
					Instance.setCurrent(null);
				}
				return;
			}
		call.say(new PalioException("No scheduled task " + request));
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}
}
