/*
 * Checks server-wide behaviour through the servlet and instance test: start-up and skipped
 * instances, checked page links, error pages and logs, sessions surviving an instance restart,
 * global listeners, periodic methods, log files, the scheduler, connector checks and preloaded
 * object codes. Links are pulled from rendered HTML with a regular expression, then fetched,
 * altered or re-signed with TestServer.checked. The instance field is replaced when a test
 * restarts the instance, so other tests use the running one.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static palio.TestServer.get;
import static palio.TestServer.groovy;
import static palio.TestServer.run;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.config.ConfigurationUtils;
import palio.config.InstancesConfiguration;
import palio.connectors.SQLConnector;
import palio.connectors.WatchConnector;
import palio.listeners.PalioListener;

/**
 * The start, the page request, sessions, protected pages, listeners, periodic methods, logging
 * and the scheduler, through the servlet and the instance "test".
 */
public class ServerTest
{
	static Instance instance;

	@BeforeClass
	public static void start() throws Exception
	{
		instance = TestServer.start();
	}

	/**
	 * Returns the first href that runs page pageId, failing the test if there is none; pageId goes
	 * into the pattern unquoted, so it must be plain digits.
	 */
	private static String link(String html, String pageId)
	{
		Matcher m = Pattern.compile("href=\"(/run\\?[^\"]*_PageID=" + pageId + "[^\"]*)\"").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	@Test
	public void startReadsTheConfigurationAndSkipsABrokenInstance() throws Exception
	{
		assertNotNull(instance);
		// An instance that failed during creation is not registered, and the server error log
		// records that failure.
		assertNull(Instance.getInstance("broken"));
		// an instance whose database cannot be reached is not served
		assertNull(Instance.getInstance("closed"));
		assertTrue(get("/run?_Instance=closed").contains(Messages.getLabel("Error.NoInstance")));
		assertEquals(new File(TestServer.baseDir, "logs"), Logger.getLogsDirectory());
		assertEquals("%p %c - %m%n", Logger.getDefaultPattern());
		// The configured echo module doubles its argument and appends the instance name: 'ab'
		// gives "abab" plus "test".
		assertEquals("ababtest", run("$echo.echo('ab')"));
		assertTrue(TestServer.read(new File(TestServer.baseDir, "logs/jpalio.error.log").getPath()).contains("Error during creating instance broken"));
	}

	@Test
	public void defaultPageAndCheckedPageRun() throws Exception
	{
		String index = get("/run?_Instance=test");
		assertTrue(index, index.contains("<h1>Portal demo</h1>"));
		assertTrue(index, index.contains("2 + 3 * 4 = 14"));
		String groovyPage = get(link(index, "2"));
		assertTrue(groovyPage, groovyPage.contains("Hello from Groovy in test"));
		// Replacing the signed checksum with 7, or with a non-number, gives the wrong-address
		// page, and the page body is not run.
		String wrong = get(link(index, "2").replaceAll("_CheckSum=-?\\d+", "_CheckSum=7"));
		assertTrue(wrong, wrong.contains(Messages.getLabel("Error.WrongAddress")));
		assertFalse(wrong.contains("Hello"));
		assertTrue(get(link(index, "2").replaceAll("_CheckSum=-?\\d+", "_CheckSum=x")).contains(Messages.getLabel("Error.WrongAddress")));
		assertTrue(get("/run?_Instance=none").contains(Messages.getLabel("Error.NoInstance")));
	}

	@Test
	public void failingObjectShowsItsErrorOnThePageAndInTheLog() throws Exception
	{
		String page = groovy("println 'before'\nthrow new IllegalStateException('broken object')");
		assertTrue(page, page.contains("before"));
		assertTrue(page, page.contains(Messages.getLabel("Error.ObjectException")));
		assertTrue(page, page.contains("broken object"));
		assertTrue(TestServer.read(new File(TestServer.baseDir, "logs/test/jpalio.error.log").getPath()).contains("broken object"));
	}

	@Test
	public void sessionsAreKeptRestoredAndEnded() throws Exception
	{
		// The login page is requested with a signed address. Its Set-Cookie is named "test" plus
		// the session id and holds the session key, matching both values in the link to page 4.
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.base + TestServer.checked("/run?_Instance=test&_PageID=3")).openConnection();
		String login = new String(c.getInputStream().readAllBytes(), "UTF-8");
		String secret = link(login, "4");
		Matcher m = Pattern.compile("_SessionID=(\\d+)&_SessionKey=(\\w+)").matcher(secret);
		assertTrue(m.find());
		assertEquals("test" + m.group(1) + "=" + m.group(2), c.getHeaderField("Set-Cookie").split(";")[0]);
		assertTrue(get(secret).contains("only members see it"));
		// restored from the table by a new instance on the same configuration
		instance.close();
		Thread.sleep(200);
		InstancesConfiguration.startInstanceFromDOM(ConfigurationUtils.loadDocumentFromFile(
				new File(TestServer.baseDir, "instances/test.xml")).getDocumentElement(), "test", "test");
		for (int i = 0; i < 100 && Instance.getInstance("test") == instance; i++)
			Thread.sleep(100);
		for (int i = 0; i < 100 && Instance.getInstance("test") == null; i++)
			Thread.sleep(100);
		instance = Instance.getInstance("test");
		assertTrue(get(secret).contains("only members see it"));
		// A wrong session key, re-signed so the checksum still passes, is refused. After the
		// logout action the original link is refused too, so the session is gone.
		String wrongKey = TestServer.checked(secret.replace(m.group(2), "0").replaceAll("&_CheckSum=-?\\d+", ""));
		assertTrue(get(wrongKey).contains(Messages.getLabel("Error.AccessDenied")));
		String logout = TestServer.checked(secret.replaceAll("&_CheckSum=-?\\d+", "") + "&_Action=Logout");
		assertTrue(get(logout).contains(Messages.getLabel("Error.AccessDenied")));
		assertTrue(get(secret).contains(Messages.getLabel("Error.AccessDenied")));
	}

