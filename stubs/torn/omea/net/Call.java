/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import torn.omea.framework.errors.OmeaIOException;

/** One call between a client and a service: the parts said in reply, and the calling user. */
public interface Call
{
	void say(Object part) throws OmeaIOException;

	User getAuthorizedUser();
}
