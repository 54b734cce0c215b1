/*
 * Exports the portal into a temporary zip, reads the zip into memory, deletes the file and then
 * streams the bytes to the caller. During the export, the monitor sends each id about to be
 * exported and then "compress" to the calling user as separate messages through the server. A
 * failed message is only logged, so the export still goes on. On any failure the caller gets a
 * single exception and no length.
 */
package palio.services.portal.agents;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import palio.Instance;
import palio.Logger;
import palio.services.DesignerHistory;
import palio.services.designer.DesignerServices;
import palio.services.portal.PortalExportProcess;
import palio.services.portal.PortalExportProcess.PortalExportProcessMonitor;
import palio.util.FileStorage;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Exports the portal, or with a patch id only that patch's elements, and sends the zip: its
 * length, then its bytes. The progress goes to the caller as messages: each exported id, then
 * "compress".
 */
public class PortalFilesAgent implements ServiceAgent
{
	private final Instance instance;
	private final Server server;
	private final String serviceName;

	public PortalFilesAgent(Instance instance, Server server, String serviceName)
	{
		this.instance = instance;
		this.server = server;
		this.serviceName = serviceName;
	}

	/**
	 * Progress messages go out under this agent's service name to the one user who made the call.
	 */
	private void tell(User user, Object message)
	{
		try
		{
			server.sendToUser(serviceName, user, message);
		}
		catch (OmeaException e)
		{
			Logger.error(instance, "Cannot send the export progress to " + user, e);
		}
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		final User user = call.getAuthorizedUser();
		byte[] content;
		try
		{
			File file = File.createTempFile("portal_" + instance.getName(), ".zip");
			try
			{
				// A null request exports everything. Otherwise the request is taken as a Long
				// patch id, and only the elements of that patch are exported.
				PortalExportProcess.doExport(DesignerServices.getPalioDesignerServer(instance), file,
						request != null ? DesignerHistory.getPatchedElements(instance, (Long) request) : null, new PortalExportProcessMonitor()
						{
							public boolean isCancelled()
							{
								// The export is never cancelled from this side.
								return false;
							}

							public void willExport(OmeaObjectId id)
							{
								tell(user, id.toString());
							}

							public void willCompress()
							{
								tell(user, "compress");
							}
						});
				// The whole zip is held in memory, so the temporary file can be deleted before any
				// bytes are sent.
				InputStream in = new FileInputStream(file);
				try
				{
					content = FileStorage.readBytes(in);
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				// The temporary zip is deleted whether the export and the read succeeded or
				// failed.
				file.delete();
			}
		}
		catch (Exception e)
		{
			call.say(e instanceof OmeaException ? e : new OmeaException(e));
			return;
		}
		// The length goes first, so the receiver knows how many bytes the file transfer that
		// follows will carry.
		call.say(content.length);
		DownloadFileProtocole.sendFile(new ByteArrayInputStream(content), call);
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}
}
