/*
 * Runs page-language code through the test server and compares its output with expected strings
 * for parameters, running code, threads, control flow, conversions, arithmetic and uploads. Most
 * cases join several calls with '|' in one page, so a single string checks them all in order.
 * Pages made with TestServer.page are called back by id or fetched directly, and the upload test
 * posts a hand-built multipart body.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static palio.TestServer.groovy;
import static palio.TestServer.run;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the palio module, run from pages.
 */
public class PalioModuleTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	@Test
	public void parameters() throws Exception
	{
		// setParam('v', 9, 0) replaces index 0, so the list 1,2,3 becomes 9,2,3, and getParam('v',
		// 1) reads index 1, giving 2. setLocalParam with an index does the same for a local.
		assertEquals("1|1,2,3|2|9,2,3|x|5",
				run("$setParam('a', '1')$getParam('a')|$setParam('v', [1, 2])$addParam('v', 3)$toString(getParamTable('v'))"
						+ "|$getParam('v', 1)|$setParam('v', 9, 0)$toString(getParamTable('v'))"
						+ "|$setParam('@l', 'x')$getParam('@l')|$setLocalParam('@arr', [1, 2])$setLocalParam('@arr', 5, 0)$getLocalParam('@arr', 0)"));
		assertTrue(run("$setParam('m', sql.toMap(sql.read('select 1, 2'), 0))$putIntoParam('m', 'k', 'v')$toString(getParam('m'))").contains("k=v"));
	}

	@Test
	public void runningCode() throws Exception
	{
		// The compiled code is kept in a local and run later by execute. 'n' is set only after
		// compiling, and the output [3] shows it is read at run time.
		assertEquals("<1>x2[3]", run("$execute('<$toString(1)>')$executeToBuffer('x$toString(2)')"
				+ "$setParam('@c', compile('[$getParam(\"n\")]'))$setParam('n', '3')$execute(getParam('@c'))"));
		// A true first argument suppresses the block ("hidden" never appears) and false runs it;
		// the synchronized forms behave the same with or without a key, and the sleep calls print
		// nothing.
		assertEquals("shown|s1|t|k|", run("$execute(true, {hidden})$execute(false, {shown})|$executeSynchronized({s1})|"
				+ "$executeSynchronized(true, {hidden})$executeSynchronizedToBuffer({t})|$executeSynchronized('key', {k})|"
				+ "$sleep(0)$sleepMillis(10)"));
		// The called page prints 'a', returns 'v', and its 'b' after return is dropped. object by
		// plain id and by 'o' plus id give the same "av".
		long id = TestServer.page(1, "a$return('v')b");
		assertEquals("av|av|ABC|abcd", run("$object(" + id + ")|$object('o" + id + "')|$invoke('abc', 'toUpperCase', null, null)"
				+ "|$invoke('abc', 'concat', null, ['d'])"));
		String page = run("$invoke('abc', 'nope', null, null)");
		assertTrue(page, page.contains(Messages.getLabel("Error.MethodException")) && page.contains("palio.invoke"));
	}

	@Test
	public void executeThreadLogsItsOutput() throws Exception
	{
		// executeThread runs asynchronously, so the test waits before reading logs. The named
		// thread writes its output to the audit log; calling object 999999, which has no page,
		// logs an executeThread error to the instance error log, and no log file named for a null
		// instance appears.
		run("$executeThread('audit', {thread output $currentInstance()})$executeThread({$#999999})");
		Thread.sleep(1500);
		assertTrue(TestServer.read(new File(TestServer.baseDir, "logs/audit.log").getPath()).contains("thread output test"));
		assertTrue(TestServer.read(new File(TestServer.baseDir, "logs/test/jpalio.error.log").getPath()).contains("executeThread"));
		assertFalse(new File(TestServer.baseDir, "logs/test/null.error.log").exists());
	}

	@Test
	public void controlFlow() throws Exception
	{
		// for with a count of 2 stops after two items; for('go', block) repeats while param go is
		// true, so the block clearing it runs once; a loop over one SQL row prints its block once.
		assertEquals("yn|b|123|321|12|xxx|1|ab|r", run("$if(true, {y})$if(false, {y}, {n})|$if(false, 'a', 'b')|"
				+ "$for('i', [1, 2, 3], {$getParam('i')})|$forRev('i', [1, 2, 3], {$getParam('i')})|$for('i', [1, 2, 3], 2, {$getParam('i')})|"
				+ "$for(3, {x})|$for('r', sql.read('select 1'), {$toString(getParam('r'))})|"
				+ "$setParam('go', true)$for('go', {a$setParam('go', false)})$forRev('i', sql.read('select 1'), {b})|"
				+ "$setParam('go', true)$for('i', sql.read('select 1 union all select 2'), 'go', {r$setParam('go', false)})"));
		assertEquals("host", run("$for('h', page.getHeaders('Host'), {host})"));
		// A failing first block runs the second with lastError available, and a third block
		// follows it ("cf"); a succeeding first block prints only itself.
		String page = run("$try({$sleep(-1)}, {caught $lastError()})|$try({$sleep(-1)}, {c}, {f})|$try({ok}, {c})");
		assertTrue(page, page.startsWith("caught ") && page.contains("IllegalArgumentException: timeout value is negative<br>"));
		assertTrue(page, page.endsWith("|cf|ok"));
		// return inside try ends the called page at once: neither 'y' nor the 'z' after try is
		// printed, and the catch block does not run.
		long id = TestServer.page(1, "$try({x$return('in try')y}, {c})z");
		assertEquals("xin try|e|n|y|zz", run("$#" + id + "|$ifNull(getParam('none'), {e})$ifNotNull(getParam('none'), {f})|"
				+ "$ifNull('a', {e}, {n})|$condition(true, {y})|$loop(2, {z})"));
	}

	@Test
	public void conversions() throws Exception
	{
		// toLong('x') prints empty, so a failed conversion gives null. toBigDecimal with space
		// grouping and comma decimals reads '1 234,50' as 1234.50, and toCurrency cuts 1234567.891
		// to two places with dot grouping and a comma.
		assertEquals("17-12-2026|10:30|42||1234.50|true|abc|1.234.567,89|N", run("$toString(toDate('17-12-2026'))"
				+ "|$toString(toDate('2026-12-17 10:30', 'yyyy-MM-dd HH:mm'), 'HH:mm')|$toString(toLong('42'))|$toString(toLong('x'))"
				+ "|$toString(toBigDecimal('1 234,50', ' ', ','))|$toBoolean('Y')|$toString(toBytes('abc'))"
				+ "|$toCurrency(1234567.891)|$toString(toBoolean('y'))"));
		// isNull counts '' and a list of only null and '' as null; isNotNullParams needs every
		// named param set, so the list with unset 'b' fails.
		assertEquals("true|true|true|false|true", run("$isNull('')|$isNotNull('a')|$isNull([null, ''])|$setParam('a', 'x')"
				+ "$isNotNullParams(['a', 'b'])|$isNotNullParams(['a'])"));
		// The *Params calls convert the named params in place, so javaClass afterwards reports
		// Date and Long, and '1,5' becomes 1.5.
		assertEquals("java.util.Date|java.lang.Long|1.5|1,2|java.lang.Long|1|test", run("$setParam('d', '17-12-2026')$toDateParams(['d'])"
				+ "$javaClass(getParam('d'))|$setParam('n', '5')$toLongParams(['n'])$javaClass(getParam('n'))"
				+ "|$setParam('b', '1,5')$toBigDecimalParams(['b'], ' ', ',')$toString(getParam('b'))"
				+ "|$toString(clone([1, 2]))|$javaClass(5)|$defaultPageID()|$currentInstance()"));
		long id = TestServer.page(1, "$currentPage()=$currentObject()");
		assertEquals(id + "=" + id, TestServer.get("/run?_Instance=test&_PageID=" + id));
		// truncated to the scale, a whole number and a short fraction alike
		assertEquals("100.00|12.30|12.34", TestServer.groovy("print(['100', '12.3', '12.3456'].collect { "
				+ "palio.toString(new BigDecimal(it), null, '.', 2L, false) }.join('|'))"));
	}

	@Test
	public void aDateIsPrintedInTheZoneItWasReadIn() throws Exception
	{
		// A late time of 23:30 never pushes the printed date to the next day; toDate with a date
		// and 3 keeps the day and shows 00:00.
		assertEquals("05-03-2024|05-03-2024 00:00", run("$toString(toDate('05-03-2024 23:30:00'))"
				+ "|$toString(toDate(toDate('05-03-2024 14:30:00'), 3), 'dd-MM-yyyy HH:mm')"));
	}

	@Test
	public void requestParametersCanBeWritten() throws Exception
	{
		// With n=42 and q=a&q=b in the query, toLongParams turns the request's n into a Long, and
		// setParam('q', 'y', 1) replaces the second value, so q reads a,y.
		long id = TestServer.page(1, "$toLongParams(['n'])$javaClass(getParam('n'))|$setParam('q', 'y', 1)$toString(getParamTable('q'))");
		assertEquals("java.lang.Long|a,y", TestServer.get("/run?_Instance=test&_PageID=" + id + "&n=42&q=a&q=b"));
	}

	@Test
	public void longDivisionAppliesInItsOrder() throws Exception
	{
		// Division binds tighter than subtraction, 10 - 2 = 8, and 2 * 6 / 4 runs left to right:
		// 12 / 4 = 3.
		assertEquals("2|8|3", run("$toString(4 / 2)|$toString(10 - 4 / 2)|$toString(2 * 6 / 4)"));
	}

	@Test
	public void aDecimalDivisorDividesTheLongsBeforeIt() throws Exception
	{
		// The decimal quotient comes back as a whole number rounded half to even: 7 / 2.0 = 3.5
		// prints 4, and 21 / 2.0 = 10.5 becomes 10, doubled to 20.
		assertEquals("4|20", run("$toString(7 / 2.0)|$toString(3 * 7 / 2.0 * 2)"));
	}

	@Test
	public void uploadGivesFieldsAndFiles() throws Exception
	{
		long id = TestServer.page(1, "$toString(getParamTable('f'))|$toString(getBinaryParam('file'))|$getParam('file', 1)|$page.isUploadRequest()");
		String b = "XyZ";
		// Boundary XyZ: two 'f' fields and one file whose name carries a Windows path. The page
		// reads 'f' as a table, the file content as binary, and index 1 of 'file' as the bare name
		// a.txt.
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\n1\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\n2\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\dir\\a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n--"
				+ b + "--\r\n";
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.base + "/run?_Instance=test&_PageID=" + id).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(body.getBytes("UTF-8"));
		}
		String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
		assertEquals("1,2|file body|a.txt|true", page);
	}
}
