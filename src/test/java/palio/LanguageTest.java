package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static palio.TestServer.run;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page language, through objects of pages that the servlet runs.
 */
public class LanguageTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestServer.start();
	}

	private static void assertError(String tag, String message) throws Exception
	{
		String page = run(tag);
		assertTrue(page, page.contains(Messages.getLabel("Error.ObjectException")) && page.contains(message));
	}

	@Test
	public void textWithCommands() throws Exception
	{
		assertEquals("$ x 1,a yes 5 a $b", run("$$ $toString(\"x\") $toString([1, 'a']) $if(true, {yes}, {no}) $toString(toLong('5')) a $b"));
		assertEquals("13 3.50 2.50 9 -1", run("$toString(2 + 3 * 4 - 1) $toString(1.50 + 2) $toString(10.00 / 4) $toString((1 + 2) * 3) $toString(-1)"));
		assertEquals("ab", run("a$toString('x');b"));
		assertEquals("a b|a  b", run("$execute('a  \n  b', true)|$execute('a  b')"));
		assertEquals("{x} 'q' \"d\"\n", run("$if(true, {{x} 'q'}) $toString(\"\\\"d\\\"\\n\")"));
	}

	@Test
	public void objectCallsTakeArguments() throws Exception
	{
		long id = TestServer.page(1, "[$getObjectParam(0)|$getObjectParamsCount()|$toString(getObjectParamTable(1))]$return('r')");
		assertEquals("[a|2|b,c]r [x|2|]r [a|2|b]", run("$#" + id + "('a', ['b', 'c']) $#o" + id + "('x', null) $#" + id + "('a', ['b']);"));
	}

	@Test
	public void compileErrorsNameTheirPosition() throws Exception
	{
		assertError("ab\n$toString(\"abc)", "Unclosed string at line 2, column 11");
		assertError("$nope(1)", "No method palio.nope(Long) at line 1, column 1");
		assertError("$xyz.a()", "Unknown module xyz");
		assertError("$if(true, {a)", "Unclosed block");
		assertError("$toString([1, 2)", "expected at line 1, column 16");
		assertError("$toString(1 + )", "Unexpected &#39;)&#39;");
	}

	@Test
	public void overloadIsChosenByStaticTypes() throws Exception
	{
		// an Object argument fits only where nothing fits exactly, and then it must be one method
		assertEquals("7", run("$setParam('x', '7')$toString(getParam('x'))"));
		assertError("$toLong(getParam('x'))", "Ambiguous call of toLong(Object)");
		assertError("$isNull(null)", "Ambiguous call of isNull(null)");
		// a local keeps the static type of the value it was set with
		assertEquals("8", run("$setParam('@n', toLong('8'))$toString(toLong(getParam('@n')))"));
		// a wrong value at run time is a wrong argument type
		String page = run("$setParam('s', 'text')$toDate(getParam('s'), 3)");
		assertTrue(page, page.contains(Messages.getLabel("Error.WrongArgumentType")));
	}
}
