/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** A client of a GenericServer. */
public abstract class GenericClient
{
	/** What the client asks of its owner: credentials, and news of its subscription. */
	public interface Delegate
	{
		void subscriptionStarted();

		void subscriptionFailed(OmeaException error);

		void authorization(Call call) throws OmeaException;
	}
}
