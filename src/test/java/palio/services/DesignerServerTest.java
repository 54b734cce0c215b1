/*
 * Drives the designer port and the writer ports as a remote designer tool would: each helper opens
 * a DefaultClient whose delegate answers the authorization call with instance, login and password,
 * then calls a named service and reads the returned array. The tests check which logins each
 * service and each designer-sql pool accepts, the patch life cycle with its history rows and
 * downloadable export, the compiler and executor services with pushed answers, cluster notices
 * between the test and peer instances, and the versioner reached directly and through the peer.
 * Failed authorization throws an OmeaException, while a refused request is answered with an
 * Exception as its first element, which refused checks. All tests share the server started once in
 * start.
 */
package palio.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static palio.TestServer.get;
import static palio.TestServer.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;
import palio.connectors.SQLConnector;
import palio.listeners.DesignerService;
import palio.services.designer.PalioMetaData;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;

/**
 * The designer and writer servers as the designer tool calls them: authorization, the services,
 * patches, the cluster and the versioner.
 */
public class DesignerServerTest
{
	/**
	 * Ports of the designer service and of the writers of the test and peer instances; clients
	 * reach the services only through these.
	 */
	static final int DESIGNER = 7001, WRITER = 7002, PEER_WRITER = 7003;
	static Instance instance;

	@BeforeClass
	public static void start() throws Exception
	{
		// Starts the shared server once; every helper below connects to it over the network.
		instance = TestServer.start();
	}

	/**
	 * Builds a client for one connection; the delegate answers the server's authorization call
	 * with the three credentials, and wrong ones make the service call throw "Authorization
	 * failed".
	 */
	static DefaultClient client(int port, final String instanceName, final String login, final String password)
	{
		return new DefaultClient("localhost", port, 1, new GenericClient.Delegate()
		{
			public void subscriptionStarted()
			{
			}

			public void subscriptionFailed(OmeaException error)
			{
			}

			public void authorization(Call call) throws OmeaException
			{
				call.say(new Object[] {instanceName, login, password});
			}
		}, new DefaultTimeouts());
	}

	/**
	 * The password is chosen by login: "secret" for admin and "pw" for every other user the tests
	 * log in as.
	 */
	static Object[] call(String login, String service, Object request) throws OmeaException
	{
		return client(DESIGNER, "test", login, login.equals("admin") ? "secret" : "pw").call(service, request);
	}

	static Object one(String login, String service, Object request) throws OmeaException
	{
		// Most services answer with one element, which is returned alone.
		return call(login, service, request)[0];
	}

	/**
	 * A remote OmeaContext over the designer-sql service, using the same pool metadata as the
	 * server, so ids built here match the server's.
	 */
	static OmeaContext designerSql(String login)
	{
		return new OmeaServiceClient(client(DESIGNER, "test", login, login.equals("admin") ? "secret" : "pw"), "palio.designer-sql",
				PalioMetaData.getInstance());
	}

	/**
	 * A refusal comes back as an answer, not as a throw; the assertion message shows what came
	 * back instead.
	 */
	static void refused(Object answer)
	{
		assertTrue(String.valueOf(answer), answer instanceof Exception);
	}

