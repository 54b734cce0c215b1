/*
 * Holds one portal's runtime state and answers lookups from the tables of its "palio" connector.
 * The constructor binds the connectors, builds the modules, starts the listeners and scheduled
 * tasks, and only when all of that succeeds adds the instance to the static name map that
 * getInstance reads. close reverses these steps. Pages, objects and element codes are read from
 * SQL on a miss and kept when the matching cache flag is set; clear and CodeCache.clearCache drop
 * them. Sessions are cached by id and checked on each request by getSession.
 */
package palio;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import palio.cluster.Cluster;
import palio.compiler.groovy.GroovyEngine;
import palio.connectors.Connector;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.listeners.PalioListener;
import palio.modules.core.Module;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PSession;

import torn.omea.framework.net.OmeaServiceClient;

/**
 * One portal served by the server, built from its XML configuration. It holds the connectors,
 * loggers, modules, listeners and settings of the portal, and caches its pages, objects and
 * sessions. The request that runs on a thread is kept as that thread's Current.
 */
public class Instance
{
	/**
	 * Guarded by its own monitor. An instance enters it only at the end of a constructor that
	 * succeeded.
	 */
	private static final HashMap<String, Instance> instances = new HashMap<String, Instance>();
	/**
	 * A ThreadLocal value stays on its thread until it is replaced, so request and periodic code
	 * resets it to null when the work ends.
	 */
	private static final ThreadLocal<Current> current = new ThreadLocal<Current>();

	/** Cache kinds, as the designer services number them. */
	public static final int PAGES = 1, OBJECTS = 2, MEDIA = 3, MIME_TYPES = 4, ROLES = 5, PRIVS = 7, TYPES = 14;

	private final String name;
	private final HashMap<String, Connector> connectors;
	private final HashMap<String, org.apache.log4j.Logger> loggers;
	private final HashMap<String, Module> modules;
	private final HashMap<String, PalioListener> listeners = new HashMap<String, PalioListener>();
	private final Locale locale;
	private final TimeZone timeZone;
	private final String datePattern;
	private final boolean sourceCache;
	private final boolean roleCache;
	private final int runSecure;
	private final String runHost;
	private final int mediaSecure;
	private final String mediaHost;
	private final boolean redirectHTML;
	private final long sessionTimeout;
	private final boolean sessionCookies;
	private final boolean staticIP;
	private final HashMap<String, String> sessionHeaderMap;
	private final Long defaultPageID;
	private final String sid;
	private final String currencyThousand;
	private final String currencyDecimal;
	private final int currencyScale;
	private final GroovyEngine groovyEngine;

	/**
	 * Maps each cache kind to an id-to-element map. A kind's map is created on first use, and all
	 * of it is guarded by the outer map's monitor.
	 */
	private final HashMap<Integer, HashMap<Object, Object>> caches = new HashMap<Integer, HashMap<Object, Object>>();
	private final HashMap<Long, PSession> sessions = new HashMap<Long, PSession>();
	private final HashMap<String, String> admins = new HashMap<String, String>();
	private final LinkedList<Task> tasks = new LinkedList<Task>();
	private final CodeCache codeCache = new CodeCache();
	/**
	 * Read on demand and kept only when roleCache is set; clearPrivsToRolesHierarchy resets it to
	 * null. Guarded by this object's monitor.
	 */
	private HashMap<Long, Set<Long>> privsToRoles;
	private OmeaServiceClient versionerSource;
	private Cluster cluster;

