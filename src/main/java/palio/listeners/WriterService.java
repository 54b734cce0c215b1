package palio.listeners;

import java.io.IOException;
import java.util.Properties;

import palio.services.AbstractServiceProvider;
import palio.services.designer.DesignerServices;

import torn.omea.net.GenericServer;

/**
 * The server of a &lt;writer port=""/&gt; element: the portal files and the versioner services.
 */
public class WriterService extends AbstractServiceProvider implements PalioListener
{
	private final GenericServer server;

	public WriterService(String name, Properties config) throws IOException
	{
		server = new GenericServer(Integer.parseInt(config.getProperty("port", "5466")), this);
		DesignerServices.install_portalFiles(server);
		DesignerServices.install_versionerSQL(server);
		DesignerServices.install_versionerSourceSQL(server);
		DesignerServices.install_versionerFiles(server);
	}

	/** Stops listening on the port and closes the clients' connections. */
	public void close()
	{
		server.close();
	}
}
