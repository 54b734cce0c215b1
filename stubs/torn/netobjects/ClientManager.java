/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.netobjects;

import java.io.IOException;
import java.net.Socket;

/** Opens Connections to one server. */
public class ClientManager
{
	private final Logger logger;
	private String host;
	private int port;
	private int socketTimeout;

	public ClientManager(Logger logger)
	{
		this.logger = logger;
	}

	public void setSocketTimeout(int millis)
	{
		this.socketTimeout = millis;
	}

	/** Only plain sockets (type 0) are made. */
	public void setConnectionType(int type)
	{
	}

	public void setAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public Connection createConnection() throws IOException
	{
		Socket socket = new Socket(host, port);
		socket.setSoTimeout(socketTimeout);
		logger.log("Connected to " + host + ":" + port);
		return new Connection(socket);
	}
}
