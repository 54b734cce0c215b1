/*
 * Builds the shared test environment once per JVM. It recreates the palio_test database, loads the
 * schema and demo data, adds test tables, functions, task objects and users, writes a temporary
 * base directory with five instance configs, then starts PalioServlet in embedded Jetty and waits
 * for three instances to load. Tests make throwaway pages with page, which inserts a p_objects row
 * and a p_pages row under one new id, and fetch them over HTTP with run or groovy. start is
 * synchronized and does its setup only while server is null, so any test class may call it first.
 */
package palio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.ResourceCollection;

import palio.connectors.SQLConnector;

/**
 * The server the tests talk to: a database made from the shipped schema and the demo data, a
 * base directory with the instance "test" on it, and PalioServlet in an embedded Jetty. The
 * database address comes from the system property palio.db.url.
 */
public class TestServer
{
	/**
	 * The default ends with a slash so that a database name can be appended, as DB and the
	 * postgres maintenance connection do.
	 */
	public static final String DB_URL = System.getProperty("palio.db.url", "jdbc:postgresql://127.0.0.1:5432/");
	public static final String DB = DB_URL + "palio_test";
	public static File baseDir;
	public static String base;
	private static Server server;

	public static synchronized Instance start() throws Exception
	{
		if (server == null)
		{
			// Connects to the postgres database, because PostgreSQL cannot drop the database a
			// session is connected to.
			try (Connection c = DriverManager.getConnection(DB_URL + "postgres", "postgres", ""); Statement s = c.createStatement())
			{
				s.execute("drop database if exists palio_test");
				s.execute("create database palio_test");
			}
			try (Connection c = DriverManager.getConnection(DB, "postgres", ""); Statement s = c.createStatement())
			{
				// Each script goes through a single execute call.
				s.execute(read("src/main/resources/palio/schema.sql"));
				s.execute(read("demo/data.sql"));
				// ticks receives rows from the task objects below; t and the functions and
				// procedure serve SqlTest and PoolTest.
				s.execute("create table ticks (client varchar(20))");
				s.execute("create table t (id bigint primary key, txt text, bin bytea)");
				s.execute("create function add1(a bigint) returns bigint as 'select a + 1' language sql");
				s.execute("create function f_name(k bigint) returns text as 'select ''n'' || k' language sql");
				s.execute("create function at_noon(d bigint) returns timestamp as 'select timestamp ''2026-12-17 12:30:00''' language sql");
				s.execute("create procedure put_row(k bigint) language sql as 'insert into t (id, txt) values (k, ''p'')'");
				// Object 900 is Groovy (language 101, as groovy uses) and writes the current
				// client type. 901 is page language, and 902 prints before writing.
				s.execute("insert into p_objects (id, code, type_id, tag) values (900, 'Tick', 101, "
						+ "'import palio.Instance\nsql.write(\"insert into ticks values (?)\", [Instance.getCurrent().getClientType()] as Object[])')");
				s.execute("insert into p_objects (id, code, type_id, tag) values (901, 'Later', 1, "
						+ "'$sql.write(\"insert into ticks values (''later'')\")'), (902, 'Printing', 101, "
						+ "'println \"printed text\"\nsql.write(\"insert into ticks values (''printed'')\")')");
				// All three tasks have period 1; task 1 has no start date, 2 starts a day from
				// now, and 3 started a day ago.
				s.execute("insert into p_tasks (id, name, active, period, object_id, start_date) values (1, 'tick', 'Y', 1, 900, null), "
						+ "(2, 'later', 'Y', 1, 901, now() + interval '1 day'), (3, 'printing', 'Y', 1, 902, now() - interval '1 day')");
				// Users and roles are replaced, roles removed first; user 1 holds designer and
				// versioner, and user 3 is locked.
				s.execute("delete from ds_roles; delete from ds_users");
				s.execute("insert into ds_users (id, login, password, locked) values (1, 'des', 'pw', 'N'), (2, 'ro', 'pw', 'N'), "
						+ "(3, 'locked', 'pw', 'Y'), (4, 'ver', 'pw', 'N'), (5, 'vro', 'pw', 'N'), (6, 'tm', 'pw', 'N')");
				s.execute("insert into ds_roles (id, ds_user_id, system_id) values (1, 1, 'designer'), (2, 2, 'designer-readonly'), "
						+ "(3, 3, 'designer'), (4, 4, 'versioner'), (5, 5, 'versioner-readonly'), (6, 6, 'task-manager'), (7, 1, 'versioner')");
			}
			baseDir = Files.createTempDirectory("palio").toFile();
			// Cluster ports: instance test listens on c1 and names a server on c2, which instance
			// peer listens on.
			int c1 = freePort(), c2 = freePort();
			write("config.xml", "<palio><log dir='logs' pattern='%p %c - %m%n' level='DEBUG'/></palio>");
			// test has two connectors on the same database, palio and second, which SqlTest uses
			// for multi-connector transactions.
			write("instances/test.xml", "<instance><connector name='palio' class='PostgreSQLConnector' url='" + DB
					+ "' user='postgres'/><connector name='second' class='PostgreSQLConnector' url='" + DB + "' user='postgres'/>"
					+ "<connector name='watch' class='palio.connectors.WatchConnector' refresh='1'/>"
					+ "<locale language='pl' timezone='Europe/Warsaw'/><page default='1'/>"
					+ "<secure sid='s'/><session timeout='30' cookies='true'/><logger name='audit'/>"
					+ "<currency thousand='.' decimal=',' scale='2'/><date presentation='dd-MM-yyyy'/><admin user='admin' password='secret'/><module name='echo' class='palio.EchoModule'/><designer name='d' port='7001'/>"
					+ "<writer name='w' port='7002'/><cluster port='" + c1 + "' password='pw'><server host='localhost' port='" + c2
					+ "'/></cluster></instance>");
			write("instances/html.xml", "<instance><connector name='palio' class='PostgreSQLConnector' url='" + DB
					+ "' user='postgres'/><URL redirectHTML='true'/><preload all='true'/></instance>");
			write("instances/peer.xml", "<instance><connector name='palio' class='PostgreSQLConnector' url='" + DB
					+ "' user='postgres'/><cluster port='" + c2 + "' password='pw'/><writer name='w' port='7003'/>"
					+ "<versioner><source url='ver@localhost:7002/test' password='pw'/></versioner></instance>");
			// broken names a connector class that does not exist, and closed points at a port that
			// was free when probed.
			write("instances/broken.xml", "<instance><connector name='palio' class='NoSuchConnector'/></instance>");
			write("instances/closed.xml", "<instance><connector name='palio' class='PostgreSQLConnector' url='jdbc:postgresql://127.0.0.1:"
					+ freePort() + "/none' user='postgres'/></instance>");
			// Must be set before the server starts so that the servlet finds the base directory.
			System.setProperty("palio.baseDir", baseDir.getPath());
			// Port 0 lets Jetty choose the port, which is read back into base after start.
			server = new Server(0);
			ServletContextHandler context = new ServletContextHandler();
			// Init order 1 makes the servlet initialize when the server starts rather than on its
			// first request.
			context.addServlet(PalioServlet.class, "/run").setInitOrder(1);
			for (String path : new String[] {"/media", "/script", "/resource", "/imgbuff"})
				context.addServlet(ResourceServlet.class, path);
			// Static resources are looked up in the webapp sources first and then in the base
			// directory.
			context.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", baseDir.getPath()}));
			server.setHandler(context);
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// Polls up to 100 times, 100 ms apart, for test, html and peer. A timeout raises
			// nothing, so the returned instance may then be null.
			for (int i = 0; i < 100 && (Instance.getInstance("test") == null || Instance.getInstance("html") == null || Instance.getInstance("peer") == null); i++)
				Thread.sleep(100);
		}
		return Instance.getInstance("test");
	}

