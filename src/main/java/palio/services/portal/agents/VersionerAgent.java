/*
 * Reads one row of P_VERSIONS by the id in the request and sends its content as a length followed
 * by the bytes. A missing row is answered with a PalioException, and nothing else is sent.
 */
package palio.services.portal.agents;

import java.io.ByteArrayInputStream;

import palio.Instance;
import palio.PalioException;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Sends the content of a saved version: its length, then its bytes. The request is the version's id.
 */
public class VersionerAgent implements ServiceAgent
{
	private final Instance instance;

	public VersionerAgent(Instance instance, Server server, String serviceName)
	{
		this.instance = instance;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		byte[] content;
		try
		{
			Object[] row = instance.getPalioConnector().readLine("select content from p_versions where id = ?", new Object[] {request});
			if (row == null)
				throw new PalioException("There is no version with id = " + request);
			// A null content is sent as zero bytes rather than treated as an error.
			content = row[0] != null ? (byte[]) row[0] : new byte[0];
		}
		catch (PalioException e)
		{
			call.say(e);
			return;
		}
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
