/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

/** A client aimed at the server on host and port. */
public class DefaultClient extends GenericClient
{
	final String host;
	final int port;
	final Delegate delegate;
	final DefaultTimeouts timeouts;

	public DefaultClient(String host, int port, int connections, Delegate delegate, DefaultTimeouts timeouts)
	{
		this.host = host;
		this.port = port;
		this.delegate = delegate;
		this.timeouts = timeouts;
	}
}
