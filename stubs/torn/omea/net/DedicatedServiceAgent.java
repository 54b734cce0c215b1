/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** A service that hands every call on to its target. */
public class DedicatedServiceAgent implements ServiceAgent
{
	private final ServiceAgent target;

	public DedicatedServiceAgent(ServiceAgent target)
	{
		this.target = target;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		target.handleCall(request, call);
	}

	public void addNotificationListener(User user)
	{
		target.addNotificationListener(user);
	}

	public void removeNotificationListener(User user)
	{
		target.removeNotificationListener(user);
	}
}
