/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.netobjects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/** A socket that carries serialized objects: each one sent is answered by one read. */
public class Connection
{
	private final Socket socket;
	private final ObjectOutputStream out;
	private ObjectInputStream in;

	public Connection(Socket socket) throws IOException
	{
		this.socket = socket;
		this.out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
	}

	public synchronized Object sendObject(Object request) throws IOException
	{
		out.writeObject(request);
		out.flush();
		out.reset();
		if (in == null)
			in = new ObjectInputStream(socket.getInputStream());
		try
		{
			return in.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
