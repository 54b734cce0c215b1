/*
 * Writes two errors through the HTML error style into one buffer, one with a throwable and one
 * with a plain value in its place, then checks that message, stack trace and value all come out
 * HTML-escaped.
 */
package palio;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class ErrorFormatterTest
{
	@Test
	public void htmlStyleEscapesMessageAndStackTrace() throws Exception
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ErrorFormatter.HTML_STYLE.writeError(pw, "a <b> & 'c'", new IllegalStateException("x < y"));
		ErrorFormatter.HTML_STYLE.writeError(pw, null, "\"quoted\"");
		pw.flush();
		String html = sw.toString();
		assertTrue(html, html.contains("a &lt;b&gt; &amp; &#39;c&#39;"));
		assertTrue(html, html.contains("java.lang.IllegalStateException: x &lt; y<br>"));
		// Stack frames keep their tab before "at"; the frame looked for is this test method
		// itself, which the thrown exception was created in.
		assertTrue(html, html.contains("\tat palio.ErrorFormatterTest"));
		assertTrue(html, html.contains(": null</b>"));
		assertTrue(html, html.contains(" (&quot;quoted&quot;)"));
	}
}
