/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** What a service may ask of its server: a message pushed to one user. */
public interface Server
{
	void sendToUser(String serviceName, User user, Object message) throws OmeaException;
}
