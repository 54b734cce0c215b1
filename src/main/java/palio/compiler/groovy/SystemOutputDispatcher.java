package palio.compiler.groovy;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import palio.Current;
import palio.Instance;

/**
 * This class redirects all system output dependently on the servet thread in which an script is running
 * to the wright place in the writter in the text buffer.
 * 
 * This should be initialize during the application  running. And should not be called an 
 * initialitaion of this before this.
 * 
 */
public class SystemOutputDispatcher extends FilterOutputStream {    
    /**
     * Per-thread nesting depth. Output is redirected while it is above zero, so startRedirection
     * and stopRedirection must be paired on the same thread.
     */
    private final ThreadLocal<Integer> redirect = new ThreadLocal<Integer>();

    public SystemOutputDispatcher() {
        // Wraps whatever System.out is at construction, then installs itself as System.out.
        super(System.out);
        System.setOut(new PrintStream(this));
    }

    public void startRedirection() {
        Integer cntr = redirect.get();
        redirect.set(cntr!=null?cntr+1:1);
    }
    public void stopRedirection() {
        // Calling this on a thread that never started redirection throws NullPointerException on
        // unboxing.
        redirect.set(redirect.get()-1);
    }
    public void write(byte[] b, int off, int len) throws IOException {
        Integer cntr = redirect.get();
        if (cntr==null || cntr<=0)
            out.write(b,off,len);
        else {
            Current current = Instance.getCurrent();
            // Redirected output with no current request is dropped.
            if (current==null) return;
            // Bytes are decoded with the platform default charset.
            current.getWriter().write(new String(b,off,len));
        }
    }
    public void write(int b) throws IOException {
        Integer cntr = redirect.get();
        if (cntr==null || cntr<=0)
            out.write(b);
        else {
            Current current = Instance.getCurrent();
            if (current==null) return;
            current.getWriter().write((char)b);
        }
    }
}