	/**
	 * parts[0] is the total length and the rest are byte chunks; e.g. {7, "abc" bytes, "defg"
	 * bytes} gives 7 bytes and passes, while a refusal in parts[0] fails the length check.
	 */
	static byte[] download(Object[] parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < parts.length; i++)
			out.write((byte[]) parts[i], 0, ((byte[]) parts[i]).length);
		assertEquals(parts[0], out.size());
		return out.toByteArray();
	}

	/**
	 * Stops at the first entry whose name matches exactly; nothing else of the zip is read.
	 */
	static boolean zipHas(byte[] zip, String entry) throws Exception
	{
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			if (e.getName().equals(entry))
				return true;
		return false;
	}

	@Test
	public void usersAreAuthorizedAndEachServiceKeepsItsRule() throws Exception
	{
		// palio.instance answers with the instance name first; the designer log file exists once
		// the port has served a call.
		assertEquals("test", ((String[]) one("admin", "palio.instance", null))[0]);
		assertTrue(new File(TestServer.baseDir, "logs/designer0.log").exists());
		assertEquals("test", ((String[]) one("des", "palio.instance", null))[0]);
		// A wrong password, a locked user, an unknown user and a wrong admin password all fail
		// authorization with the same message.
		for (String[] wrong : new String[][] {{"des", "bad"}, {"locked", "pw"}, {"nobody", "pw"}, {"admin", "bad"}})
			try
			{
				client(DESIGNER, "test", wrong[0], wrong[1]).call("palio.instance", null);
				fail(wrong[0]);
			}
			catch (OmeaException e)
			{
				assertEquals("Authorization failed", e.getMessage());
			}
		// Each login is refused a service outside its role, while ro may still read the module
		// list; admin is refused even GET on patches.
		refused(one("des", "palio.admin-users", new Object[] {"ro", "x"}));
		refused(one("ver", "palio.modules", null));
		refused(one("ro", "palio.connectors", null));
		refused(one("admin", "palio.patches", new Object[] {"GET"}));
		assertTrue(one("ro", "palio.modules", null) instanceof String[][]);
		// the pool rules of designer-sql
		OmeaContext admin = designerSql("admin"), designer = designerSql("des"), readonly = designerSql("ro"), tasks = designerSql("tm");
		assertTrue(admin.select(Queries.all(PalioMetaData.designerUsers())).hasNext());
		assertTrue(designer.select(Queries.all(PalioMetaData.designerUsers())).hasNext());
		assertTrue(readonly.select(Queries.all(PalioMetaData.pages())).hasNext());
		// Read denials surface from select as a RuntimeException; write denials below surface from
		// newKey as an OmeaException, before anything is written.
		for (Object[] denied : new Object[][] {{admin, PalioMetaData.pages()}, {readonly, PalioMetaData.patches()},
				{designer, PalioMetaData.designerRoles()}, {tasks, PalioMetaData.designerUsers()}})
			try
			{
				((OmeaContext) denied[0]).select(Queries.all((SimplePool) denied[1]));
				fail();
			}
			catch (RuntimeException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("No right to read"));
			}
		for (Object[] denied : new Object[][] {{readonly, PalioMetaData.pages()}, {designer, PalioMetaData.patches()},
				{admin, PalioMetaData.designerHistory()}, {tasks, PalioMetaData.pages()}, {designer, PalioMetaData.designerUsers()}})
			try
			{
				((OmeaContext) denied[0]).newKey((SimplePool) denied[1]);
				fail();
			}
			catch (OmeaException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("No right to write"));
			}
		// a key is given once, though no row takes it yet
		assertNotEquals(tasks.newKey(PalioMetaData.tasks()), designerSql("tm").newKey(PalioMetaData.tasks()));
		assertTrue(admin.newKey(PalioMetaData.designerUsers()) instanceof Long);
	}

	@Test
	public void designerCommitsAreRecordedUnderThePatchAndShown() throws Exception
	{
		// OPEN takes a parent patch (null here), a name and a text; the new patch's id is read
		// back as the largest id in ds_patches.
		assertEquals(CallParts.CONFIRMATION, one("des", "palio.patches", new Object[] {"OPEN", null, "p1", "first"}));
		Long patch = (Long) ((SQLConnector) instance.getPalioConnector()).readLine("select max(id) from ds_patches")[0];
		// SET makes the patch current for des, and GET returns it; commits by des are then
		// recorded under that patch.
		assertEquals(CallParts.CONFIRMATION, one("des", "palio.patches", new Object[] {"SET", patch}));
		assertEquals(patch, one("des", "palio.patches", new Object[] {"GET"}));
		long page = DesignerDataTest.createPage(designerSql("des"), "made by a designer");
		assertEquals("made by a designer", get("/run?_Instance=test&_PageID=" + page));
		Object[] row = ((SQLConnector) instance.getPalioConnector()).readLine(
				"select count(*), min(operation_type), max(user_id) from ds_history where patch_id = ?", new Object[] {patch});
		// The commit of createPage leaves three history rows under the patch, with "CREATE" as the
		// least operation type and 1 as the largest user id.
		assertArrayEquals(new Object[] {3L, "CREATE", 1L}, row);
		// a locked designer is refused at once: the change clears the authorization cache
		one("ro", "palio.instance", null);
		OmeaContext admin = designerSql("admin");
		// Designer user 2 is the one the ro login uses, as the refusal after the lock shows.
		OmeaObject ro = admin.get(PalioMetaData.designerUsers().getObjectId(2L));
		ro.setAttribute("locked", Boolean.TRUE);
		admin.commit(null, Collections.singleton(ro), null);
		try
		{
			one("ro", "palio.instance", null);
			fail();
		}
		catch (OmeaException e)
		{
			// locked
		}
		// Unlocked again so later tests can log in as ro.
		ro.setAttribute("locked", Boolean.FALSE);
		admin.commit(null, Collections.singleton(ro), null);
		// closing stores the export of the patch, which can be downloaded
		assertEquals(CallParts.CONFIRMATION, one("des", "palio.patches", new Object[] {"CLOSE", patch}));
		Object[] parts = null;
		// The export is produced after CLOSE answers, so DOWNLOAD is polled every 100 ms, up to
		// 100 times, until the first part is the Integer length instead of a refusal.
		for (int i = 0; i < 100 && !((parts = call("des", "palio.patches", new Object[] {"DOWNLOAD", patch}))[0] instanceof Integer); i++)
			Thread.sleep(100);
		assertTrue(zipHas(download(parts), "database.xml"));
		// Reopening the patch allows OPEN with it as parent, creating sub; with sub open under it,
		// closing the parent is refused.
		assertEquals(CallParts.CONFIRMATION, one("des", "palio.patches", new Object[] {"REOPEN", patch}));
		assertEquals(CallParts.CONFIRMATION, one("des", "palio.patches", new Object[] {"OPEN", patch, "sub", null}));
		Long sub = (Long) ((SQLConnector) instance.getPalioConnector()).readLine("select max(id) from ds_patches")[0];
		refused(one("des", "palio.patches", new Object[] {"CLOSE", patch}));
		// Sub was never closed, so neither REOPEN nor DOWNLOAD accepts it; unknown ids and an
		// unknown operation are refused, and admin cannot SET a patch.
		refused(one("des", "palio.patches", new Object[] {"REOPEN", sub}));
		refused(one("des", "palio.patches", new Object[] {"OPEN", 999999L, "x", null}));
		refused(one("des", "palio.patches", new Object[] {"DOWNLOAD", sub}));
		refused(one("des", "palio.patches", new Object[] {"DOWNLOAD", 999999L}));
		refused(one("des", "palio.patches", new Object[] {"CLOSE", 999999L}));
		refused(one("des", "palio.patches", new Object[] {"MERGE"}));
		refused(one("admin", "palio.patches", new Object[] {"SET", sub}));
	}

	@Test
	public void compilerAndExecutorServices() throws Exception
	{
		// A valid script compiles with no messages; an unclosed string returns a message naming
		// it.
		assertEquals(0, ((String[]) one("des", "palio.compiler", new Object[] {1L, "c", "$toString(1)"})).length);
		assertTrue(String.valueOf(one("des", "palio.compiler", new Object[] {1L, "c", "$toString(\"1)"})).contains("Unclosed string"));
		assertTrue(((String[]) one("des", "palio.compiler", new Object[] {101L, "C", "def x = ("})).length > 0);
		// compiling every object stops at the first page-language error
		TestServer.page(1, "$toString(\"1)");
		// With a null request every object is compiled, and the first error comes back as a
		// PalioException answer rather than a throw.
		Object all = one("des", "palio.compiler", null);
		assertTrue(String.valueOf(all), all instanceof PalioException && ((PalioException) all).getMessage().contains("Unclosed string"));
		// A bare key is executed at once and its output returned.
		assertEquals("<h1>Portal demo</h1>\n", one("des", "palio.executor", 1L));
		DefaultClient des = client(DESIGNER, "test", "des", "pw");
		// A key inside an array is only confirmed; the output is pushed later to the same client
		// as the service name and a {key, output} pair.
		assertEquals(CallParts.CONFIRMATION, des.call("palio.executor", new Object[] {1L})[0]);
		Object[] pushed = des.receive(5000);
		assertEquals("palio.executor", pushed[0]);
		assertArrayEquals(new Object[] {1L, "<h1>Portal demo</h1>\n"}, (Object[]) pushed[1]);
		// an object that fails with an error, not an exception, is answered too
		long looping = TestServer.page(1, "");
		// The tag is rewritten in SQL, outside the designer context; only the key of the pushed
		// answer is checked, not its output.
		TestServer.sql("update p_objects set tag = ? where id = ?", "$#" + looping, looping);
		des.call("palio.executor", new Object[] {looping});
		pushed = des.receive(10000);
		assertEquals(looping, ((Object[]) pushed[1])[0]);
	}

	@Test
	public void adminPortalFilesAndAgents() throws Exception
	{
		// The answer is the file name, starting with the instance name and a dot; deleting the
		// file checks that it was written to the backup directory.
		String zip = (String) one("admin", "palio.admin-export", null);
		assertTrue(zip, zip.startsWith("test.") && new File("/opt/jpalio/backup", zip).delete());
		// a changed password is taken at once, also by the writer of a cluster peer
		client(PEER_WRITER, "peer", "tm", "pw").call("palio.versioner-files", 1L);
		assertEquals(CallParts.CONFIRMATION, one("admin", "palio.admin-users", new Object[] {"tm", "new"}));
		// The new password works at once on the peer and the old one fails there.
		client(PEER_WRITER, "peer", "tm", "new").call("palio.versioner-files", 1L);
		try
		{
			client(PEER_WRITER, "peer", "tm", "pw").call("palio.versioner-files", 1L);
			fail();
		}
		catch (OmeaException e)
		{
			assertEquals("Authorization failed", e.getMessage());
		}
		// Restores the password for later tests; an unknown user cannot be changed.
		one("admin", "palio.admin-users", new Object[] {"tm", "pw"});
		refused(one("admin", "palio.admin-users", new Object[] {"nobody", "x"}));
		// With null the writer sends the whole portal as parts, which form a zip holding the tag
		// files.
		assertTrue(zipHas(download(client(WRITER, "test", "des", "pw").call("palio.portal-files", null)), "tags/1.palio"));
		String[][] modules = (String[][]) one("des", "palio.modules", null);
		// Each module row is a name followed by a version, in a fixed order.
		assertEquals("[echo, 1]", Arrays.toString(modules[0]));
		assertEquals("[page, 1.1.0]", Arrays.toString(modules[1]));
		String[][] connectors = (String[][]) one("des", "palio.connectors", null);
		assertEquals("palio", connectors[0][0]);
		assertTrue(connectors[0][1].contains("all: <b>"));
		// The scheduler lists tasks with the name at index 1; an existing task key is confirmed
		// and an unknown one refused.
		Object[] tasks = (Object[]) one("des", "palio.scheduler", null);
		assertEquals("tick", ((Object[]) tasks[0])[1]);
		assertEquals(CallParts.CONFIRMATION, one("des", "palio.scheduler", 1L));
		refused(one("des", "palio.scheduler", 99L));
	}

	@Test
	public void aPatchOfAContentChangeExportsItsObject() throws Exception
	{
		long page = TestServer.page(1, "before");
		one("des", "palio.patches", new Object[] {"OPEN", null, "content", null});
		Long patch = (Long) ((SQLConnector) instance.getPalioConnector()).readLine("select max(id) from ds_patches")[0];
		one("des", "palio.patches", new Object[] {"SET", patch});
		OmeaContext designer = designerSql("des");
		// The page's tag is looked up with the page's own key.
		OmeaObject tag = designer.get(DesignerDataTest.id("object tags", page));
		tag.setAttribute("content", "changed");
		designer.commit(null, Collections.singleton(tag), null);
		DefaultClient writer = client(WRITER, "test", "des", "pw");
		// With a patch id the writer exports only what the patch touched; afterwards it pushes
		// "objects:<key>" for the exported object to the same client.
		byte[] zip = download(writer.call("palio.portal-files", patch));
		assertTrue(zipHas(zip, "tags/" + page + ".palio"));
		assertArrayEquals(new Object[] {"palio.portal-files", "objects:" + page}, writer.receive(5000));
	}

	/** A designer client in its own process: prints what palio.instance answers for the credentials. */
	public static void main(String[] args) throws Exception
	{
		try
		{
			System.out.print(((String[]) client(Integer.parseInt(args[0]), "test", args[1], args[2]).call("palio.instance", null)[0])[0]);
		}
		catch (OmeaException e)
		{
			System.out.print(e.getMessage());
		}
	}

	private static String inAnotherProcess(int port, String login, String password) throws Exception
	{
		// Starts the same JVM binary with the same class path, so the child runs main above.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				DesignerServerTest.class.getName(), String.valueOf(port), login, password).start();
		// Output is read fully before waitFor, so the child never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor();
		return out;
	}

	@Test
	public void theDesignerPortServesOtherProcessesUntilClosed() throws Exception
	{
		assertEquals("test", inAnotherProcess(DESIGNER, "des", "pw"));
		assertEquals("Authorization failed", inAnotherProcess(DESIGNER, "des", "wrong"));
		int port;
		// The OS picks a free port, which is released at once so the new DesignerService can bind
		// it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Properties config = new Properties();
		config.setProperty("port", String.valueOf(port));
		DesignerService service = new DesignerService("closing", config);
		DefaultClient des = client(port, "test", "des", "pw");
		des.call("palio.instance", null);
		// After close the open connection fails on its next call, and a new process gets
		// "Connection refused".
		service.close();
		try
		{
			des.call("palio.instance", null);
			fail();
		}
		catch (OmeaException e)
		{
			// its connection is closed
		}
		assertTrue(inAnotherProcess(port, "des", "pw").contains("Connection refused"));
	}

	@Test
	public void clusterPeersApplyNotices() throws Exception
	{
		long page = TestServer.page(1, "before");
		// The peer instance renders the same page, so both read the same portal data.
		assertEquals("before", get("/run?_Instance=peer&_PageID=" + page));
		OmeaContext designer = designerSql("des");
		Object key = ((SimplePool.Id) designer.get(PalioMetaData.pages().getObjectId(page)).getReference("body")).getKey();
		OmeaObject tag = designer.get(DesignerDataTest.id("object tags", key));
		tag.setAttribute("content", "after");
		designer.commit(null, Collections.singleton(tag), null);
		// After one designer commit both instances render "after", so the peer applied the notice
		// rather than keeping its cache.
		assertEquals("after", get("/run?_Instance=test&_PageID=" + page));
		assertEquals("after", get("/run?_Instance=peer&_PageID=" + page));
		// a notice with a wrong password is refused
		int port = Integer.parseInt(TestServer.read(new File(TestServer.baseDir, "instances/peer.xml").getPath()).replaceAll("(?s).*cluster port='(\\d+)'.*", "$1"));
		try (Socket s = new Socket("localhost", port))
		{
			// A notice is sent as a password object followed by the notice object; the peer
			// answers the string "REFUSED" for a wrong password.
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject("wrong");
			out.writeObject(palio.services.designer.DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null, Collections.singleton(tag.getId()), null));
			out.flush();
			assertEquals("REFUSED", new ObjectInputStream(s.getInputStream()).readObject());
		}
	}

	@Test
	public void versionerKeepsVersionsForAnotherServer() throws Exception
	{
		ContextMetaData meta = VersionerMetaData.getInstance();
		SimplePool versions = (SimplePool) meta.getPool("versions");
		// The test writer serves the version pools directly through palio.versioner-sql.
		OmeaContext direct = new OmeaServiceClient(client(WRITER, "test", "ver", "pw"), "palio.versioner-sql", meta);
		OmeaObject v = direct.create(versions.getObjectId(direct.newKey(versions)));
		v.setAttribute("objectPool", "objects");
		v.setAttribute("content", "version one".getBytes());
		direct.commit(Collections.singleton(v), null, null);
		// the peer reaches the versions through its versioner source
		OmeaContext viaPeer = new OmeaServiceClient(client(PEER_WRITER, "peer", "ver", "pw"), "palio.versioner-source-sql", meta);
		OmeaObject read = viaPeer.get(v.getId());
		assertArrayEquals("version one".getBytes(), (byte[]) read.getAttribute("content"));
		OmeaObject w = viaPeer.create(versions.getObjectId(viaPeer.newKey(versions)));
		w.setAttribute("objectPool", "pages");
		viaPeer.commit(Collections.singleton(w), null, null);
		assertEquals("pages", direct.get(w.getId()).getAttribute("objectPool"));
		// palio.versioner-files returns the content of a version, by key, as length and chunks.
		Object[] parts = client(WRITER, "test", "ver", "pw").call("palio.versioner-files", ((SimplePool.Id) v.getId()).getKey());
		assertArrayEquals("version one".getBytes(), download(parts));
		// vro may read versions but not take a key, and ro is refused the versioner files.
		OmeaContext readonly = new OmeaServiceClient(client(WRITER, "test", "vro", "pw"), "palio.versioner-sql", meta);
		assertTrue(readonly.select(Queries.all(versions)).hasNext());
		try
		{
			readonly.newKey(versions);
			fail();
		}
		catch (OmeaException e)
		{
			assertTrue(e.getMessage().contains("No right to write"));
		}
		refused(client(WRITER, "test", "ro", "pw").call("palio.versioner-files", 1L)[0]);
	}
}
