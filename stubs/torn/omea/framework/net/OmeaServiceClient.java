/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.net;

import torn.omea.framework.meta.ContextMetaData;
import torn.omea.net.DefaultClient;

/** The client side of a remote context service. */
public class OmeaServiceClient
{
	protected final DefaultClient client;
	protected final String serviceName;
	protected final ContextMetaData metaData;

	public OmeaServiceClient(DefaultClient client, String serviceName, ContextMetaData metaData)
	{
		this.client = client;
		this.serviceName = serviceName;
		this.metaData = metaData;
	}
}