	public Instance(String name, HashMap<String, Connector> connectors, HashMap<String, Properties> modules,
			HashMap<String, Properties> listeners, HashMap<String, org.apache.log4j.Logger> loggers, String language,
			String timeZone, boolean mediaCache, boolean sourceCache, boolean roleCache, boolean userCache,
			int runSSLPort, String runAbsolutePrefix, int regSSLPort, String regAbsolutePrefix, boolean redirect,
			long sessionTimeout, boolean sessionCookies, boolean staticIP, HashMap<String, String> sessionHeaderMap,
			boolean shared, Long defaultMenuPrototype, int maxLastingPageAge, boolean maxLastingPageStats, String sid,
			String algorithm, String zonePresentation, String thousands, String decimals, int scale,
			boolean restrictExceptions) throws Exception
	{
		this.name = name;
		this.connectors = connectors;
		this.loggers = loggers;
		if (language != null && language.length() > 0)
		{
			// Splits on underscores: "pl_PL" gives language pl and country PL, "pl" gives a locale
			// with a language only, and any parts after the second are ignored.
			String[] parts = language.split("_");
			this.locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		}
		else
			this.locale = Locale.getDefault();
		this.timeZone = timeZone != null && timeZone.length() > 0 ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
		this.datePattern = zonePresentation != null && zonePresentation.length() > 0 ? zonePresentation : Utils.palioDateFormat;
		this.sourceCache = sourceCache;
		this.roleCache = roleCache;
		this.runSecure = runSSLPort;
		this.runHost = runAbsolutePrefix;
		this.mediaSecure = regSSLPort;
		this.mediaHost = regAbsolutePrefix;
		this.redirectHTML = redirect;
		this.sessionTimeout = sessionTimeout;
		this.sessionCookies = sessionCookies;
		this.staticIP = staticIP;
		this.sessionHeaderMap = sessionHeaderMap;
		this.defaultPageID = defaultMenuPrototype;
		// A null SID becomes empty. Currency formatting falls back to a space for thousands and a
		// comma for decimals.
		this.sid = sid != null ? sid : "";
		this.currencyThousand = thousands != null ? thousands : " ";
		this.currencyDecimal = decimals != null ? decimals : ",";
		this.currencyScale = scale;
		// Every connector is bound to this instance before the engine, the modules and the tasks
		// are built.
		for (Connector c : connectors.values())
			c.setInstance(this);
		this.groovyEngine = new GroovyEngine(this);
		// A failure here propagates before any listener or task has been started.
		this.modules = ModuleManager.createModules(this, modules);
		try
		{
			startListeners(listeners);
			startScheduler();
		}
		catch (Exception e)
		{
			// a failed start leaves nothing running, and the instance is not registered
			close();
			throw e;
		}
		synchronized (instances)
		{
			// Registered last, so getInstance never returns an instance whose start failed. An
			// instance with the same name replaces the earlier one in the map.
			instances.put(name, this);
		}
	}

	/* ******** the instances and the current request ******** */

	public static Current getCurrent()
	{
		return current.get();
	}

	public static void setCurrent(Current c)
	{
		current.set(c);
	}

	public static Collection<String> getInstanceNames()
	{
		synchronized (instances)
		{
			// Returns a copy, so callers can iterate it without holding the lock.
			return new ArrayList<String>(instances.keySet());
		}
	}

	public static Instance getInstance(String name)
	{
		synchronized (instances)
		{
			return instances.get(name);
		}
	}

	/**
	 * Stops the listeners, the scheduler and the connectors, and forgets the instance.
	 */
	public void close()
	{
		synchronized (instances)
		{
			// Removes the name only while the map still holds this object, so closing an instance
			// that was already replaced leaves its successor registered.
			if (instances.get(name) == this)
				instances.remove(name);
		}
		// Each listener is closed separately and its failure logged, so one failing listener does
		// not stop the rest of the shutdown.
		for (Map.Entry<String, PalioListener> e : listeners.entrySet())
		{
			try
			{
				e.getValue().close();
			}
			catch (Throwable t)
			{
				Logger.error(this, "Cannot close listener " + e.getKey(), t);
			}
		}
		synchronized (tasks)
		{
			// Tasks stay in the list; only their periodic registration is dropped.
			for (Task t : tasks)
				PalioServer.unregisterMethod(t);
		}
		if (cluster != null)
			cluster.close();
		// Connectors close last, after the tasks that read through them have been unregistered.
		for (Connector c : connectors.values())
		{
			PalioServer.unregisterMethod(c);
			c.close();
		}
	}

	/* ******** settings ******** */

	public String getName()
	{
		return name;
	}

