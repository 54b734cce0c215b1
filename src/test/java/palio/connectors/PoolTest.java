/*
 * Drives the pooled SQL connectors directly, without pages. Each test builds its own connector on
 * TestServer.DB with pool properties, works it from one or several threads, runs the checkers
 * FreeChecker and DedicateChecker by hand, and reads counts back from info(). Backend pids and
 * pg_stat_activity, read over separate admin connections, show what PostgreSQL sees. Two loopback
 * socket servers play a database that refuses slowly and a remote peer that answers Request
 * objects with Response objects.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;

import torn.netobjects.Request;
import torn.netobjects.Response;

/**
 * The connection pool of the SQL connectors, its cluster path, and RemoteConnector against a
 * loopback peer that plays the remote server.
 */
public class PoolTest
{
	/**
	 * Needed so that each connector can be bound to a running instance.
	 */
	static Instance instance;

	@BeforeClass
	public static void start() throws Exception
	{
		instance = TestServer.start();
	}

	/**
	 * props are name/value pairs taken two at a time; user is postgres unless overridden. The
	 * connector is bound to the shared instance before use.
	 */
	private static Connector connector(Class cls, String name, String url, String... props) throws Exception
	{
		Properties p = new Properties();
		p.setProperty("user", "postgres");
		for (int i = 0; i < props.length; i += 2)
			p.setProperty(props[i], props[i + 1]);
		Connector c = Connector.getConnector(cls, name, url, p, 0, false, false, false);
		c.setInstance(instance);
		return c;
	}

	private static SQLConnector pool(String... props) throws Exception
	{
		return (SQLConnector) connector(null, "pool", TestServer.DB, props);
	}

	private static long pid(SQLConnector c) throws Exception
	{
		// The PostgreSQL backend pid identifies which physical connection served the call.
		return ((Number) c.readLine("select pg_backend_pid()")[0]).longValue();
	}

	@Test
	public void aThreadWaitsForAFreeConnection() throws Exception
	{
		// With a single connection, holder keeps it in a transaction for about 700 ms. The main
		// thread's read can only run after transactionStop, so it takes at least 500 ms.
		final SQLConnector c = pool("maxConnections", "1");
		final CountDownLatch started = new CountDownLatch(1);
		Thread holder = new Thread()
		{
			public void run()
			{
				try
				{
					c.transactionStart();
					started.countDown();
					Thread.sleep(700);
					c.transactionStop();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		holder.start();
		// Ensures the holder owns the connection before the timed read.
		started.await();
		long t = System.currentTimeMillis();
		c.readLine("select 1");
		assertTrue(System.currentTimeMillis() - t >= 500);
		// The wait did not make the pool open a second connection.
		assertTrue(c.info(), c.info().contains("all: <b>1</b>"));
		// the connection of a thread that died in its transaction is given back by the checker, to a
		// thread waiting for it
		Thread dead = new Thread()
		{
			public void run()
			{
				try
				{
					// The thread ends without transactionStop, so its connection stays dedicated
					// to a dead thread.
					c.transactionStart();
				}
				catch (PalioException e)
				{
					e.printStackTrace();
				}
			}
		};
		dead.start();
		dead.join();
		final AtomicBoolean served = new AtomicBoolean();
		Thread waiting = new Thread()
		{
			public void run()
			{
				try
				{
					c.readLine("select 1");
					served.set(true);
				}
				catch (PalioException e)
				{
					e.printStackTrace();
				}
			}
		};
		waiting.start();
		// Gives waiting time to block for the connection before DedicateChecker reclaims it.
		Thread.sleep(300);
		c.DedicateChecker();
		// A bounded join turns a missed wakeup into a failed assertion rather than a hang.
		waiting.join(5000);
		assertTrue(served.get());
	}

	@Test(timeout = 20000)
	public void aLobWriteGivesItsConnectionBack() throws Exception
	{
		SQLConnector c = pool("maxConnections", "1");
		c.write("insert into t (id, bin) values (40, '')");
		try
		{
			// No row 41 exists, so this write fails. With one connection, the next call could only
			// proceed if the failed write released it, and the timeout catches a block.
			c.writeLob("select bin, id from t where id = 41", new byte[] {1});
			fail();
		}
		catch (PalioException e)
		{
			// no row selected
		}
		c.writeLob("select bin, id from t where id = ?", new Object[] {Long.valueOf(40)}, new byte[] {2});
		// The first stored byte is the 2 just written.
		assertEquals(2, ((byte[]) c.readLine("select bin from t where id = 40")[0])[0]);
	}

	@Test
	public void aTransactionKeepsItsConnection() throws Exception
	{
		SQLConnector c = pool();
		c.transactionStart();
		// Both reads inside the transaction hit the same backend.
		long pid = pid(c);
		assertEquals(pid, pid(c));
		assertTrue(c.info(), c.info().contains("dedicated: <b>1</b>"));
		c.transactionStop();
		assertTrue(c.info(), c.info().contains("dedicated: <b>0</b>") && c.info().contains("extended)"));
	}

	@Test
	public void checkersCloseIdleAndOldConnectionsAndKeepTheMinimum() throws Exception
	{
		final PooledConnector c = pool("minConnections", "2");
		// Two checker runs bring the pool up to minConnections 2.
		c.FreeChecker();
		c.FreeChecker();
		assertTrue(c.info(), c.info().contains("free: <b>2</b>, all: <b>2</b>"));
		// The fields are set directly. After lowering the minimum and the inactivity limit to 1
		// and sleeping, the checker closes one idle connection and keeps one.
		c.minConnections = 1;
		c.maxInactivity = 1;
		Thread.sleep(20);
		c.FreeChecker();
		assertTrue(c.info(), c.info().contains("free: <b>1</b>, all: <b>1</b>"));
		// Once the life limit has passed as well, the count stays at 1, so the minimum still
		// holds.
		c.maxLifeTime = 1;
		Thread.sleep(20);
		c.maxInactivity = 0;
		c.FreeChecker();
		assertTrue(c.info(), c.info().contains("free: <b>1</b>, all: <b>1</b>"));
		// a dedicated connection of a thread that died goes back to the pool
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					((SQLConnector) c).transactionStart();
				}
				catch (PalioException e)
				{
					e.printStackTrace();
				}
			}
		};
		t.start();
		t.join();
		assertTrue(c.info(), c.info().contains("dedicated: <b>1</b>"));
		c.DedicateChecker();
		assertTrue(c.info(), c.info().contains("dedicated: <b>0</b>"));
	}

