/*
 * Links instances over plain sockets with Java serialization. The constructor opens a listening
 * socket and starts a daemon thread that accepts connections and handles each one on that same
 * thread. A connection carries a password string, then a TransactionNotice, and is answered with
 * the string "OK" or "REFUSED". sendDesignerChanges copies the peer list under the object's lock,
 * then contacts each peer in turn with the same exchange. close ends the accept loop.
 */
package palio.cluster;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import palio.Instance;
import palio.Logger;
import palio.services.designer.InstanceCacheUpdater;

import torn.omea.framework.transaction.TransactionNotice;

/**
 * The instances that serve one portal together. Each designer notice is sent to the peers with
 * the password; a peer that gets the right password applies it to its caches.
 */
public class Cluster
{
	private final Instance instance;
	private final String password;
	private final ServerSocket serverSocket;
	/**
	 * Guarded by this object's monitor, which addServer and the copy in sendDesignerChanges both
	 * take.
	 */
	private final LinkedList<InetSocketAddress> servers = new LinkedList<InetSocketAddress>();

	public Cluster(Instance instance, int port, String password) throws IOException
	{
		this.instance = instance;
		this.password = password;
		// The port is bound here, so a port already in use makes the constructor throw.
		this.serverSocket = new ServerSocket(port);
		Thread t = new Thread(instance.getName() + " - cluster on port " + port)
		{
			public void run()
			{
				// After close(), accept throws. The isClosed checks then stop the loop without
				// logging that expected exception.
				while (!serverSocket.isClosed())
				{
					try
					{
						// Connections are handled one at a time on this thread, so a slow peer
						// delays the next one.
						serve(serverSocket.accept());
					}
					catch (IOException e)
					{
						if (!serverSocket.isClosed())
							Logger.error(Cluster.this.instance, "Cluster", e);
					}
				}
			}
		};
		// The thread does not keep the JVM alive on its own.
		t.setDaemon(true);
		t.start();
	}

	public synchronized void addServer(String host, int port)
	{
		// The host is resolved when the address is created. Adding the same peer twice sends it
		// every notice twice.
		servers.add(new InetSocketAddress(host, port));
	}

	private void serve(Socket socket)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			String given = (String) in.readObject();
			TransactionNotice notice = (TransactionNotice) in.readObject();
			// The output stream is created only after both objects are read, matching the sender,
			// which writes everything before it opens its input stream. The two sides each wait
			// for the other's stream header, so this order keeps them from blocking.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			// A cluster created with a null password refuses every notice.
			if (password != null && password.equals(given))
			{
				InstanceCacheUpdater.performUpdate(instance, notice);
				out.writeObject("OK");
			}
			else
			{
				Logger.warn(instance, "Cluster: a notice with a wrong password from " + socket.getRemoteSocketAddress() + " is refused");
				out.writeObject("REFUSED");
			}
			out.flush();
		}
		catch (Exception e)
		{
			// Any failure, including a notice of the wrong class, is logged and no answer is
			// written. The sender then fails reading the answer and logs the failure on its side.
			Logger.error(instance, "Cluster: cannot read a notice", e);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	public void sendDesignerChanges(TransactionNotice notice)
	{
		InetSocketAddress[] peers;
		synchronized (this)
		{
			// Working on a copy keeps the network I/O outside the lock, so addServer is not
			// blocked while notices are sent.
			peers = servers.toArray(new InetSocketAddress[servers.size()]);
		}
		for (InetSocketAddress peer : peers)
		{
			try
			{
				Socket socket = new Socket(peer.getHostString(), peer.getPort());
				try
				{
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
					out.writeObject(password);
					out.writeObject(notice);
					out.flush();
					Object answer = new ObjectInputStream(socket.getInputStream()).readObject();
					// A refusal or any unexpected answer is logged, and the loop moves on.
					if (!"OK".equals(answer))
						Logger.error(instance, "Cluster: " + peer + " answered " + answer);
				}
				finally
				{
					socket.close();
				}
			}
			catch (Exception e)
			{
				// A failure for one peer is logged, and the remaining peers are still contacted.
				Logger.error(instance, "Cluster: cannot send a notice to " + peer, e);
			}
		}
	}

	public void close()
	{
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			// closed
		}
	}
}
