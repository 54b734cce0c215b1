/*
 * Gives the program static log4j logging: each level method picks a named logger through getLogger
 * and passes the message to it, with debug and info going to the "jpalio" logger and warn, error
 * and fatal each going to their own logger. getLogger resolves the instance, taking the argument
 * first and the thread's current instance second. It then uses a logger the instance supplies, or
 * builds one named after the instance, or one prefixed "global." when there is no instance, and on
 * first use attaches a daily rolling file appender. The shared static settings (pattern, roll
 * mask, level, directory, servlet context) are read only when an appender is created, so they must
 * be set before a name is first used; existing appenders keep the old values. A separate
 * java.util.logging file handler serves the designer and torn.omea loggers.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContext;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

import palio.config.PalioConfig;
import palio.resources.PResources;

import torn.omea.utils.OmeaLogger;

public class Logger
{
	/********************
	 * COMMON SETTINGS  *
	 ********************/

	/** Local servet context variable to allow logging a l servlet specification. */
	private static ServletContext context;

	/** Pattern for each row in the log file. */
	private static String defaultPattern = "%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n";

	/** Directory to store logs. */
	private static File logsDirectory;

	/** Daily logs file appender mask. */
	private static String logFileAppender = "\'.\'yyyy-MM-dd";

	/** Default logger level. */
	private static Level defaultLevel = Level.DEBUG;

	/** Name for the 'main' jPalio logger. */
	public static final String JPALIO_LOGGER_NAME = "jpalio";
	/**
	 * setupLogger leaves additivity on for these. Under log4j's dotted hierarchy, a warning sent
	 * to "global.jpalio.warn" therefore also reaches the appenders of "global.jpalio" once that
	 * logger exists.
	 */
	public static final String JPALIO_WARN_LOGGER_NAME = "jpalio.warn";
	public static final String JPALIO_ERROR_LOGGER_NAME = "jpalio.error";
	public static final String JPALIO_FATAL_LOGGER_NAME = "jpalio.fatal";

	public Logger(Properties p)
	{
		this.loggersConfig = p;
	}

	public static void setLogFileAppender(String pattern)
	{
		// The quoted dot is kept, as in the default, so a pattern of "yyyy-MM-dd-HH" names rolled
		// files jpalio.log.<date-hour>. Only appenders created after this call use it.
		logFileAppender = "\'.\'" + pattern;
	}

	/**
	 * A null instance falls back to the thread's current instance and then to the global "jpalio"
	 * logger; thr may be null.
	 */
	public static void debug(Instance i, String message, Throwable thr)
	{
		org.apache.log4j.Logger l = getPalioLogger(i);
		l.debug(message, thr);
	}

	public static void debug(Instance i, String message)
	{
		debug(i, message, null);
	}

	public static void debug(String message)
	{
		debug((Instance) null, message, null);
	}

	public static void debug(String message, Throwable thr)
	{
		debug((Instance) null, message, thr);
	}

	public static void info(Instance i, String message)
	{
		org.apache.log4j.Logger l = getPalioLogger(i);
		l.info(message);
	}

	public static void info(String message)
	{
		info(null, message);
	}

	public static void warn(Instance i, String message, Throwable thr)
	{
		org.apache.log4j.Logger l = getPalioWarnLogger(i);
		l.warn(message, thr);
	}

	public static void warn(Instance i, String message)
	{
		warn(i, message, null);
	}

	public static void warn(String message)
	{
		warn((Instance) null, message, null);
	}

	public static void warn(String message, Throwable thr)
	{
		warn((Instance) null, message, thr);
	}

	public static void error(Instance i, String message, Throwable thr)
	{
		org.apache.log4j.Logger l = getPalioErrorLogger(i);
		l.error(message, thr);
	}

	public static void error(Instance i, String message)
	{
		error(i, message, null);
	}

	public static void error(String message)
	{
		error((Instance) null, message, null);
	}

	public static void error(String message, Throwable thr)
	{
		error((Instance) null, message, thr);
	}

	public static void fatal(Instance i, String message, Throwable thr)
	{
		org.apache.log4j.Logger l = getPalioFatalLogger(i);
		l.fatal(message, thr);
	}

	public static void fatal(Instance i, String message)
	{
		fatal(i, message, null);
	}

	public static void fatal(String message)
	{
		fatal((Instance) null, message, null);
	}

	public static void fatal(String message, Throwable thr)
	{
		fatal((Instance) null, message, thr);
	}

	/**
	 * Logs info message into 'jpalio' logger.
	 * @param message
	 */
	public static void log(String message)
	{
		info(message);
	}

	public static void logError(String message)
	{
		error(message);
	}

	/**
	 * Unlike the one-argument log, which writes at info level, this one writes at error level.
	 */
	public static void log(String message, Throwable thr)
	{
		error(message, thr);
	}
	/********************
	 * CUSTOM LOGGERS   *
	 ********************/

	/**
	 * Configuration options for custom loggers.
	 */
	private final Properties loggersConfig;


	public static org.apache.log4j.Logger getLogger(String loggerName)
	{
		return getLogger(null, loggerName);
	}

	/**
	 * Returns the logger the instance supplies, else the log4j logger "<instance
	 * name>.<loggerName>" writing to <logs directory>/<instance name>/<loggerName>.log, else
	 * "global.<loggerName>" writing to <logs directory>/<loggerName>.log.
	 */
	public static org.apache.log4j.Logger getLogger(Instance i, String loggerName)
	{
		try
		{
			org.apache.log4j.Logger logger;

			if (i == null)
			{
				// Falls back to the instance bound to the current thread, if there is one.
				Current current = Instance.getCurrent();
				i = current == null ? null : current.getInstance();
			}
			if (i == null)
			{
				// no instance: log to the global logger
				logger = org.apache.log4j.Logger.getLogger("global."+loggerName);
				// log4j keeps loggers by name for the life of the JVM, so a logger with no
				// appenders marks first use, and the file appender is attached only once: the
				// test and the attaching are done under the logger's lock.
				synchronized (logger)
				{
					if(!logger.getAllAppenders().hasMoreElements())
					{
						getLogsDirectory().mkdirs();
						setupLogger(logger, getLogsDirectory().getPath(), loggerName, null, null, null);
					}
				}
				return logger;
			}
			// A logger the instance supplies for this name is returned as it is, with no appender
			// setup here.
			logger = i.getLogger(loggerName);
			if (logger != null)
			{
				return logger;
			}

			// log to the instance logger in the instance's own directory
			logger = org.apache.log4j.Logger.getLogger(i.getName()+"."+loggerName);
			synchronized (logger)
			{
				if(!logger.getAllAppenders().hasMoreElements())
				{
					String path = getLogsDirectory().getPath() + File.separator + i.getName();
					new File(path).mkdirs();
					// The "sqlConnector" log rolls every hour instead of using the configured
					// mask.
					if (loggerName.equals("sqlConnector"))
						setupLogger(logger, path, loggerName, null, "\'.\'yyyy-MM-dd-HH", null);
					else
						setupLogger(logger, path, loggerName, null, null, null);
				}
			}
			return logger;
		}
		catch (IOException ex)
		{
			String message = PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(message);
			ex.printStackTrace();

			context.log(message, ex);
			// The root logger is returned so the caller still gets a usable logger. No appender
			// was attached, so the next call for this name tries the setup again.
			return org.apache.log4j.Logger.getRootLogger();
		}
	}


	/**
	 * Only the first call for "<appendUserFolder>.<loggerName>" sets its level, roll mask, pattern
	 * and additivity; later calls with other arguments return that logger unchanged. The file is
	 * <customPath, or the logs directory>/<loggerName>.log, so appendUserFolder affects the logger
	 * name but not the path.
	 */
	public static org.apache.log4j.Logger createLogger(String appendUserFolder, String loggerName, String customPath, String level, String rollName, String pattern, boolean additivity)
	{
		try
		{
			org.apache.log4j.Logger l = org.apache.log4j.Logger.getLogger(appendUserFolder + "." + loggerName);
			synchronized (l)
			{
				if (!l.getAllAppenders().hasMoreElements())
				{
					String path = customPath != null? customPath : getLogsDirectory().getPath();
					new File(path).mkdirs();
					setupLogger(l, path, loggerName, level, rollName, pattern, additivity);
				}
			}
			// This line is written on every call, so each lookup leaves a debug line wherever the
			// logger's level allows it.
			l.debug("Logger " + appendUserFolder + "." + loggerName + " " + "[OK]");
			return l;
		}
		catch (IOException ex)
		{
			String message = PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(message);
			ex.printStackTrace();

			context.log(message, ex);

			return org.apache.log4j.Logger.getRootLogger();
		}
	}

	private static void setupLogger(org.apache.log4j.Logger l, String path, String loggerName, String level, String rollName, String pattern) throws IOException
	{
		setupLogger(l, path, loggerName, level, rollName, pattern, true);
	}

	private static void setupLogger(org.apache.log4j.Logger l, String path, String loggerName, String level, String rollName, String pattern, boolean additivity) throws IOException
	{
		l.setAdditivity(additivity);

		// Level.toLevel gives DEBUG for a name it does not recognise, for example "verbose".
		l.setLevel(level != null? Level.toLevel(level) : defaultLevel);

		if(rollName == null)
			rollName = logFileAppender;
		if(pattern == null)
			pattern = defaultPattern;
		// The appender's constructor opens the file and can throw the IOException that the callers
		// catch. The file is <path>/<loggerName>.log.
		DailyRollingFileAppender dra = new DailyRollingFileAppender(new PatternLayout(pattern), path + File.separator + loggerName + ".log", rollName);
		// The appender is named from the full logger name, for example "daily-global.jpalio".
		dra.setName("daily-"+l.getName());

		l.addAppender(dra);
	}

	/* HELPFUL COMMONLY USED CUSTOM LOGGERS
	 */

	public static org.apache.log4j.Logger getPalioLogger()
	{
		return getLogger(null, JPALIO_LOGGER_NAME);
	}

	public static org.apache.log4j.Logger getPalioLogger(Instance i)
	{
		return getLogger(i, JPALIO_LOGGER_NAME);
	}

	private static org.apache.log4j.Logger getPalioWarnLogger(Instance i)
	{
		return getLogger(i, JPALIO_WARN_LOGGER_NAME);
	}

	private static org.apache.log4j.Logger getPalioErrorLogger(Instance i)
	{
		return getLogger(i, JPALIO_ERROR_LOGGER_NAME);
	}

	private static org.apache.log4j.Logger getPalioFatalLogger(Instance i)
	{
		return getLogger(i, JPALIO_FATAL_LOGGER_NAME);
	}

	/********************************
	 *
	 * COMMON CONFIGURATION METHODS
	 *
	 ********************************/

	/**
	 * Returns pattern for each row in the log file.
	 */
	public static String getDefaultPattern()
	{
		return defaultPattern;
	}

	/**
	 * Sets pattern for each row in the log file.
	 */
	public static void setDefaultPattern(String defaultPattern)
	{
		Logger.defaultPattern = defaultPattern;
	}

	/**
	 * Returns location for logs.
	 */
	public static File getLogsDirectory()
	{
		// The directory is resolved lazily from the configured base directory, so PalioConfig only
		// has to be ready at first use; calling setLogsDirectory before then overrides it.
		if (logsDirectory == null)
			logsDirectory = new File(PalioConfig.getBaseDir(), "logs");

		return logsDirectory;
	}

	/**
	 * Sets location for logs.
	 */
	public static void setLogsDirectory(File logsDirectory)
	{
		Logger.logsDirectory = logsDirectory;
	}

	public static void setDefaultLevel(String level)
	{
		// An unrecognised name gives DEBUG, by Level.toLevel's default.
		defaultLevel = Level.toLevel(level);
	}

	public static void setContext(ServletContext context)
	{
		// The IOException handlers in this class use this context to report to the servlet log.
		Logger.context = context;
	}

	/*		M E M O R Y
	*/
	public static void memoryLog()
	{
		StringBuffer sb = new StringBuffer(256);
		getRuntimeInfo(sb);
		info(sb.toString());
	}

	public static void memoryLogGC()
	{
		StringBuffer sb = new StringBuffer(256);
		// The result reads like "memory info MB (free/total/max): 12/64/256, threads count: 20 ->
		// GC -> memory info ...", giving figures from before and after the requested collection.
		// PalioServer.startAllInstances schedules this every ten minutes.
		getRuntimeInfo(sb);
		System.gc();
		sb.append(" -> GC -> ");
		getRuntimeInfo(sb);
		info(sb.toString());
	}

	/**
	 * Each value is in whole megabytes, truncated by integer division, so 1,572,864 free bytes
	 * shows as 1. Any Runtime call that throws appends '?' instead of a number.
	 */
	public static void getRuntimeInfo(StringBuffer sb)
	{
		sb.append("memory info MB (free/total/max): ");
		try { sb.append(Runtime.getRuntime().freeMemory() / (1024 * 1024)); } catch (Throwable t) { sb.append('?'); }
		sb.append("/");
		try { sb.append(Runtime.getRuntime().totalMemory() / (1024 * 1024)); } catch (Throwable t) { sb.append('?'); }
		sb.append("/");
		try { sb.append(Runtime.getRuntime().maxMemory() / (1024 * 1024)); } catch (Throwable t) { sb.append('?'); }
		sb.append(", ");
		// Thread.activeCount counts only the calling thread's group, so this is an estimate.
		sb.append("threads count: ").append(Thread.activeCount());
	}

	public static java.util.logging.Logger getDesignerLogger()
	{
		return java.util.logging.Logger.getLogger("palio");
	}


	public static void startExternalLoggers()
	{
		try
		{
			// %g is the FileHandler generation number. With no rotation count given it is 0, so
			// the file is designer0.log, and it is overwritten rather than appended to.
			String logFileName = getLogsDirectory() + "/" + "designer" + "%g.log";
			// One handler is shared by both loggers below, so their records go into the same file.
			FileHandler fh = new FileHandler(logFileName);
			fh.setFormatter(new SimpleFormatter());

			java.util.logging.Logger tornLogger = OmeaLogger.getLogger("torn.omea");
			// Records stop reaching parent handlers and are written only to the designer file, at
			// every level.
			tornLogger.setUseParentHandlers(false);
			tornLogger.setLevel(java.util.logging.Level.ALL);
			tornLogger.addHandler(fh);

			java.util.logging.Logger palioLogger = getDesignerLogger();
			palioLogger.setUseParentHandlers(false);
			palioLogger.setLevel(java.util.logging.Level.ALL);
			palioLogger.addHandler(fh);
		}
		catch (IOException ex)
		{
			String message = PResources.get("Palio.Error.CannotCreateLogFile");
			System.out.println(message);
			ex.printStackTrace();
			context.log(message, ex);
		}
	}
}