	@Test
	public void aDeadConnectionIsReconnected() throws Exception
	{
		SQLConnector c = pool();
		long pid = pid(c);
		try (Connection admin = DriverManager.getConnection(TestServer.DB, "postgres", ""))
		{
			admin.createStatement().execute("select pg_terminate_backend(" + pid + ")");
		}
		Thread.sleep(200);
		// A different pid shows that the pool opened a new connection instead of failing the call.
		assertNotEquals(pid, pid(c));
	}

	/** The pool's backends as PostgreSQL sees them, once the closes have reached it. */
	private static long backends(PooledConnector c, String app, int expected) throws Exception
	{
		// Polls up to 50 times, 20 ms apart, until PostgreSQL reports the expected count. It then
		// checks that info's total matches whatever count was last seen, returning it for the
		// caller's assertEquals.
		long n = -1;
		for (int i = 0; i < 50 && n != expected; i++, Thread.sleep(20))
			try (Connection admin = DriverManager.getConnection(TestServer.DB, "postgres", ""))
			{
				// The ApplicationName property tags this pool's backends, so only they are
				// counted.
				java.sql.ResultSet r = admin.createStatement().executeQuery("select count(*) from pg_stat_activity where application_name = '" + app + "'");
				r.next();
				n = r.getLong(1);
			}
		assertTrue(c.info(), c.info().contains("all: <b>" + n + "</b>"));
		return n;
	}

	@Test(timeout = 20000)
	public void retiredAndDeadConnectionsLeaveTheCountAndThePoolServes() throws Exception
	{
		// maxUseCount 3 retires a connection after its uses run out, so ten sequential reads leave
		// one backend open.
		SQLConnector c = pool("maxConnections", "3", "maxUseCount", "3", "minConnections", "2", "ApplicationName", "retire");
		for (int i = 0; i < 10; i++)
			c.readLine("select 1");
		assertEquals(1, backends(c, "retire", 1));
		// The checker tops the pool up to minConnections 2.
		c.FreeChecker();
		assertEquals(2, backends(c, "retire", 2));
		try (Connection admin = DriverManager.getConnection(TestServer.DB, "postgres", ""))
		{
			admin.createStatement().execute("select pg_terminate_backend(pid) from pg_stat_activity where application_name = 'retire'");
		}
		// After every backend is killed, refresh makes the pool drop them, so both sides count 0.
		c.refresh();
		assertEquals(0, backends(c, "retire", 0));
		c.FreeChecker();
		// The pool serves again and is back at its minimum of 2.
		assertEquals(Integer.valueOf(1), c.readLine("select 1")[0]);
		assertEquals(2, backends(c, "retire", 2));
	}