	/**
	 * Binding port 0 makes the OS pick a free port, which is read and then released.
	 */
	private static int freePort() throws Exception
	{
		try (java.net.ServerSocket s = new java.net.ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	static void write(String path, String text) throws Exception
	{
		File f = new File(baseDir, path);
		// Creates parent directories such as instances on first use.
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f))
		{
			w.write(text);
		}
	}

	/** The body of a GET of path (status and body of an error alike). */
	public static String get(String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// For status 400 and above the body is on the error stream, since getInputStream would
		// throw instead.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** path with the checksum that the instance test gives its query. */
	public static String checked(String path) throws Exception
	{
		StringBuilder sb = new StringBuilder(path);
		// The checksum covers the text after '?'; with no '?', indexOf gives -1, so the offset 0
		// covers the whole path.
		Utils.HTTPaddCheckSum(start(), sb, path.indexOf('?') + 1);
		return sb.toString();
	}

	/** Runs SQL on the test database through the instance's palio connector. */
	public static void sql(String sql, Object... params) throws Exception
	{
		((SQLConnector) start().getPalioConnector()).write(sql, params);
	}

	/** A new page whose body is a new object of that language (1 or 101); gives the page id. */
	public static synchronized long page(long language, String tag) throws Exception
	{
		// The new id exceeds every object and page id and is at least 1000, so it never meets the
		// fixed objects 900 to 902. greatest skips null maxima of empty tables. The synchronized
		// method keeps two threads from taking the same id.
		long id = ((Number) ((SQLConnector) start().getPalioConnector()).readLine("select greatest((select max(id) from p_objects), "
				+ "(select max(id) from p_pages), 999) + 1")[0]).longValue();
		sql("insert into p_objects (id, code, type_id, tag) values (?, ?, ?, ?)", id, "o" + id, language, tag);
		// no_checksum 'Y' lets run and groovy fetch the page without checked.
		sql("insert into p_pages (id, code, p_object_id_body, no_checksum) values (?, ?, ?, 'Y')", id, "p" + id, id);
		return id;
	}

	/** The output of a page-language tag run as the body of a new page. */
	public static String run(String tag) throws Exception
	{
		// Language 1 is the page language; the page's output is the response body.
		return get("/run?_Instance=test&_PageID=" + page(1, tag));
	}

	public static String groovy(String source) throws Exception
	{
		// Language 101 runs the source as Groovy.
		return get("/run?_Instance=test&_PageID=" + page(101, source));
	}
}