	/**
	 * Counts listeners created and not yet closed. It is static because the server builds the
	 * listener by class name, leaving the test no reference to it.
	 */
	public static class CountingListener implements PalioListener
	{
		static final AtomicInteger open = new AtomicInteger();

		public CountingListener(String name, Properties p)
		{
			open.incrementAndGet();
		}

		public void close()
		{
			open.decrementAndGet();
		}
	}

	@Test
	public void globalListenersStartAndCloseOrAreRefused() throws Exception
	{
		Properties p = new Properties();
		p.setProperty("class", CountingListener.class.getName());
		// The listener class named in the properties is instantiated, and shutdownGlobalListeners
		// closes it, bringing the count back to 0. A class that is not a listener and a class that
		// does not exist fail with different messages.
		PalioServer.startGlobalListener("counting", p);
		assertEquals(1, CountingListener.open.get());
		PalioServer.shutdownGlobalListeners();
		assertEquals(0, CountingListener.open.get());
		p.setProperty("class", "java.lang.String");
		try
		{
			PalioServer.startGlobalListener("string", p);
			fail();
		}
		catch (PalioException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(Messages.getLabel("Error.WrongListener")));
		}
		p.setProperty("class", "no.such.Listener");
		try
		{
			PalioServer.startGlobalListener("none", p);
			fail();
		}
		catch (PalioException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(Messages.getLabel("Error.NotFoundListener")));
		}
	}

	/**
	 * Throws on its first call only, so further counts prove the periodic runner keeps calling
	 * after a failing round.
	 */
	public static class Ticker
	{
		final AtomicInteger count = new AtomicInteger();

		public void tick()
		{
			count.incrementAndGet();
			if (count.get() == 1)
				throw new IllegalStateException("a failed round");
		}
	}

	@Test
	public void periodicMethodRunsUntilUnregistered() throws Exception
	{
		Ticker t = new Ticker();
		PalioServer.registerMethod(t, "tick", null, 100);
		// At least two runs are expected within five seconds, which needs a run after the failing
		// first one; after unregistering, 2.5 more seconds must add none.
		Thread.sleep(5000);
		PalioServer.unregisterMethod(t);
		int n = t.count.get();
		assertTrue("runs: " + n, n >= 2);
		Thread.sleep(2500);
		assertEquals(n, t.count.get());
	}

	@Test
	public void loggersWriteUnderTheInstanceDirectory() throws Exception
	{
		groovy("import palio.*\nLogger.getLogger('audit').info('audited line')\n"
				+ "Instance.getCurrent().writeError('written error', 'details')");
		String audit = TestServer.read(new File(TestServer.baseDir, "logs/audit.log").getPath());
		assertTrue(audit, audit.contains("audited line"));
		String page = groovy("palio.Instance.getCurrent().writeError('shown error', 'on page')");
		assertTrue(page, page.contains("shown error"));
		assertTrue(TestServer.read(new File(TestServer.baseDir, "logs/test/jpalio.error.log").getPath()).contains("written error"));
		// threads taking a logger for the first time at once attach one file to it
		Thread[] threads = new Thread[8];
		// Eight threads ask for the same fifty new loggers at once. Afterwards each log4j logger
		// test.firstN must hold exactly one appender, so concurrent first use attaches no
		// duplicate file.
		for (int i = 0; i < threads.length; i++)
		{
			threads[i] = new Thread()
			{
				public void run()
				{
					for (int n = 0; n < 50; n++)
						Logger.getLogger(instance, "first" + n);
				}
			};
			threads[i].start();
		}
		for (Thread t : threads)
			t.join();
		for (int n = 0; n < 50; n++)
			assertEquals("first" + n, 1, Collections.list(org.apache.log4j.Logger.getLogger("test.first" + n).getAllAppenders()).size());
	}

	@Test
	public void schedulerRunsActiveTasksAsSchedulerClient() throws Exception
	{
		Object[] row = null;
		// Polls the ticks table up to 100 times, 100 ms apart, until the scheduler and printed
		// counts are both non-zero; the count for a task not yet due must stay 0.
		for (int i = 0; i < 100 && (row == null || ((Long) row[0]).longValue() == 0 || ((Long) row[1]).longValue() == 0); i++, Thread.sleep(100))
			row = ((SQLConnector) instance.getPalioConnector()).readLine("select count(*) filter (where client = 'scheduler'), "
					+ "count(*) filter (where client = 'printed'), count(*) filter (where client = 'later') from ticks");
		assertTrue("ticks: " + row[0], ((Long) row[0]).longValue() >= 1);
		// a task that prints runs, and one whose start date has not come does not
		assertTrue("printed: " + row[1], ((Long) row[1]).longValue() >= 1);
		assertEquals(0L, row[2]);
	}

	@Test
	public void connectorCheckersRunForTheirInstance() throws Exception
	{
		// Reset first so that only a check run after this point can set it; the wait lasts up to
		// three seconds.
		WatchConnector.refreshedFor = null;
		for (int i = 0; i < 30 && WatchConnector.refreshedFor == null; i++)
			Thread.sleep(100);
		assertEquals("test", WatchConnector.refreshedFor);
	}

	@Test
	public void preloadedCodesAreFoundWithoutTheTable() throws Exception
	{
		// The page loads object 'header' by code. Renaming the code of row 1 in the table must not
		// change the output, so the preloaded code is found without reading the table; the finally
		// restores the code for other tests.
		long page = TestServer.page(1, "$object('header')");
		TestServer.sql("update p_objects set code = 'moved' where id = 1");
		try
		{
			assertEquals("<h1>Portal demo</h1>\n", get("/run?_Instance=html&_PageID=" + page));
		}
		finally
		{
			TestServer.sql("update p_objects set code = 'header' where id = 1");
		}
	}
}
