/*
 * Renders error reports as HTML onto a PrintWriter. HTML_STYLE writes a bold, timestamped line and
 * then either the escaped message in parentheses or, for a Throwable, its stack trace one escaped
 * line at a time.
 */
package palio;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public abstract class ErrorFormatter {


    public static final ErrorFormatter HTML_STYLE = new ErrorFormatter() {
        public void writeError(PrintWriter pw, String logText, Object msg)
                throws IOException {
            pw.println("<br><b>");
            pw.print("ERROR - ");
            // Formats while holding a lock on the shared formatter object, so concurrent error
            // writes use it one at a time.
            synchronized (Utils.timeStampFormat2) {
                pw.print(Utils.timeStampFormat2.format(new Date()));
            }
            pw.print(" : ");
            pw.print(escapeHtml(String.valueOf(logText)));
            pw.print("</b><br>");
            pw.println();

            if (msg != null) {
                if (msg instanceof Throwable)
                    printStackTrace(pw, (Throwable) msg);
                else {
                    pw.print(" (");
                    pw.print(escapeHtml(String.valueOf(msg)));
                    pw.print(")");
                }
            }

            pw.println("<br>");
        }
    };


    /**
     * Method writeError
     *
     * @param pw PrintWriter
     * @param logText String
     * @param msg Object
     */
    abstract public void writeError(PrintWriter pw, String logText, Object msg)
            throws IOException;

    /**
     * Emits each newline-separated line of the trace escaped and followed by <br>. The last
     * segment is printed even when empty, so a trace 'a\nb\n' gives 'a<br>b<br><br>'.
     */
    public static void printStackTrace(PrintWriter pw, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter exPW = new PrintWriter(sw);
        ex.printStackTrace(exPW);
        exPW.close();
        String text = sw.getBuffer().toString();
        int i = 0;
        int j;

        while ((j = text.indexOf('\n', i)) != -1) {
            pw.print(escapeHtml(text.substring(i, j)));
            pw.print("<br>");
            i = j + 1;
        }

        pw.print(escapeHtml(text.substring(i)));
        pw.print("<br>");
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; every other
     * character is copied unchanged.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


}