	@Test
	public void aClusterGoesOnToTheNextUrl() throws Exception
	{
		// The URL lists members separated by spaces; port 1 refuses, and the connector goes on to
		// the database.
		SQLConnector c = (SQLConnector) connector(PostgreSQLConnector.class, "cluster", "jdbc:postgresql://localhost:1/none " + TestServer.DB);
		assertEquals(Integer.valueOf(1), c.readLine("select 1")[0]);
	}

	/** Takes each connection and drops it 300 ms later, so a connect to this port fails slowly. */
	private static int slowRefusal() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					for (;;)
					{
						Socket s = server.accept();
						Thread.sleep(300);
						s.close();
					}
				}
				catch (Exception e)
				{
					// closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	@Test(timeout = 20000)
	public void threadsWaitingForASlotAreWokenWhenAConnectGivesItBack() throws Exception
	{
		// Connects here are accepted and then dropped after about 300 ms.
		String slow = "jdbc:postgresql://127.0.0.1:" + slowRefusal() + "/none";
		// the cluster's connection goes back to its next member; the other connect fails
		final SQLConnector[] pools = {(SQLConnector) connector(PostgreSQLConnector.class, "slowCluster", slow + " " + TestServer.DB, "maxConnections", "1"),
				(SQLConnector) connector(PostgreSQLConnector.class, "slowDown", slow, "maxConnections", "1")};
		final AtomicInteger served = new AtomicInteger(), failed = new AtomicInteger();
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++)
		{
			final SQLConnector c = pools[i % 2];
			threads[i] = new Thread()
			{
				public void run()
				{
					try
					{
						c.readLine("select 1");
						served.incrementAndGet();
					}
					catch (PalioException e)
					{
						failed.incrementAndGet();
					}
				}
			};
			threads[i].start();
		}
		for (Thread t : threads)
			t.join();
		assertEquals(4, served.get());
		assertEquals(4, failed.get());
	}

	/** Answers login, refresh and invoke; "drop" loses the connection the first time. */
	static int peer() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicBoolean dropped = new AtomicBoolean();
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					for (;;)
					{
						final Socket s = server.accept();
						new Thread()
						{
							public void run()
							{
								try
								{
									// ObjectInputStream's constructor blocks until the client's
									// stream header arrives, so the client must open its output
									// first.
									ObjectInputStream in = new ObjectInputStream(s.getInputStream());
									ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
									for (;;)
									{
										Request r = (Request) in.readObject();
										Object[] p = r.getParams();
										Response answer;
										if (r.getCommand().equals("login"))
											answer = new Response("u".equals(p[0]) && "p".equals(p[1]), r.getTarget());
										else if (r.getCommand().equals("refresh"))
											answer = new Response(true, "OK");
										else if ("fail".equals(p[1]))
											answer = new Response(false, new IllegalStateException("remote failure"));
										else if ("drop".equals(p[1]) && !dropped.getAndSet(true))
										{
											s.close();
											return;
										}
										else
											answer = new Response(true, r.getTarget() + " " + p[1] + " " + ((Object[]) p[2])[0]);
										out.writeObject(answer);
										out.flush();
									}
								}
								catch (Exception e)
								{
									// the client went away
								}
							}
						}.start();
					}
				}
				catch (Exception e)
				{
					// closed
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	@Test
	public void remoteConnectorInvokesThePeer() throws Exception
	{
		// The connector's name is the peer URL, and its url argument is null.
		String url = "remote://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + peer() + "/peer";
		RemoteConnector c = (RemoteConnector) connector(RemoteConnector.class, url, null, "user", "u", "password", "p", "timeout", "5");
		// The target sent is the connector's URL.
		assertEquals(url + " echo 1", c.invoke("tx", "echo", new Object[] {"1"}));
		c.refresh();
		// The peer drops the first "drop" call, yet the answer arrives, so the connector
		// reconnected and sent the call again.
		assertEquals(url + " drop 2", c.invoke("tx", "drop", new Object[] {"2"}));
		try
		{
			c.invoke("tx", "fail", new Object[] {"3"});
			fail();
		}
		catch (PalioException e)
		{
			// The remote exception's message comes back inside a PalioException.
			assertTrue(e.getMessage(), e.getMessage().contains("remote failure"));
		}
		// Password x makes the peer's login answer false.
		RemoteConnector wrong = (RemoteConnector) connector(RemoteConnector.class, url, null, "user", "u", "password", "x");
		try
		{
			wrong.invoke("tx", "echo", new Object[] {"4"});
			fail();
		}
		catch (PalioException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Authorization failed"));
		}
	}
}
