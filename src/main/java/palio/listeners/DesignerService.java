package palio.listeners;

import java.io.IOException;
import java.util.Properties;

import palio.Logger;
import palio.services.AbstractServiceProvider;
import palio.services.designer.DesignerServices;

import torn.omea.net.GenericServer;

/**
 * The designer server of a &lt;designer port=""/&gt; element: it installs the designer services
 * and authorizes their users, and writes the designer log.
 */
public class DesignerService extends AbstractServiceProvider implements PalioListener
{
	private final GenericServer server;

	public DesignerService(String name, Properties config) throws IOException
	{
		server = new GenericServer(Integer.parseInt(config.getProperty("port", "5465")), this);
		DesignerServices.install_adminUsers(server);
		DesignerServices.install_adminExport(server);
		DesignerServices.install_designerSQL(server, this);
		DesignerServices.install_instance(server);
		DesignerServices.install_designerModules(server);
		DesignerServices.install_designerCompiler(server);
		DesignerServices.install_designerExecutor(server);
		DesignerServices.install_designerConnectors(server);
		DesignerServices.install_designerScheduler(server);
		DesignerServices.install_designerPatches(server);
		Logger.startExternalLoggers();
	}

	/** Stops listening on the port and closes the clients' connections. */
	public void close()
	{
		server.close();
	}
}
