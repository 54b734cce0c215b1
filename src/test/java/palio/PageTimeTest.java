/*
 * Drives the page and time modules, the shared resource buffer and a virtual table through the
 * running test server. Most tests render page code with run or groovy, fetch the URLs it produced
 * over HTTP, and compare status codes, headers, bodies or decoded images. The instance returned at
 * start is kept for checksum verification and for module calls made with no request. Two tests
 * start extra threads, parallel page requests and a buffer writer racing purges, and compare
 * results only after joining them.
 */
package palio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static palio.TestServer.groovy;
import static palio.TestServer.run;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import palio.modules.Page;
import palio.modules.virtualtable.VirtualTable;
import palio.modules.virtualtable.VirtualTableLeaderState;
import palio.modules.virtualtable.VirtualTableListener;
import palio.modules.virtualtable.VirtualTablePart;
import palio.pelements.buffered.PBufferedResource;

/**
 * The page and time modules, PBuffer and VirtualTable.
 */
public class PageTimeTest
{
	/**
	 * Set once before any test; the checksum checks and the direct module calls made without a
	 * request need it.
	 */
	static Instance instance;

	@BeforeClass
	public static void start() throws Exception
	{
		instance = TestServer.start();
	}

	/**
	 * Redirects are not followed, so a 302 stays visible to the caller. Headers come as name,
	 * value pairs, e.g. ("X-In", "in", "Cookie", "k=kv") sets two request headers, so the array
	 * must have an even length.
	 */
	private static HttpURLConnection open(String path, String... headers) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.base + path).openConnection();
		c.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	@Test
	public void pageUrlsCarryValidChecksums() throws Exception
	{
		// One Groovy script creates a session for the current context, then renders fifteen URLs,
		// each on its own line: fourteen from the page module and the last from PBuffer directly.
		// Splitting on line breaks therefore gives exactly one URL per entry of the expected
		// prefixes.
		String[] urls = groovy("import palio.Instance\nInstance.getCurrent().createSession(null)\npalio.execute('''"
				+ "$page.pageURL('top', 2)\n$page.pageURL(2, 5)\n$page.pageURL(2, '&x=1')\n$page.pageURL(2, 5, '&x=1', false)\n"
				+ "$page.url('index')\n$page.login(2)\n$page.logout(2)\n$page.mediaURL(7)\n"
				+ "$page.mediaURL(null, 't', 'id', null, null, null, null, 'bin', 1)\n$page.mediaURL(7, 100, 50, null, null)\n"
				+ "$page.jsURL('a.js')\n$page.resourceURL('r.css', 'text/css')\n$page.jPalioLogo(2)\n$page.bufURL('3')\n''')\n"
				+ "print palio.PBuffer.bufURL('4')").split("\n");
		// Expected prefixes in the same order as the rendered lines; the rest of each URL, such as
		// session ids and checksums, is checked separately below.
		String[] starts = {"/run?_Instance=test&_PageID=2&_SessionID=", "/run?_Instance=test&_PageID=2&_SessionID=",
				"/run?_Instance=test&_PageID=2&_SessionID=", "/run?_Instance=test&_PageID=2&_RowID=5&x=1&_CheckSum=",
				"/run?_Instance=test&_PageID=1&_SessionID=", "/run?_Instance=test&_PageID=2&_Action=Login&_SessionID=",
				"/run?_Instance=test&_PageID=2&_Action=Logout&_SessionID=", "/media?_Instance=test&_Option=Palio&_ID=7&_CheckSum=",
				"/media?_Instance=test&_Option=Other&_tableName=t&_colID=id&_colContent=bin&_ID=1&_CheckSum=",
				"/media?_Instance=test&_Option=Thumbnail&_tableName=p_media&_colID=id&_colFileName=file_name&_colLastUpdated=last_updated",
				"/script?_Instance=test&_fileName=a.js&_SessionID=", "/resource?_Instance=test&_fileName=r.css&_mimeType=text/css&_SessionID=",
				"/resource?_Instance=test&_fileName=smedia/logo63x22.gif&_mimeType=image/gif", "/imgbuff?_Instance=test&_RowID=3&_SessionID=",
				"/imgbuff?_Instance=test&_RowID=4&_SessionID="};
		assertEquals(starts.length, urls.length);
		for (int i = 0; i < urls.length; i++)
		{
			assertTrue(urls[i], urls[i].startsWith(starts[i]));
			// Each query string, taken from just after '?', is handed to the instance's checksum
			// verifier, thumbnail and logo URLs included.
			Utils.HTTPverifyCheckSum(instance, urls[i].substring(urls[i].indexOf('?') + 1));
		}
		// The first argument of pageURL('top', 2) becomes a '#top' fragment at the very end.
		assertTrue(urls[0], urls[0].endsWith("#top"));
		assertTrue(urls[1].contains("&_RowID=5&_CheckSum="));
		assertTrue(urls[5], urls[5].contains("&_LoginID="));
		// Width 100 and height 50 come from the arguments; quality 100 and interpolation type 2
		// appear although null was passed for both, so they are filled in by default.
		assertTrue(urls[9], urls[9].contains("&_width=100&_height=50&_quality=100&_interpolationType=2&_CheckSum="));
		// The fragment is cut off before fetching because it is never sent to the server; page 2
		// must render its Groovy greeting.
		assertTrue(TestServer.get(urls[0].substring(0, urls[0].indexOf('#'))).contains("Hello from Groovy"));
		// a client that is not a browser or the scheduler gets no URLs
		Instance.setCurrent(new Current(instance, null));
		try
		{
			// With a current context that has no request, both URL builders return null.
			assertNull(Page.pageURL(2L));
			assertNull(Page.mediaURL(7L));
		}
		finally
		{
			// Clears the current context of this thread so that tests run afterwards on it do not
			// inherit the request-less one.
			Instance.setCurrent(null);
		}
	}

	@Test
	public void redirects() throws Exception
	{
		// redirectObject writes a refresh page with a title; redirect writes one whose body is the
		// rendered block {b}. Both land in the page output in call order.
		assertEquals("<html><head><title>Moved</title><meta http-equiv=\"refresh\" content=\"0; url=/x\"/></head></html>"
				+ "<html><head><meta http-equiv=\"refresh\" content=\"0; url=/z\"/></head><body>b</body></html>",
				run("$page.redirectObject('/x', 'Moved')$redirect('/z', null, {b})"));
		// The same header redirect is answered with 302 and a Location header for instance test,
		// but with 200 and a refresh page to the same target for instance html, so the outcome
		// depends on the instance configuration.
		long id = TestServer.page(1, "$page.redirectHeader('/y')");
		HttpURLConnection c = open("/run?_Instance=test&_PageID=" + id);
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/y"));
		c = open("/run?_Instance=html&_PageID=" + id);
		assertEquals(200, c.getResponseCode());
		assertEquals("<html><head><meta http-equiv=\"refresh\" content=\"0; url=/y\"/></head></html>", new String(c.getInputStream().readAllBytes()));
	}

	@Test
	public void headersCookiesAndBinaryOutput() throws Exception
	{
		// The page sets and adds three kinds of header and a cookie, then echoes a request header,
		// a request cookie, the cookie map, the upload flag and two protection checks (page 4
		// protected, page 1 not), and calls flush last.
		long id = TestServer.page(1, "$page.setHeader('X-A', '1')$page.addHeader('X-A', '2')$page.setLongHeader('X-L', 5)"
				+ "$page.addLongHeader('X-L', 6)$page.setDateHeader('X-D', time.toDate(0))$page.addDateHeader('X-E', time.toDate(0))"
				+ "$page.addCookie('c', 'v')$page.getHeader('X-In')|$page.getCookie('k')|$toString(page.getCookies())|$page.isUploadRequest()"
				+ "|$page.isProtected(4)$page.isProtected(1)$page.flush()");
		HttpURLConnection c = open("/run?_Instance=test&_PageID=" + id, "X-In", "in", "Cookie", "k=kv");
		assertEquals("in|kv|{k=kv}|false|truefalse", new String(c.getInputStream().readAllBytes()));
		// Both values of each repeated header arrive, [2, 1] and [6, 5], listed in the order the
		// client's header map reports them.
		assertEquals("[2, 1]", String.valueOf(c.getHeaderFields().get("X-A")));
		assertEquals("[6, 5]", String.valueOf(c.getHeaderFields().get("X-L")));
		// Epoch zero, from time.toDate(0), is sent as a standard HTTP date in GMT.
		assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", c.getHeaderField("X-D"));
		assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", c.getHeaderField("X-E"));
		assertTrue(c.getHeaderField("Set-Cookie").startsWith("c=v"));
		// The Groovy body writes a byte array, then a stream, then a null array that adds nothing.
		// The SQL update marks the page binary with a mime type, so the written bytes reach the
		// response unchanged as "bin-stream".
		long bin = TestServer.page(101, "page.writeBinary('bin'.bytes)\npage.writeBinary(new ByteArrayInputStream('-stream'.bytes))\n"
				+ "page.writeBinary((byte[]) null)");
		TestServer.sql("update p_pages set is_binary = 'Y', p_mime_type_id = 1 where id = ?", bin);
		assertEquals("bin-stream", TestServer.get("/run?_Instance=test&_PageID=" + bin));
	}

	@Test
	public void urlContentReadsAnotherServer() throws Exception
	{
		// A throwaway HTTP server on the loopback interface and a free port (port 0). It answers
		// /open to anyone and every other path only with Basic credentials u:p; everything else
		// gets 401 and "no".
		HttpServer server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			boolean open = exchange.getRequestURI().getPath().equals("/open");
			boolean allowed = open || ("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes())).equals(auth);
			byte[] body = (allowed ? (open ? "open\nline" : "secret") : "no").getBytes();
			exchange.sendResponseHeaders(allowed ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
			// The line break in the /open body is gone from the result ("openline"), so urlContent
			// joins the lines it reads without separators.
			assertEquals("openline|secret", run("$page.urlContent('" + url + "/open')|$page.urlContent('" + url + "/s', 'u', 'p')"));
			String page = run("$page.urlContent('" + url + "/s', 'u', 'wrong')");
			// The 401 for wrong credentials surfaces on the page as a method error naming
			// page.urlContent instead of the body "no".
			assertTrue(page, page.contains(Messages.getLabel("Error.MethodException")) && page.contains("page.urlContent"));
		}
		finally
		{
			// Runs even when an assertion fails, so the port is released with no delay.
			server.stop(0);
		}
	}

	@Test
	public void timeModule() throws Exception
	{
		// Every result is printed followed by '|' so one expected string checks them all in order.
		// A two-month shift from a month's 31st clamps to the last day of the shorter target
		// month; roll changes one field without carrying, so rolling the month of the last month
		// wraps to the first month of the same year; an HOUR shift of 15 from 10:00 crosses
		// midnight to 01:00. An unknown unit such as 'DAYS' throws.
		String out = groovy("import java.text.SimpleDateFormat\ndef f = new SimpleDateFormat('yyyy-MM-dd HH:mm')\n"
				+ "def d = f.parse('2026-12-31 10:00')\ndef p = { print f.format(it) + '|' }\n"
				+ "p(time.addDay(d)); p(time.addDays(d, 2L)); p(time.addWeek(d)); p(time.addWeeks(f.parse('2026-01-28 10:00'), 1L))\n"
				+ "p(time.shift(d, 'MONTH', 2L)); p(time.shift(d, 'DAY', -31L)); p(time.shift(d, 'WEEK', 1L)); p(time.shift(d, 'HOUR', 15L))\n"
				+ "p(time.roll(d, 'MONTH', 1L)); p(time.roll(d, 'DAY_OF_MONTH', 1L)); p(time.setTime(d, '08:30:00'))\n"
				+ "print time.toMillis(new Date(1000L)) + '|' + time.toDate(1000L).time + '|' + time.dayOfWeek(d) + '|' + time.nameOfDayPL(d) + '|'\n"
				+ "print time.nameOfDay(d, ['S', 'M', 'T', 'W', 'R', 'F', 'A'] as Object[]) + '|'\n"
				+ "print time.weekDates(d).collect { new SimpleDateFormat('dd').format(it) }.join(',') + '|'\n"
				+ "print '' + time.before(d, time.addDay(d)) + ',' + time.after(d, time.addDay(d)) + ',' + time.before(null, d) + '|'\n"
				+ "print time.compareByField(f.parse('2027-02-01 01:00'), d).join(',') + '|' + time.compareByField(d, f.parse('2027-02-01 01:00'), true).join(',') + '|'\n"
				+ "print time.defaultFormat() + '|' + (time.today() <= new Date()) + (time.shift('DAY', 1L) > time.now()) + (time.sysDate() != null) + '|'\n"
				+ "time.forEachDay('day', f.parse('2026-12-30 22:00'), f.parse('2027-01-02 01:00'), palio.compile('$toString(getParam(\"day\")),'))\n"
				+ "try { time.shift(d, 'DAYS', 1L) } catch (e) { print '|wrong unit' }");
		// dayOfWeek gives 5 (Thursday), and the seven-name array answers with its fifth entry 'R',
		// so days count from 1 with Sunday first. weekDates returns Sunday through Saturday of
		// that week. before with a null date gives null. forEachDay visits every calendar day the
		// range touches, both end days included although they start at 22:00 and end at 01:00, and
		// prints each in the default dd-MM-yyyy format.
		assertEquals("2027-01-01 10:00|2027-01-02 10:00|2027-01-07 10:00|2026-02-04 10:00|2027-02-28 10:00|2026-11-30 10:00|2027-01-07 10:00|"
				+ "2027-01-01 01:00|2026-01-31 10:00|2026-12-01 10:00|2026-12-31 08:30|1000|1000|5|Czwartek|R|27,28,29,30,31,01,02|true,false,null|"
				+ "0,1,1,0,0,0|0,1,0,15,0,0|dd-MM-yyyy|truetruetrue|30-12-2026,31-12-2026,01-01-2027,02-01-2027,|wrong unit", out);
	}

	/**
	 * Eight concurrent requests run one Groovy page that round-trips 300 dates through
	 * palio.toDate and time.setTime and prints how many failed, so every answer must be "0". A
	 * thread whose request throws adds nothing, which shortens the list and fails the assertion;
	 * the timeout bounds the test if a request hangs.
	 */
	@Test(timeout = 60000)
	public void sharedDateFormatsServeParallelRequests() throws Exception
	{
		// The ranges for day (1 to 28), month (1 to 12) and year (1990 to 2029) keep every
		// generated string a valid date, so any mismatch comes from formatting, not from the
		// input.
		final long id = TestServer.page(101, "import java.text.SimpleDateFormat\ndef f = new SimpleDateFormat('dd-MM-yyyy HH:mm')\nint bad = 0\n"
				+ "for (int i = 0; i < 300; i++) {\n  def s = String.format('%02d-%02d-%04d', 1 + i % 28, 1 + i % 12, 1990 + i % 40)\n"
				+ "  try { if (f.format(palio.toDate(s)) != s + ' 00:00' || f.format(time.setTime(palio.toDate(s), '08:30:00')) != s + ' 08:30') bad++ }\n"
				+ "  catch (Exception e) { bad++ }\n}\nprint bad");
		// Filled from eight threads, so each add is synchronized on the list itself.
		final List<String> answers = new ArrayList<String>();
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++)
		{
			threads[i] = new Thread()
			{
				public void run()
				{
					try
					{
						String answer = TestServer.get("/run?_Instance=test&_PageID=" + id);
						synchronized (answers)
						{
							answers.add(answer);
						}
					}
					catch (Exception e)
					{
						// counted as missing
					}
				}
			};
			threads[i].start();
		}
		for (Thread t : threads)
			t.join();
		// Read only after every thread has joined, so all answers that could arrive are in.
		assertEquals("[0, 0, 0, 0, 0, 0, 0, 0]", answers.toString());
	}

	/**
	 * Fails unless the status equals the expected one; for 403 and 404 the callers read the body
	 * from the error stream, not the input stream.
	 */
	private static HttpURLConnection fetch(String url, int status) throws Exception
	{
		HttpURLConnection c = open(url);
		assertEquals(url, status, c.getResponseCode());
		return c;
	}

	private static BufferedImage image(HttpURLConnection c) throws Exception
	{
		return ImageIO.read(c.getInputStream());
	}

	@Test
	public void mediaAddressesSendTheirRows() throws Exception
	{
		// A blank 40x20 PNG and a text file become media rows 50 and 51, each with its own mime
		// type. Row 60 of table t holds raw bytes for the generic form of mediaURL.
		BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		TestServer.sql("insert into p_mime_types (id, name, value) values (50, 'PNG', 'image/png'), (51, 'Text', 'text/plain')");
		TestServer.sql("insert into p_media (id, code, file_name, p_mime_type_id, content) values (50, 'pic', 'pic.png', 50, ?), "
				+ "(51, 'notes', 'notes.txt', 51, ?)", png.toByteArray(), "some notes".getBytes());
		TestServer.sql("insert into t (id, bin) values (60, ?)", "row bytes".getBytes());
		// Four URLs: the image, the text, a row of another table named by table, id column and
		// content column, and a thumbnail of row 50 requested at 8x4.
		String[] urls = run("$page.mediaURL(50)\n$page.mediaURL(51)\n$page.mediaURL(null, 't', 'id', null, null, null, null, 'bin', 60)\n"
				+ "$page.mediaURL(50, 8, 4, 90, 3)").split("\n");
		HttpURLConnection c = fetch(urls[0], 200);
		assertEquals("image/png", c.getContentType());
		assertEquals("inline; filename=\"pic.png\"", c.getHeaderField("Content-Disposition"));
		assertEquals(40, image(c).getWidth());
		c = fetch(urls[1], 200);
		assertTrue(c.getContentType(), c.getContentType().startsWith("text/plain"));
		assertEquals("some notes", new String(c.getInputStream().readAllBytes()));
		assertEquals("row bytes", new String(fetch(urls[2], 200).getInputStream().readAllBytes()));
		c = fetch(urls[3], 200);
		// The thumbnail comes back as JPEG at exactly the requested 8x4, though its source is a
		// PNG.
		assertEquals("image/jpeg", c.getContentType());
		BufferedImage thumbnail = image(c);
		assertEquals(8, thumbnail.getWidth());
		assertEquals(4, thumbnail.getHeight());
		// A replaced checksum gets 403 with the wrong-address message; an id with no media row
		// gets 404.
		assertTrue(new String(fetch(urls[0].replaceAll("_CheckSum=-?\\d+", "_CheckSum=7"), 403).getErrorStream().readAllBytes())
				.contains(Messages.getLabel("Error.WrongAddress")));
		fetch(run("$page.mediaURL(999)"), 404);
	}

	@Test
	public void scriptAndResourceFilesAreServed() throws Exception
	{
		// Writes the script file that jsURL serves. The last URL names a file that does not exist
		// and must give 404.
		TestServer.write("js/test.js", "var a = 1;");
		String[] urls = run("$page.jsURL('js/test.js')\n$page.resourceURL('js/test.js', 'text/plain')\n$page.resourceURL('smedia/logo127x22.gif')\n"
				+ "$page.jPalioLogo(2)\n$page.jPalioLogo(3)\n$page.jsURL('js/none.js')").split("\n");
		HttpURLConnection c = fetch(urls[0], 200);
		assertEquals("text/javascript", c.getContentType());
		assertEquals("var a = 1;", new String(c.getInputStream().readAllBytes()));
		assertEquals("text/plain", fetch(urls[1], 200).getContentType());
		// Expected width and height for the three logo URLs in order: the named 127x22 file, then
		// jPalioLogo with 2 and with 3.
		int[][] sizes = {{127, 22}, {63, 22}, {16, 16}};
		for (int i = 0; i < 3; i++)
		{
			c = fetch(urls[2 + i], 200);
			assertEquals("image/gif", c.getContentType());
			BufferedImage logo = image(c);
			assertArrayEquals(sizes[i], new int[] {logo.getWidth(), logo.getHeight()});
		}
		fetch(urls[5], 404);
	}

	@Test
	public void aBufferedResourceIsFetchedOnce() throws Exception
	{
		// A Groovy map coerced to PBufferedResource supplies the mime type and the bytes, and the
		// key returned by put becomes the bufURL. The second fetch of that URL gets 404 with the
		// no-resource message, so one fetch removes the entry.
		String url = groovy("def id = palio.PalioServer.getBuffer().put([getMimeType: { 'text/csv' }, getBytes: { 'a,b'.bytes }] "
				+ "as palio.pelements.buffered.PBufferedResource)\nprint page.bufURL(id)");
		HttpURLConnection c = fetch(url, 200);
		assertEquals("text/csv", c.getContentType());
		assertEquals("a,b", new String(c.getInputStream().readAllBytes()));
		assertTrue(new String(fetch(url, 404).getErrorStream().readAllBytes()).contains(Messages.getLabel("Error.NoResource")));
		// the timer's purge runs while a request puts: every resource put is still there
		final PBuffer buffer = PalioServer.getBuffer();
		final PBufferedResource resource = new PBufferedResource()
		{
			public String getMimeType()
			{
				return "text/plain";
			}

			public byte[] getBytes()
			{
				return new byte[0];
			}
		};
		final List<String> keys = new ArrayList<String>();
		// Puts 20000 resources on one thread while this thread calls purge in a loop until the
		// putter ends. Only the putting thread writes keys, and it is read after join, which makes
		// its contents visible here without locking. Every returned key must still map to the
		// resource afterwards.
		Thread putting = new Thread()
		{
			public void run()
			{
				for (int i = 0; i < 20000; i++)
					keys.add(buffer.put(resource));
			}
		};
		putting.start();
		while (putting.isAlive())
			buffer.purge();
		putting.join();
		for (String key : keys)
			assertEquals(key, resource, buffer.get(key));
	}

	@Test
	public void virtualTable() throws Exception
	{
		// putParts returns how many parts the page held before the call (0, then 2, then 0 on page
		// 2), while partsAdded reports the total after it (2, 3, 1).
		VirtualTable table = new VirtualTable(instance, "t", new Dimension(10, 10));
		final List<String> events = new ArrayList<String>();
		table.addVirtualTableListener(new VirtualTableListener()
		{
			public void leaderState(VirtualTable t, VirtualTableLeaderState state)
			{
				events.add("leader " + state.getPageNo());
			}

			public void partsAdded(VirtualTable t, int page, int partCount)
			{
				events.add("page " + page + ": " + partCount);
			}
		});
		VirtualTablePart a = new VirtualTablePart(VirtualTablePart.LINE, Color.RED, 1, 0, 0, 5, 5);
		VirtualTablePart b = new VirtualTablePart(VirtualTablePart.TEXT, Color.RED, 9, 1, 1, 0, 0, "Serif", "x");
		assertEquals(0, table.putParts(0, a, b));
		assertEquals(2, table.putParts(0, a));
		assertEquals(0, table.putParts(2, b));
		// getParts(0, 1) skips the first part, so its second argument is a start index; pages 1
		// and 7 were never filled and give empty arrays.
		assertArrayEquals(new VirtualTablePart[] {a, b, a}, table.getParts(0, 0));
		assertArrayEquals(new VirtualTablePart[] {b, a}, table.getParts(0, 1));
		assertEquals(0, table.getParts(1, 0).length);
		assertEquals(0, table.getParts(7, 0).length);
		table.setLeaderState(new VirtualTableLeaderState(2, new Point(3, 4)));
		assertEquals(new Point(3, 4), table.getLeaderState().getMarker());
		assertEquals("[page 0: 2, page 0: 3, page 2: 1, leader 2]", events.toString());
		// Session 1, allowed with false, passes only checks made with false; session 2, allowed
		// with true, passes a check with true. Unknown session 3 is refused until
		// allowAnonymous(false), which then admits it and a null session for false but not for
		// true. allowAnonymous(true) admits them for true as well.
		table.allowSession(1L, false);
		table.allowSession(2L, true);
		assertTrue(table.isSessionAllowed(1L, false));
		assertFalse(table.isSessionAllowed(1L, true));
		assertTrue(table.isSessionAllowed(2L, true));
		assertFalse(table.isSessionAllowed(3L, false));
		table.allowAnonymous(false);
		assertTrue(table.isSessionAllowed(3L, false));
		assertTrue(table.isSessionAllowed(null, false));
		assertFalse(table.isSessionAllowed(null, true));
		table.allowAnonymous(true);
		assertTrue(table.isSessionAllowed(null, true));
	}
}
