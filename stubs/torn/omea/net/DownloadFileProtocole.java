/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import torn.omea.framework.errors.OmeaIOException;

/** Sends a stream to the caller as byte[] reply parts of at most 8192 bytes. */
public class DownloadFileProtocole
{
	public static void sendFile(InputStream in, Call call) throws OmeaIOException
	{
		byte[] buffer = new byte[8192];
		try
		{
			for (int n; (n = in.read(buffer)) != -1;)
				call.say(Arrays.copyOf(buffer, n));
		}
		catch (IOException e)
		{
			throw new OmeaIOException(e);
		}
	}
}
