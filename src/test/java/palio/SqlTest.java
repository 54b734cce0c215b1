/*
 * Runs the page-language and Groovy sql module end to end. Each test writes a page body, fetches
 * it over HTTP through TestServer.run or groovy, and compares the printed output with the expected
 * text. What was written to table t is then checked directly through the instance's palio
 * connector, without going through pages. All tests share one server and database started once, so
 * rows persist across tests, and each test keeps to its own id range because id is t's primary
 * key. An error is recognised by the method-exception label appearing together with part of its
 * message.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static palio.TestServer.groovy;
import static palio.TestServer.run;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.connectors.SQLConnector;

/**
 * The sql module against PostgreSQL, from pages.
 */
public class SqlTest
{
	/**
	 * Set once before any test runs and shared by all of them.
	 */
	static Instance instance;

	@BeforeClass
	public static void start() throws Exception
	{
		instance = TestServer.start();
	}

	/**
	 * Gives the rows of t matching the condition as id:txt pairs, comma-joined in id order, with a
	 * null txt printed empty: rows 20 with 'x' and 22 with null give "20:x,22:". If no row
	 * matches, string_agg yields null and String.valueOf turns it into "null".
	 */
	private static String rows(String where) throws Exception
	{
		// The condition is pasted into the SQL text, so only fixed test conditions belong here.
		return String.valueOf(((SQLConnector) instance.getPalioConnector()).readLine("select string_agg(id || ':' || coalesce(txt, ''), ',' order by id) from t where " + where)[0]);
	}

	private static void assertError(String page, String message)
	{
		// Both parts are required, since the label alone would match any failure. The page is also
		// the assertion message, so a failure shows what was rendered.
		assertTrue(page, page.contains(Messages.getLabel("Error.MethodException")) && page.contains(message));
	}

	@Test
	public void reads() throws Exception
	{
		// Segments in order: a two-column row; bound 2 plus 1; fetch type String decides the Java
		// class; exists false, then true; a full read; rows from 3, two of them, with the total
		// count 10 in cnt; x printed for each of 4 rows with count 4; a read into a named row
		// param; a readLine through connector second.
		assertEquals("1,a|3|java.lang.String|false|true|123|34/10|xxxx/4|123|7",
				run("$toString(sql.readLine(\"select 1, 'a'\"))|$toString(sql.readLine('select ?::bigint + 1', [2]))"
						+ "|$setParam('@r', sql.readLine('select 5', [], ['String']))$javaClass(getLocalParam('@r', 0))"
						+ "|$sql.exists('select 1 where false')|$sql.exists('select 1 where 1 = ?', [1])"
						+ "|$for('r', sql.read('select g from generate_series(1, 3) g'), {$toString(getParam('r'))})"
						+ "|$for('r', sql.read('select g from generate_series(1, 10) g', 3, 2, 'cnt'), {$toString(getParam('r'))})/$toString(getParam('cnt'))"
						+ "|$for('r', sql.read('select g from generate_series(1, 4) g', null, null, 'c'), {x})/$toString(getParam('c'))"
						+ "|$sql.read('select g from generate_series(1, 3) g', 'row', {$toString(getParam('row'))})"
						+ "|$toString(sql.readLine('second', 'select 7'))"));
		// Groovy closures get each row's columns as separate arguments. One column prints 1, 2, 3;
		// two columns are added, 1 + 2 = 3; the form with a name reads through connector second.
		assertEquals("123|3|2", groovy("sql.read('select g from generate_series(1, 3) g', { g -> print g })\nprint '|'\n"
				+ "sql.read('select 1, 2', { a, b -> print a + b })\nprint '|'\nsql.read('second', 'select 2', { a -> print a })"));
		// an average keeps its fraction, an unbounded page gives its count, BigInteger is a fetch type
		assertEquals("2.5|1234/4|12345678901234567890123", groovy("print sql.readLine('select avg(x) from (values (2), (3)) t(x)')[0].stripTrailingZeros()\n"
				+ "print '|' + sql.read('select g from generate_series(1, 4) g', 1L, 2147483647L, 'c').collect { it[0] }.join() + '/' + palio.getParam('c')\n"
				+ "print '|' + (BigInteger) sql.readLine('select 12345678901234567890123::numeric', [] as Object[], ['BigInteger'] as Object[])[0]"));
	}

