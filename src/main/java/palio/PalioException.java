package palio;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * This is the main class for all exceptions thrown by jPalio.
 * <p/>
 *
 * Instances of this class can be created by call to the static methods putException
 * or by using constructors.
 */

public class PalioException extends Exception
{
	static final long serialVersionUID = 6652050254724587414L;
	/* ****************************************************************************************
     * constructs new exception with code 1, used for dedicated exception that need reconnect
     */
	public static final int DEDICATED_RECONNECT = 1;

	/**
	 * The code is 0 unless set. DEDICATED_RECONNECT (1) marks a connection that needs
	 * reconnecting.
	 */
	private int code;
	private String core;
	private Object extension;
	private String logger = null;


	/* *****************************************************************************************
	*	Static methods                                                                         *
	********************************************************************************************/
	/**
	 * creates new PalioException from e.
	 *
	 * @param e exception to be used for new PalioException creation
	 * @return new PalioException based on e parameter or just casted e if e
	 *         is PalioException.
	 */
	public static PalioException putException(Throwable e)
	{
		// just cast exception to PalioException if it is one
		if (e instanceof PalioException)
			return (PalioException) e;
		// creates new Palio Exception
		return new PalioException(null, e);
	}

	/**
	 * see putException(Throwable e)
	 *
	 * @param e      - exception to be used for new PalioException creation
	 * @param logger - logger used for logging e
	 * @return new PalioException based on e parameter.
	 */
	public static PalioException putException(Throwable e, String logger)
	{
		// set proper logger to PalioException if it is one
		if (e instanceof PalioException)
		{
			((PalioException) e).setLogger(logger);
			// This overload overwrites the logger of an existing PalioException. The core
			// overloads return an existing one with its core and logger unchanged.
			return (PalioException) e;
		}

		// creates new Palio Exception
		return new PalioException(null, e, logger);
	}

	/**
	 * see putException(Throwable e)
	 *
	 * @param core Palio Core
	 * @param e    exception to be used for new PalioException creation
	 * @return new PalioException based on e parameter or just casted e if e
	 *         is PalioException.
	 */
	public static PalioException putException(String core, Throwable e)
	{
		// just cast exception to PalioException if it is one
		if (e instanceof PalioException)
			return (PalioException) e;

		// creates new Palio Exception
		return new PalioException(core, e);
	}

	/**
	 * see putException(String core, Throwable e)
	 *
	 * @param core   Palio Core
	 * @param e      exception to be used for new PalioException creation
	 * @param logger used for logging e if it is not PalioException, if it is PalioException
	 *               is ignored.
	 * @return new PalioException based on e parameter or just casted e if e
	 *         is PalioException.
	 */
	public static PalioException putException(String core, Throwable e, String logger)
	{
		// just cast exception to PalioException if it is one
		if (e instanceof PalioException)
			return (PalioException) e;

		// creates new Palio Exception
		return new PalioException(core, e, logger);
	}

	/* *****************************************************************************************
	 *	Public Constructors                                                                     *
	 *******************************************************************************************/

	public PalioException()
	{
		super();
	}

	public PalioException(Throwable e)
	{
		this((String)null, e);
	}

	public PalioException(Exception e)
	{
		this((String)null, (Throwable) e);
	}

	public PalioException(String core)
	{
        this.core = core;
	}

	public PalioException(String core, Throwable e)
	{
		super(e);
        this.core = core;
	}

	/**
	 * same as
	 * PalioException(core, e)
	 * followed by
	 * setLogger(logger)
	 *
	 * @param core
	 * @param e
	 * @param logger
	 */
	public PalioException(String core, Throwable e, String logger)
	{
		super(e);
        this.core = core;
		this.logger = logger;
	}

	public PalioException(String core, Object extension)
	{
		super();
        this.core = core;
		this.extension = extension;
	}

    public PalioException(int code)
	{
		super();
		this.code = code;
	}

    public PalioException(int code, String core)
	{
		super();
		this.code = code;
        this.core = core;
	}

    public PalioException(int code, Throwable e)
	{
		super(e);
		this.code = code;
		this.core = null;
		this.extension = null;
	}

    public PalioException(int code, String core, Throwable e)
	{
		super(e);
		this.code = code;
        this.core = core;
	}

	/* ***************************************************************************
	 * 		Gettery, settery def message, inne metody
	 ******************************************************************************/

	public final int getCode()
	{
		return code;
	}

    public final String getCore()
	{
		return core;
	}

    public final Object getExtension()
	{
		return extension;
	}

    public final Throwable getException()
	{
		return getCause();
	}

	/**
	 * toString and getLocalizedMessage both return this text, so the class name never appears in
	 * it.
	 */
	@Override
	public final String getMessage()
	{
		// compute message capacity
		int capacity = 11;
		if (core != null)
			capacity += core.length();
		String stringExtension = null;
		if (extension != null)
		{
			stringExtension = extension.toString();
			capacity += stringExtension.length();
		}
		String stringException = null;
		Throwable exception = getCause();
		if(exception != null)
		{
			stringException = exception.toString();
			capacity += stringException.length();
		}

		// building message
		StringBuilder message = new StringBuilder(capacity);
		if(core != null)
			message.append(core);
		if(extension != null)
			message.append(' ').append(stringExtension);
		if(exception != null)
		{
			message.append(" | ");
			// For SQL causes the vendor error code is placed before the cause text.
			if(exception instanceof SQLException)
				message.append(((SQLException) exception).getErrorCode()).append(" : ");
			message.append(stringException);
		}

		// An overrun is only logged; the full message is still returned.
		if(message.length() > capacity)
			Logger.fatal("PalioException log count: " + message.length() + ", reserved: " + capacity);

		return message.toString();
	}

    /**
     * Returns this for chaining. The one-argument form also clears the extension.
     */
    public final PalioException setMessage(String core, Object extension)
	{
		this.core = core;
		this.extension = extension;
		return this;
	}

    public final PalioException setMessage(String core)
	{
		this.core = core;
		this.extension = null;
		return this;
	}

	@Override
	public final String getLocalizedMessage()
	{
		return getMessage();
	}

	@Override
	public final StackTraceElement[] getStackTrace()
	{
		// When there is a cause, its frames are reported, so traces point to the original throw
		// site rather than the wrapping site.
		return getCause() != null? getCause().getStackTrace() : super.getStackTrace();
	}

	@Override
	public void printStackTrace(PrintStream s)
	{
		// Locking the stream keeps concurrent traces from interleaving. With a cause, this prints
		// the message line followed by the cause's full trace.
		synchronized (s)
		{
			if (getCause() != null)
			{
				s.println(getMessage());
				getCause().printStackTrace(s);
			}
			else
				super.printStackTrace(s);
		}
	}

	@Override
	public void printStackTrace(PrintWriter s)
	{
		synchronized (s)
		{
			if (getCause() != null)
			{
				s.println(getMessage());
				getCause().printStackTrace(s);
			}
			else
				super.printStackTrace(s);
		}
	}

	@Override
	public void setStackTrace(StackTraceElement[] stack)
	{
		super.setStackTrace(stack);
	}

	@Override
	public final String toString()
	{
		return getMessage();
	}

	/**
	 * returns sekto-name
	 *
	 * @return
	 */
	public final String getLogger()
	{
		return this.logger;
	}

	/**
	 * ustawia sekto-name
	 */
	public final void setLogger(String logger)
	{
		this.logger = logger;
	}
}
