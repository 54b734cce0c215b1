/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** The user of the call being handled on this thread, and a check of its class. */
public class ServerUtils
{
	private static final ThreadLocal<User> user = new ThreadLocal<User>();

	public static User getUser()
	{
		return user.get();
	}

	static void setUser(User u)
	{
		user.set(u);
	}

	/** Calls reach target only from users of userClass; others are answered with an error. */
	public static ServiceAgent checkUserClass(final Class userClass, ServiceAgent target)
	{
		return new DedicatedServiceAgent(target)
		{
			public void handleCall(Object request, Call call) throws OmeaException
			{
				if (userClass.isInstance(call.getAuthorizedUser()))
					super.handleCall(request, call);
				else
					call.say(new OmeaException("Access denied for " + call.getAuthorizedUser()));
			}
		};
	}
}