	public String getSID()
	{
		return sid;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	public DateFormat getDateFormat()
	{
		// A new format is built on each call because SimpleDateFormat is not thread-safe and
		// requests share this instance.
		return new SimpleDateFormat(datePattern, locale);
	}

	public String getStringDateFormat()
	{
		return datePattern;
	}

	public int getCurrencyScale()
	{
		return currencyScale;
	}

	public String getCurrencyThousand()
	{
		return currencyThousand;
	}

	public String getCurrencyDecimal()
	{
		return currencyDecimal;
	}

	public int runSecure()
	{
		return runSecure;
	}

	public String runHost()
	{
		return runHost;
	}

	public int mediaSecure()
	{
		return mediaSecure;
	}

	public String mediaHost()
	{
		return mediaHost;
	}

	public boolean isRedirectHTML()
	{
		return redirectHTML;
	}

	public Long getDefaultPageID()
	{
		return defaultPageID;
	}

	public boolean isSessionCookies()
	{
		return sessionCookies;
	}

	public Map<String, String> getSessionHeaderMap()
	{
		return sessionHeaderMap;
	}

	public org.apache.log4j.Logger getLogger(String loggerName)
	{
		return loggers.get(loggerName);
	}

	public GroovyEngine getGroovyEngine()
	{
		return groovyEngine;
	}

	public Map<String, Module> getModules()
	{
		return modules;
	}

	public Module getModule(String moduleName)
	{
		return modules.get(moduleName);
	}

	/* ******** connectors ******** */

	public Connector getConnector(String connectorName) throws PalioException
	{
		// An unknown name is an error here, whereas getLogger and getModule return null for one.
		Connector c = connectors.get(connectorName);
		if (c == null)
			throw new PalioException(Messages.getLabel("Error.NoConnector") + connectorName);
		return c;
	}

	public Collection<Connector> getConnectors()
	{
		return connectors.values();
	}

	/** The connector named "palio", which holds the portal's tables. */
	public SQLPalioConnector getPalioConnector()
	{
		// Null when no "palio" connector is configured; a connector of another type under that
		// name makes the cast throw ClassCastException.
		return (SQLPalioConnector) connectors.get("palio");
	}

	/** The connector named "data", else the palio one. */
	public SQLConnector getDataConnector()
	{
		Connector c = connectors.get("data");
		// Example: with connectors "palio" and "data" the data one is returned, and with only
		// "palio" the palio one.
		return c != null ? (SQLConnector) c : getPalioConnector();
	}

	/** Gives back the connections the current thread still holds. */
	public void clearThreadResources()
	{
		// Called after each request and each periodic call, so the connections taken on this
		// thread are given back.
		for (Connector c : connectors.values())
			c.clearThreadResources();
	}

	/* ******** pages and objects ******** */

	private Object cached(int kind, Object id)
	{
		synchronized (caches)
		{
			HashMap<Object, Object> m = caches.get(kind);
			return m != null ? m.get(id) : null;
		}
	}

	private void cache(int kind, Object id, Object value)
	{
		synchronized (caches)
		{
			HashMap<Object, Object> m = caches.get(kind);
			if (m == null)
				caches.put(kind, m = new HashMap<Object, Object>());
			m.put(id, value);
		}
	}

	public PObject getObject(Long id) throws PalioException
	{
		// A null id fails with the same no-object error as an id with no row.
		if (id == null)
			throw new PalioException(Messages.getLabel("Error.NoObject") + id);
		PObject o = (PObject) cached(OBJECTS, id);
		if (o == null)
		{
			Object[] row = getPalioConnector().readLine(
					"select id, code, type_id, tag, compression from p_objects where id = ?", new Object[] {id});
			if (row == null)
				throw new PalioException(Messages.getLabel("Error.NoObject") + id);
			// A null type_id falls back to PObject.LANGUAGE_PALIO, and the compression column is
			// turned into a boolean by Utils.getBoolean.
			o = new PObject(this, (Long) row[0], (String) row[1], row[2] != null ? ((Number) row[2]).longValue() : PObject.LANGUAGE_PALIO,
					(String) row[3], Utils.getBoolean((String) row[4]));
			// Without sourceCache every call reads the row again and builds a new object.
			if (sourceCache)
				cache(OBJECTS, id, o);
		}
		return o;
	}

	public PPage getPage(Long id) throws PalioException
	{
		PPage p = (PPage) cached(PAGES, id);
		if (p == null)
		{
			// The left join keeps pages without a mime type; their mime value then comes back
			// null.
			Object[] row = getPalioConnector().readLine(
					"select p.id, p.code, p.p_object_id_header, p.p_object_id_body, m.value, p.is_protected, "
							+ "p.no_checksum, p.is_binary from p_pages p left join p_mime_types m on m.id = p.p_mime_type_id "
							+ "where p.id = ?", new Object[] {id});
			if (row == null)
				throw new PalioException(Messages.getLabel("Error.NoPage") + id);
			p = new PPage((Long) row[0], (String) row[1], (Long) row[2], (Long) row[3], (String) row[4],
					Utils.getBoolean((String) row[5]), Utils.getBoolean((String) row[6]), Utils.getBoolean((String) row[7]));
			if (sourceCache)
				cache(PAGES, id, p);
		}
		return p;
	}

	public CodeCache getElementByCodeCache()
	{
		return codeCache;
	}

	/**
	 * Drops the cached elements of one kind with the given ids. A changed mime type drops all
	 * pages, which carry its value; changed roles or privs drop the privs-to-roles map.
	 */
	public void clear(int kind, Set ids)
	{
		// The privs-to-roles map lives under this object's monitor, so it is dropped before the
		// caches lock is taken.
		if (kind == ROLES || kind == PRIVS)
			clearPrivsToRolesHierarchy();
		synchronized (caches)
		{
			HashMap<Object, Object> m = caches.get(kind);
			if (m != null)
				m.keySet().removeAll(ids);
			if (kind == MIME_TYPES)
				caches.remove(PAGES);
		}
	}

	public void preloadCode() throws PalioException
	{
		// One query per kind fills the code maps, so later lookups of these codes skip SQL.
		codeCache.preload(PAGES);
		codeCache.preload(OBJECTS);
		codeCache.preload(TYPES);
	}

	public void preloadMedia() throws PalioException
	{
		codeCache.preload(MEDIA);
	}

	/**
	 * Element ids by code, per kind: pages, objects, media and types.
	 */
	public class CodeCache
	{
		private final HashMap<Integer, HashMap<String, Long>> codes = new HashMap<Integer, HashMap<String, Long>>();

		private String table(int kind) throws PalioException
		{
			// Only these four kinds map to a table; any other kind, ROLES and PRIVS included,
			// throws.
			switch (kind)
			{
				case PAGES: return "p_pages";
				case OBJECTS: return "p_objects";
				case MEDIA: return "p_media";
				case TYPES: return "p_tree_types";
			}
			throw new PalioException("Unknown element kind " + kind);
		}

		private synchronized void put(int kind, String code, Long id)
		{
			HashMap<String, Long> m = codes.get(kind);
			if (m == null)
				codes.put(kind, m = new HashMap<String, Long>());
			m.put(code, id);
		}

		void preload(int kind) throws PalioException
		{
			// Rows with a null code are skipped. When two rows share a code, the one read last
			// wins.
			for (Object row : getPalioConnector().read("select id, code from " + table(kind) + " where code is not null"))
				put(kind, (String) ((Object[]) row)[1], (Long) ((Object[]) row)[0]);
		}

		public Long getElementByCode(int kind, String code) throws PalioException
		{
			// The lock is released before the SQL read, so two threads that miss together both
			// query and both store the same id.
			synchronized (this)
			{
				HashMap<String, Long> m = codes.get(kind);
				if (m != null && m.containsKey(code))
					return m.get(code);
			}
			Object[] row = getPalioConnector().readLine("select id from " + table(kind) + " where code = ?", new Object[] {code});
			// A code with no row throws without storing anything, so each lookup of an unknown
			// code queries again.
			if (row == null)
				throw new PalioException(Messages.getLabel("Error.NoCode") + code);
			put(kind, code, (Long) row[0]);
			return (Long) row[0];
		}

		public Long getObject(String code) throws PalioException
		{
			return getElementByCode(OBJECTS, code);
		}

		public Long getPage(String code) throws PalioException
		{
			return getElementByCode(PAGES, code);
		}

		/** Forgets the codes of the elements with the given ids. */
		public synchronized void clearCache(int kind, Set ids)
		{
			HashMap<String, Long> m = codes.get(kind);
			if (m != null)
				m.values().removeAll(ids);
		}
	}

	/* ******** sessions and protected pages ******** */

	public void putSession(PSession session)
	{
		synchronized (sessions)
		{
			sessions.put(session.getID(), session);
		}
	}

	public void removeSession(PSession session) throws PalioException
	{
		synchronized (sessions)
		{
			sessions.remove(session.getID());
		}
		// The row is deleted from the table even when the session was not in the map.
		getPalioConnector().write("delete from p_sessions where id = ?", new Object[] {session.getID()});
	}

	private PSession readSession(Object[] row)
	{
		return new PSession(this, (Long) row[0], (String) row[1], (Long) row[2], (String) row[3], (Date) row[4]);
	}

	/**
	 * The session with that id when the key matches, it has not expired and, with static IPs,
	 * the address matches; else null.
	 */
	public PSession getSession(Long id, String key, String clientIP) throws PalioException
	{
		if (id == null || key == null)
			return null;
		PSession s;
		synchronized (sessions)
		{
			s = sessions.get(id);
		}
		// On a miss the row is read and cached before the key is checked, so a wrong key still
		// leaves the session cached.
		if (s == null)
		{
			Object[] row = getPalioConnector().readLine(
					"select id, session_key, user_id, client_ip, last_access from p_sessions where id = ?", new Object[] {id});
			if (row == null)
				return null;
			putSession(s = readSession(row));
		}
		if (!key.equals(s.getKey()))
			return null;
		// An expired session is removed from both the map and the table before null is returned.
		if (s.isExpired(sessionTimeout))
		{
			removeSession(s);
			return null;
		}
		// The address is compared only when staticIP is set and the caller passed an address.
		if (staticIP && clientIP != null && !clientIP.equals(s.getClientIP()))
			return null;
		return s;
	}

	public void preloadSessions() throws PalioException
	{
		// Reads every stored session: expired ones are deleted and the rest are cached, so later
		// getSession calls find them without SQL.
		for (Object row : getPalioConnector().read("select id, session_key, user_id, client_ip, last_access from p_sessions"))
		{
			PSession s = readSession((Object[]) row);
			if (s.isExpired(sessionTimeout))
				removeSession(s);
			else
				putSession(s);
		}
	}

	private synchronized HashMap<Long, Set<Long>> getPrivsToRoles() throws PalioException
	{
		HashMap<Long, Set<Long>> map = privsToRoles;
		if (map == null)
		{
			// Builds a map from priv id to the set of role ids that reach it. Without roleCache it
			// is rebuilt on every call.
			map = new HashMap<Long, Set<Long>>();
			for (Object o : getPalioConnector().read("select p_priv_id, p_role_id from p_privs_roles"))
			{
				Object[] row = (Object[]) o;
				Set<Long> roles = map.get(row[0]);
				if (roles == null)
					map.put((Long) row[0], roles = new HashSet<Long>());
				roles.add((Long) row[1]);
			}
			if (roleCache)
				privsToRoles = map;
		}
		return map;
	}

	public synchronized void clearPrivsToRolesHierarchy()
	{
		privsToRoles = null;
	}

	/**
	 * A protected page is allowed only to a session whose user holds a role that reaches one of
	 * the page's privs.
	 */
	public boolean isPageAllowed(PPage page, PSession session) throws PalioException
	{
		// An unprotected page is open to everyone, even without a session, and the privs are never
		// read.
		if (!page.isProtected())
			return true;
		if (session == null || session.getUserID() == null)
			return false;
		HashMap<Long, Set<Long>> privsRoles = getPrivsToRoles();
		// The user's roles are read on every call; only the privs-to-roles map can be cached.
		LinkedList roles = getPalioConnector().read("select role_id from p_users_roles where user_id = ?", new Object[] {session.getUserID()});
		// Example: page priv 7 maps to roles {2, 5}, so a user holding role 5 is allowed. A
		// protected page with no priv rows denies every user.
		for (Object priv : getPalioConnector().read("select p_priv_id from p_pages_privs where p_page_id = ?", new Object[] {page.getID()}))
		{
			Set<Long> reach = privsRoles.get(((Object[]) priv)[0]);
			if (reach != null)
				for (Object role : roles)
					if (reach.contains(((Object[]) role)[0]))
						return true;
		}
		return false;
	}

	/* ******** listeners, scheduler, admins, cluster, versioner ******** */

	/**
	 * Each listener is built like a global one, from its "class" property; the properties also
	 * carry this instance under "instance".
	 */
	private void startListeners(HashMap<String, Properties> config)
	{
		if (config == null)
			return;
		for (Map.Entry<String, Properties> e : config.entrySet())
		{
			try
			{
				Properties p = e.getValue();
				// The instance goes into the configuration's own Properties object, so the
				// caller's map holds it too.
				p.put("instance", this);
				Class cls = Class.forName(p.getProperty("class"));
				if (!PalioListener.class.isAssignableFrom(cls))
					throw new PalioException(Messages.getLabel("Error.WrongListener"));
				// The class needs a public constructor taking the name and the Properties.
				listeners.put(e.getKey(), (PalioListener) cls.getConstructor(String.class, Properties.class).newInstance(e.getKey(), p));
			}
			catch (Throwable t)
			{
				// A failure is logged and the next listener still starts, so one bad listener
				// never stops the instance from starting.
				Logger.error(this, Messages.getLabel("Error.Listener") + e.getKey(), t);
			}
		}
	}

	/**
	 * A task of the scheduler: an active row of P_TASKS, whose object runs every period seconds
	 * once its start date has come.
	 */
	public class Task
	{
		private final Long id;
		private final String taskName;
		private final Long objectID;
		private final long period;
		private final Date startDate;

		Task(Long id, String taskName, Long objectID, long period, Date startDate)
		{
			this.id = id;
			this.taskName = taskName;
			this.objectID = objectID;
			this.period = period;
			this.startDate = startDate;
		}

		public Long getID()
		{
			return id;
		}

		public String getName()
		{
			return taskName;
		}

		public long getPeriod()
		{
			return period;
		}

		public void run() throws PalioException
		{
			// A start date in the future makes the call do nothing, but the task stays registered
			// and is checked again next period. A null date runs it at once.
			if (startDate == null || !startDate.after(new Date()))
				getObject(objectID).execute(null);
		}
	}

	private void startScheduler() throws PalioException
	{
		// Without a palio connector the instance starts with no tasks.
		if (getPalioConnector() == null)
			return;
		for (Object o : getPalioConnector().read("select id, name, object_id, period, start_date from p_tasks where active = 'Y' order by id"))
		{
			Object[] row = (Object[]) o;
			// The period is read as a Number, so any numeric column type is accepted.
			Task t = new Task((Long) row[0], (String) row[1], (Long) row[2], ((Number) row[3]).longValue(), (Date) row[4]);
			synchronized (tasks)
			{
				tasks.add(t);
			}
			// The period is in seconds and is passed in milliseconds: 60 becomes 60000.
			PalioServer.registerMethod(t, "run", this, t.period * 1000L);
		}
	}

	public void registerAdmin(String user, String password)
	{
		synchronized (admins)
		{
			admins.put(user, password);
		}
	}

	public boolean checkAdmin(String user, String password)
	{
		synchronized (admins)
		{
			// A null password never matches, and an unknown user fails too because get returns
			// null for it.
			return password != null && password.equals(admins.get(user));
		}
	}

	public List<Task> getTasks()
	{
		synchronized (tasks)
		{
			// Returns a copy, so callers can iterate it while tasks are added.
			return new ArrayList<Task>(tasks);
		}
	}

	public void setupCluster(int port, String password)
	{
		try
		{
			cluster = new Cluster(this, port, password);
		}
		catch (IOException e)
		{
			// When the port cannot be opened the error is logged and cluster stays null, so
			// addClusterServer then does nothing.
			Logger.error(this, "Cannot open the cluster port " + port, e);
		}
	}

	public void addClusterServer(String host, int port)
	{
		if (cluster != null)
			cluster.addServer(host, port);
	}

	public Cluster getCluster()
	{
		return cluster;
	}

	public void registerVersionSource(OmeaServiceClient source)
	{
		this.versionerSource = source;
	}

	public OmeaServiceClient getVersionerSource()
	{
		return versionerSource;
	}
}
