/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** A service of a server: it answers each call by saying reply parts. */
public interface ServiceAgent
{
	void handleCall(Object request, Call call) throws OmeaException;

	void addNotificationListener(User user);

	void removeNotificationListener(User user);
}