	@Test
	public void readErrors() throws Exception
	{
		assertError(run("$sql.read('select nothing from nowhere')"), "nowhere");
		assertError(run("$sql.read('none', 'select 1')"), Messages.getLabel("Error.NoConnector") + "none");
		assertError(run("$sql.read('select 1', [], ['Float'])"), "Unsupported SQL type: Float");
	}

	@Test
	public void writes() throws Exception
	{
		// at_noon returns a timestamp, and fetch type Date lets toString format it with HH:mm, so
		// only the time of day is compared.
		assertEquals("12:30", groovy("print palio.toString(sql.executeFunction('at_noon(?)', [1L] as Object[], 'Date'), 'HH:mm')"));
		// The page prints 6 from add1(5), then the class of the sequence value. writeClob and
		// writeBlob select the LOB column first and the key second.
		assertEquals("6|java.lang.Long", run("$sql.write(\"insert into t (id, txt, bin) values (1, 'a', '')\")"
				+ "$sql.write(\"insert into t (id, txt, bin) values (?, ?, '')\", [2, 'b'])"
				+ "$sql.writeBatch(['insert into t (id) values (3)', \"update t set txt = 'c' where id = 3\"])"
				+ "$sql.writeClob('select txt, id from t where id = 1', 'long text')$sql.writeClob('select txt, id from t where id = ?', [2], 'two')"
				+ "$sql.writeBlob('select bin, id from t where id = 1', toBytes('bin'))$sql.writeBlob('select bin, id from t where id = ?', [2], toBytes('b2'))"
				+ "$sql.execute('call put_row(?)', [4], null)$sql.executeProcedure('transaction; call put_row(?)', [5], null)"
				+ "$toString(sql.executeFunction('add1(?)', [5], 'Long'))"
				+ "|$javaClass(sql.getSequence('p_sessions_s'))"));
		// Row 1's 'a' and row 2's 'b' were replaced by the CLOB writes, row 3 got 'c' from the
		// batch update, and put_row wrote 'p' for rows 4 and 5.
		assertEquals("1:long text,2:two,3:c,4:p,5:p", rows("id <= 5"));
		assertEquals("bin,b2", String.valueOf(((SQLConnector) instance.getPalioConnector()).readLine(
				"select string_agg(convert_from(bin, 'UTF8'), ',' order by id) from t where id in (1, 2)")[0]));
		// A LOB write whose select finds no row raises NoLobSelected.
		assertError(run("$sql.writeClob('select id from t where id = 999', 'x')"), Messages.getLabel("Connector.NoLobSelected"));
	}

	@Test
	public void transactions() throws Exception
	{
		// Row 20 commits.
		run("$sql.transaction({$sql.write(\"insert into t (id, txt) values (20, 'x')\")})");
		// Row 21 is rolled back because the failing statement is in the same transaction.
		assertError(run("$sql.transaction({$sql.write('insert into t (id) values (21)')$sql.write('bad sql')})"), "bad");
		run("$sql.transaction('second', {$sql.write('second', 'insert into t (id) values (22)')})");
		// The transaction spans both connectors, so the failure on second undoes row 23 on palio
		// as well as row 24.
		run("$sql.transaction(['palio', 'second'], {$sql.write('insert into t (id) values (23)')$sql.write('second', 'insert into t (id) values (24)')"
				+ "$sql.write('second', 'bad sql')})");
		// The inner transaction joins the outer one: row 26 is lost with row 25 when the outer
		// body fails.
		run("$sql.transaction({$sql.write('insert into t (id) values (25)')$sql.transaction({$sql.write('insert into t (id) values (26)')})"
				+ "$sql.write('bad sql')})");
		// $return ends the body with r inside the transaction and skips "after", yet row 27 is
		// kept. The page id is kept so another page can call it.
		long id = TestServer.page(1, "$sql.transaction({$sql.write('insert into t (id) values (27)')$return('r')})after");
		assertEquals("r", run("$#" + id));
		// Only 20, 22 and 27 survive from the range written above.
		assertEquals("20:x,22:,27:", rows("id between 20 and 29"));
		// a handler that never started is not rolled back
		assertError(run("$sql.transaction(['palio', 'none'], {x})"), Messages.getLabel("Error.NoConnector") + "none");
	}

