/*
 * Runs a full portal export into the configured directory and answers with the name of the zip it
 * produced. Afterwards it looks for files named after the export's name with a ".zip" ending and
 * picks the newest one changed since the call began. An export that fails with an IOException is
 * answered with that error.
 */
package palio.services.portal.agents;

import java.io.File;
import java.io.IOException;

import palio.Instance;
import palio.services.portal.PortalExportProcess;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.server.ServerContext;
import torn.omea.net.Call;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Exports the whole portal into its directory and answers with the name of the zip file.
 */
public class PortalAdminAgent implements ServiceAgent
{
	private final ServerContext context;
	private final File directory;
	private final String name;

	public PortalAdminAgent(ServerContext context, Instance instance, Server server, String serviceName, File directory, String name)
	{
		this.context = context;
		this.directory = directory;
		this.name = name;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		// The start time is moved one second back, so a zip whose modification time is rounded
		// down to the second still counts.
		long start = System.currentTimeMillis() - 1000;
		try
		{
			PortalExportProcess.doExport(context, directory, name);
		}
		catch (IOException e)
		{
			call.say(new OmeaException(e));
			return;
		}
		File newest = null;
		// Among matching files the latest modification time wins, and ties go to the file listed
		// later. If none match, the answer is null.
		for (File f : directory.listFiles())
			if (f.getName().startsWith(name + ".") && f.getName().endsWith(".zip") && f.lastModified() >= start
					&& (newest == null || f.lastModified() >= newest.lastModified()))
				newest = f;
		call.say(newest != null ? newest.getName() : null);
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}
}
