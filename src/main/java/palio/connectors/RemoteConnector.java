/*
 * Sends commands to another server instance over netobjects connections kept in the inherited
 * pool. The constructor reads the target host, port and instance from the connector name and
 * configures a shared ClientManager, and newConnection opens and logs in each pooled connection.
 * sendRequest borrows the thread's connection, sends one Request, and turns an unsuccessful
 * Response into a PalioException, reconnecting once on an I/O failure before giving the connection
 * back.
 */
package palio.connectors;

import java.io.IOException;
import java.util.Properties;

import palio.PalioException;

import torn.netobjects.ClientManager;
import torn.netobjects.Connection;
import torn.netobjects.Logger;
import torn.netobjects.Request;
import torn.netobjects.Response;

/**
 * This Connector is intended for connection to another instance of PalioServer.
 */
public class RemoteConnector extends PooledConnector {
	protected String host = null;

	protected String remoteInstance = null;

	protected int port = -1;

	protected final String login;

	protected final String password;

	protected final ClientManager manager;

	public RemoteConnector(String name, Properties info) {
		super(name, info);
		// Adapter that routes the manager's errors to the error log and its messages to the info
		// log of this connector's instance.
		this.manager = new ClientManager(new Logger() {
			@Override
			public void log(Throwable ex) {
				palio.Logger.getLogger(instance, logErrorFile).error(
						"RemoteConnector" + ": " + ex.getMessage(), ex);
			}

			@Override
			public void log(String msg) {
				palio.Logger.getLogger(instance, logFile).info(
						"RemoteConnector" + ": " + msg);
			}
		});
		// Must run before setAddress below, since it sets host and port.
		parseURL(name);
		login = info.getProperty("user");
		password = info.getProperty("password");

		String timeout = info.getProperty("timeout");
		if (timeout != null) {
			// The timeout property is in seconds; for example "30" gives a 30000 ms socket
			// timeout.
			manager.setSocketTimeout(Integer.parseInt(timeout) * 1000);
		}
		manager.setConnectionType(0);
		manager.setAddress(host, port);
	}

	protected PooledConnection newConnection(PooledConnection con)
			throws PalioException {
		try {
			Connection netcon = manager.createConnection();
			try {
				// A connection that fails to log in is closed here so it is not leaked before the
				// exception goes on.
				authorizeConnection(netcon);
			} catch (PalioException ex2) {
				netcon.close();
				throw ex2;
			}
			// A connection object passed in is reused by reinitialising it with the new socket
			// instead of creating another.
			if (con != null) {
				((NetobjectsConnection) con).init(this, netcon);
				return con;
			}
			return new NetobjectsConnection(this, netcon);
		} catch (IOException ex) {
			throw new PalioException(nameForLog, ex);
		}
	}

	void refreshConnection(PooledConnection con) throws PalioException,
			IOException {
		Response response = (Response) ((NetobjectsConnection) con)
				.getConnection().sendObject(
						new Request(null, "refresh", null, null, name));
		// The remote side must answer the literal result "OK"; anything else fails the refresh.
		if (!response.getResult().equals("OK")) {
			throw new PalioException(nameForLog + ' ' + "Answer wasn't OK");
		}
	}

	protected static boolean acceptsURL(String url) {
		return url.startsWith("remote://");
	}

	protected void parseURL(String name) {
		// "remote://host:port/instance"
		String[] tokens = name.split("[:/]");
		// tokens: 0 remote, 1 and 2 empty, 3 host, 4 port, 5 instance
		host = tokens[3];
		port = Integer.parseInt(tokens[4]);
		remoteInstance = tokens[5];
	}

	protected void authorizeConnection(Connection con)
			throws PalioException {
		if (login == null) {
			return; // just leave it unauthorized
		}
		long start = traceRead ? System.currentTimeMillis() : 0;
		try {
			// Logs in against the remote instance's PalioConnector, for example
			// "inst:PalioConnector".
			if (!((Response) con.sendObject(new Request(null, "login",
					new String[] { login, password }, null, remoteInstance
							+ ":PalioConnector"))).wasSuccessful()) {
				throw new PalioException(nameForLog + ' '
						+ "Authorization failed");
			}
		} catch (IOException ex2) {
			log("Authorization Error", ex2);
			throw new PalioException(nameForLog, ex2);
		} finally {
			if (traceRead) {
				log("AUTORIZATION", null, 0, 0, -1, System.currentTimeMillis()
						- start, null);
			}
		}
	}

	private Object sendInternalRequest(Connection con,
			String command, Object[] params) throws PalioException, IOException {
		Response resp = (Response) con.sendObject(new Request(null, command,
				params, null, name));
		Object ret = resp.getResult();
		if (resp.wasSuccessful()) {
			return ret;
		}
		// On failure the response's result is itself the remote Throwable, which is rethrown.
		throw PalioException.putException(nameForLog, (Throwable) ret);
	}

	protected Object sendRequest(final String command, final Object[] params)
			throws PalioException {
		long start = traceRead ? System.currentTimeMillis() : 0;
		NetobjectsConnection con = null;
		try {
			con = (NetobjectsConnection) getConnection();
			return sendInternalRequest(con.getConnection(), command, params);
		} catch (IOException ex) {
			log("Making reconnect", ex);
			// reconnect either gives a connection for one more attempt or throws.
			con = (NetobjectsConnection) reconnect(con, ex);
			try {
				return sendInternalRequest(con.getConnection(), command,
						params);
			} catch (IOException ex2) {
				if (con != null) {
					con.close();
				}
				throw new PalioException(nameForLog, ex2);
			}
		} finally {
			// Runs on every path, including a null connection, so the thread's busy entry is
			// always removed.
			putConnection(con);
			if (traceRead) {
				log(command, params, 0, 0, -1, System.currentTimeMillis()
						- start, null);
			}
		}
	}

	public Object invoke(String transaction, String command, Object[] params)
			throws PalioException {
		return sendRequest("invoke",
				new Object[] { transaction, command, params });
	}
}