	/**
	 * The if runs only while row 31 is missing. On the first run it writes 31 through second,
	 * which this transaction does not cover, and then kills the palio backend, so write 32 fails.
	 * The rerun inserts 30 and 32 again and skips the if.
	 */
	@Test
	public void aTransactionWhoseConnectionDiedRunsOnceMore() throws Exception
	{
		// the first run's backend is killed from another connection before its last write
		String page = run("$sql.transaction({$sql.write('insert into t (id) values (30)')"
				+ "$if(sql.exists('second', 'select 1 where not exists (select 1 from t where id = 31)'), {"
				+ "$sql.write('second', 'insert into t (id) values (31)')$setParam('@pid', sql.readLine('select pg_backend_pid()'))"
				+ "$sql.readLine('second', 'select pg_terminate_backend(?)', [getLocalParam('@pid', 0)]);})"
				+ "$sql.write('insert into t (id) values (32)')})$toString(sql.readLine('select 1'))");
		// Only the trailing readLine is printed, so no error reached the page.
		assertEquals("1", page);
		assertEquals("30:,31:,32:", rows("id between 30 and 32"));
		// so does one over several connectors: the second run commits and no error is shown
		page = run("$sql.transaction(['palio', 'second'], {$sql.write('insert into t (id) values (33)')"
				+ "$if(isNull(getParam('killed')), {$setParam('killed', 'y')"
				+ "$sql.readLine('second', 'select pg_terminate_backend(?)', sql.readLine('select pg_backend_pid()'));})"
				+ "$sql.write('second', 'insert into t (id) values (34)')$sql.write('insert into t (id) values (35)')})$toString(sql.readLine('select 1'))");
		assertEquals("1", page);
		// Each of 33, 34 and 35 appears once, so the first run's writes on both connectors were
		// undone before the rerun.
		assertEquals("33:,34:,35:", rows("id between 33 and 35"));
	}

	@Test
	public void aStringOutParameter() throws Exception
	{
		// f_name gives 'n' || k, so 7 yields n7.
		assertEquals("n7", run("$sql.executeFunction('f_name(?)', [7], 'String')"));
	}

	@Test
	public void rowHelpers() throws Exception
	{
		// toInQuery doubles the quote in b'c; column 0 of two rows gives (1,2); an empty list
		// gives (). With key column 0, distinctLink skips [1,b] (key 1 present), adds [2,c] and
		// then skips [2,d], giving ac; with no key, the whole-row duplicate [1,a] is skipped and
		// only [3,z] is added, giving size 2. Sorting by columns 0 then 1 gives 1a 1z 2b, and by
		// column 1 gives a b z. toMap keys on two columns print as 1a, 1z, 2b.
		assertEquals("('a','b''c')(1,2)()|ac|2|1a1z2b|abz|[1, 2]|[1a, 1z, 2b]|[a, b, z]", groovy(
				"print sql.toInQuery(['a', \"b'c\"] as Object[]) + sql.toInQuery([[1] as Object[], [2] as Object[]], 0L) + sql.toInQuery([], 0L)\n"
				+ "def linked = [[1, 'a'] as Object[]]\nsql.distinctLink(linked, [[1, 'b'] as Object[], [2, 'c'] as Object[], [2, 'd'] as Object[]], [0L] as Object[])\n"
				+ "print '|' + linked.collect { it[1] }.join()\n"
				+ "def l2 = [[1, 'a'] as Object[]]\nsql.distinctLink(l2, [[1, 'a'] as Object[], [3, 'z'] as Object[]])\nprint '|' + l2.size()\n"
				+ "def rows = [[2, 'b'] as Object[], [1, 'z'] as Object[], [1, 'a'] as Object[]]\n"
				+ "sql.sort(rows, [0L, 1L] as Object[])\nprint '|' + rows.collect { '' + it[0] + it[1] }.join()\n"
				+ "sql.sort(rows, 1L)\nprint '|' + rows.collect { it[1] }.join()\n"
				+ "print '|' + new TreeSet(sql.toMap(rows, 0L).keySet()) + '|' + new TreeSet(sql.toMap(rows, [0L, 1L] as Object[]).keySet())"
				+ " + '|' + sql.toSortedMap(rows, 1L).keySet()"));
		// dates in keys sort by their time: 9:00 before 10:00
		assertEquals("ab", groovy("def rows = [[new GregorianCalendar(2024, 0, 1, 10, 0).time, 'b'] as Object[], "
				+ "[new GregorianCalendar(2024, 0, 1, 9, 0).time, 'a'] as Object[]]\n"
				+ "print sql.toSortedMap(rows, [0L] as Object[]).values().collect { it[1] }.join()"));
	}
}
