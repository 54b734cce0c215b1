package palio.connectors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.PalioServer;

/**
 * This class enables to provide a pool connections to specified resource.
 * PooledConnector controls path for getting/putting connections, as well as
 * resource freeing. Opened connections with resource are not taken out the
 * resource from PooledConnector, beside they are strictly reserved for the one
 * Thread.<BR/>
 */
public abstract class PooledConnector extends Connector {
	/**
	 * Idle connections. They are taken from the tail and returned to the tail, so the most
	 * recently used connection is reused first. Its monitor is also what threads wait on for a
	 * free slot, and most updates of allConnections happen under it.
	 */
	final LinkedList<PooledConnection> freeList;

	/**
	 * Connections lent to a thread for a single use, keyed by thread so BusyChecker can reclaim
	 * those held by threads that have died.
	 */
	private final Map<Thread, PooledConnection> busyMap;

	/**
	 * Connections a thread keeps across several operations of one transaction, keyed by thread.
	 */
	final Map<Thread, PooledConnection> dedicatedMap;

	/**
	 * A value of 0 or less in the properties means no limit; it is replaced by Integer.MAX_VALUE.
	 */
	int maxConnections;

	int minConnections;

	/**
	 * In milliseconds. A value of 0 turns off idle trimming in FreeChecker.
	 */
	long maxInactivity;

	long maxLifeTime;

	int maxUseCount;

	/**
	 * Connections counted by the pool. Each connection counts itself when it is opened and when it
	 * is closed; a slot is reserved by incrementing this under the freeList lock before the
	 * connection is opened, and given back once it is.
	 */
	int allConnections = 0;

	/**
	 * A missing property gives def. A non-numeric value throws NumberFormatException out of the
	 * constructor.
	 */
	private int getIntParam(String param, int def) {
		String val = properties.getProperty(param);
		if (val != null) {
			return Integer.parseInt(val);
		}
		return def;
	}

	/**
	 * Create Connector
	 * 
	 * @param name
	 *            name of Connector
	 * @param info
	 *            properties parameters
	 */

	public PooledConnector(String name, Properties info) {
		super(name, info);

		freeList = new LinkedList<PooledConnection>();

		maxConnections = getIntParam("maxConnections", 0);
		if (maxConnections <= 0) {
			busyMap = new HashMap(37);
			dedicatedMap = new HashMap(37);
			maxConnections = Integer.MAX_VALUE;
		} else {
			// Sized so the maps hold maxConnections entries without rehashing at load factor 0.75,
			// e.g. 30 gives 41.
			int hashSize = (int) (maxConnections / 0.75) + 1;
			busyMap = new HashMap(hashSize);
			dedicatedMap = new HashMap(hashSize);
		}
		minConnections = getIntParam("minConnections", 0);
		// The property is in minutes. The cast to long comes before the multiply so large values
		// do not overflow int, e.g. 5 gives 300000.
		maxInactivity = ((long) getIntParam("maxInactivity", 0)) * 60000L;
		maxLifeTime = ((long) getIntParam("maxLifeTime", 0)) * 60000L;
		maxUseCount = getIntParam("maxUseCount", 0);
	}

	@Override
	public void init() {
		super.init();
		// The checkers are invoked by method name every 60000 ms, so these strings must match the
		// public method names below.
		PalioServer.registerMethod(this, "DedicateChecker", instance, 60000L);
		PalioServer.registerMethod(this, "BusyChecker", instance, 60000L);
		PalioServer.registerMethod(this, "FreeChecker", instance, 60000L);
	}

	/**
	 * Creating and initiate Connection. This method is invoke from
	 * getConnection method whenever Connection can not be taken from free
	 * Connections queue. It must either create new Connection or fill old
	 * connection by new values
	 * 
	 * @param conn
	 *            former connection with the same resource, or null
	 * @return new connection
	 * @throws Exception
	 *             if connection can not be opened
	 */

	protected abstract PooledConnection newConnection(PooledConnection conn)
			throws Exception;

	/**
	 * Method to configure just reseting connection after use.
	 * 
	 * @throws Exception
	 *             if connection can not be refreshed
	 */
	abstract void refreshConnection(PooledConnection conn) throws Exception;

	/**
	 * Walks the cluster starting after this connector and returns the first connection any member
	 * can give. It stops on coming back to this connector and then throws exc.
	 */
	private PooledConnection getClusterConnection(Throwable exc)
			throws PalioException {
		PooledConnector con = (PooledConnector) cluster.nextConnector(this);
		while (con != this) {
			try {
				return con.getConnection();
			} catch (Throwable ex2) {
				con = (PooledConnector) cluster.nextConnector(con);
			}
		}
		throw PalioException.putException(nameForLog, exc);
	}

	/**
	 * Make reconnect. This method can be used in few contexts, in case that old
	 * connection exists and only resources shall be closed. If old connection
	 * does not exist, it has to open brand new connection
	 * 
	 * @param conn
	 *            old connection
	 * @param t
	 *            exception which caused reconnect invocation
	 * @return new connection
	 */
	protected final PooledConnection reconnect(PooledConnection conn, Throwable t)
			throws PalioException {
		// With an old connection, a failed refresh closes the pool's free connections and the old
		// connection before any new one is opened.
		if (conn != null) {
			try {
				conn.refresh();
			} catch (Throwable ex) {
				// if old connection isn't refreshed close all Connections
				close();
				conn.close();
				// A dedicated connection has lost its transaction, so no replacement is handed
				// back and the caller always gets an exception.
				if (conn.isDedicated()) {
					// only close in dedicated mode and try refresh cluster
					// connection
					if (cluster != null) {
						putConnection(getClusterConnection(ex));
					}
					throw new PalioException(PalioException.DEDICATED_RECONNECT, nameForLog, ex);
				} else {
					// try to open connection directly
					try {
						return newConnection(conn);
					} catch (Throwable ex2) {
						// if are remaining alternative connectors
						if (cluster != null) {
							return getClusterConnection(t);
						}
						throw PalioException.putException(nameForLog, t);
					}
				}
			}
			// Reached only when the refresh succeeded; the caller still gets the original error t.
			throw PalioException.putException(nameForLog, t);
		} else {
			return connect();
		}
	}

	protected final PooledConnection connect() throws PalioException {
		try {
			return newConnection(null);
		} catch (Throwable ex) {
			// if ConnectorURL doesn't contain cluster Connector
			if (cluster != null) {
				return getClusterConnection(ex);
			}
			throw PalioException.putException(nameForLog, ex);
		}
	}

	/**
	 * Main method to get connection, when need to make some operation with
	 * resource. Connection must be returned back by putConnection() method, if
	 * Connection is not needed anymore.<BR/>
	 * Transaction and commiting are controlled by dedicated mode. If transction
	 * has to be commited, Connection must be set dedicated at first. After
	 * outcome transaction is commited with unsetDedicated() method, if no
	 * exceptions occurs. Otherwise, roolback() has to be called.
	 */

	protected final PooledConnection getConnection() throws PalioException {
		PooledConnection connection = null;
		// A thread holding a dedicated connection always gets that one, so all its operations run
		// in the same transaction.
		synchronized (dedicatedMap) {
			connection = dedicatedMap.get(Thread.currentThread());
		}
		if (connection == null) {
			connection = getConnection(busyMap, dedicatedMap);
		}
		connection.makeUse();
		return connection;
	}

	/**
	 * NOTE: Warning connection.reset() mustn't be called before connection is
	 * in busyMap or dedicatedMap
	 */
	private PooledConnection getConnection(Map map1, Map map2)
			throws PalioException {
		PooledConnection connection = null;
		synchronized (freeList) {
			for (;;) {
				if (freeList.size() > 0) {
					connection = freeList.removeLast();

					break;
				} else if (allConnections < maxConnections) {
					allConnections++;
					break;
				}
				try {
					// Woken by notify when a connection or a reserved slot is given back, or by
					// notifyAll from close.
					// An interrupt is swallowed and the loop checks again.
					freeList.wait();
				} catch (InterruptedException e) {
					// wait for free connection
				}
			}
		}
		if (connection == null) {
			try {
				connection = connect();
				synchronized (freeList) {
					allConnections--;
					freeList.notify();
				}
			} catch (Exception e) {
				synchronized (freeList) {
					allConnections--;
					freeList.notify();
				}
				throw new PalioException(nameForLog, e);
			}
		}
		synchronized (map1) {
			map1.put(Thread.currentThread(), connection);
		}
		return connection;
	}

	/**
	 * Put connection back to ConnectionPool It checks Connection if it is
	 * suitable for connection stack. If real connection is still open and is
	 * not gonna be decease, add it to stack
	 * 
	 * @param conn
	 *            connection to add
	 */
	protected final void putConnection(PooledConnection conn) {
		// The thread's busy entry is removed first, even for a null or dedicated connection, so
		// BusyChecker will not reclaim it later.
		synchronized (busyMap) {
			busyMap.remove(Thread.currentThread());
		}
		if (conn != null) {
			// A dedicated connection stays in dedicatedMap; only unsetDedicated or
			// clearThreadResources releases it.
			if (conn.isDedicated()) {
			} else if (conn.getConnector() != this) {
				// A connection obtained from another cluster member goes back to that member's
				// pool.
				conn.getConnector().putConnection(conn);
			} else if (conn.isOpen()) {
				// Closed connections are dropped, and connections due to be closed are closed
				// instead of pooled.
				if (conn.shouldClose(System.currentTimeMillis())) {
					conn.close();
				} else {
					synchronized (freeList) {
						freeList.add(conn);
						freeList.notify();
					}
				}
			}
		}
	}

	/**
	 * Method to make Connection dedicated to Thread, that invokes this method.
	 * Dedicated Connection is allocated for 'that' single Thread. It can
	 * dispose to process more than 1 SQL, DBFile or XML block, not only 1 as it
	 * is for usual Connection. This is due to necessity for this Connection to
	 * make processes inside of a transaction (the same transaction is held for
	 * all processes).
	 * 
	 * @throws PalioException
	 *             if there is accident with connection. It depends on subclass
	 *             of Connector
	 */

	protected final void setDedicated(String log1, String log2)
			throws PalioException {
		PooledConnection connection = null;
		synchronized (dedicatedMap) {
			connection = dedicatedMap.get(Thread.currentThread());
		}
		if (connection == null) {
			// The connection is registered in dedicatedMap, not busyMap.
			connection = getConnection(dedicatedMap, busyMap);
			if (traceWrite) {
				log(log1);
			}
		} else if (traceWrite) {
			log(log2);
		}
		// Dedication is counted, so nested setDedicated calls need as many unsetDedicated calls.
		connection.increaseDedicated();
	}

	/**
	 * Unsets connection for current Thread from dedicated mode.
	 * 
	 * @param log1
	 *            - log message when the connection stops being dedicated
	 * @param log2
	 *            - log message when the connection stays dedicated
	 */
	protected final void unsetDedicated(String log1, String log2) {
		PooledConnection connection = null;
		synchronized (dedicatedMap) {
			connection = dedicatedMap.get(Thread.currentThread());
		}
		// Only an open dedicated connection is released here.
		if (connection != null && connection.isOpen()) {
			// The connection returns to the pool only when the count falls to zero.
			if (connection.decreseDedicated() <= 0) {
				synchronized (dedicatedMap) {
					dedicatedMap.remove(Thread.currentThread());
				}
				synchronized (freeList) {
					freeList.add(connection);
					freeList.notify();
				}
				if (traceWrite) {
					log(log1);
				}
			} else if (traceWrite) {
				log(log2);
			}
		}
	}

	/**
	 * Method checks, if current Thread contains dedicated Connection.
	 * 
	 * @return opened dedicated Connection for current Thread. if Connection was
	 *         not set dedicated for current Thread, null is returned
	 */
	protected final PooledConnection getDedicatedConnection() {
		synchronized (dedicatedMap) {
			return dedicatedMap.get(Thread.currentThread());
		}
	}

	/**
	 * Close all free Connections This method is invoked whenever this Connector
	 * is no longer needed. In case of ConnectionPool, all free (unused)
	 * Connections in stack are closed immediately. Pay attention to remainning
	 * Connections in sets busyMap and dedicatedMap. These connections are
	 * either dead or they are not returned back for close. Anyway, when these
	 * Connections try to back themselves to free stack, it is recognized that
	 * connection is closed, and this Connection is closed definitely and gone.
	 */

	public final void close() {
		// Free connections are copied and cleared under the lock and closed afterwards. notifyAll
		// lets waiting threads retry against the lowered count.
		if (freeList.size() > 0) {
			final LinkedList list = new LinkedList();
			synchronized (freeList) {
				list.addAll(freeList);
				allConnections -= freeList.size();
				freeList.clear();
				freeList.notifyAll();
			}
			final Iterator iter = list.iterator();

			Thread t = new Thread("jPALIO - " + instance.getName() + " - "
					+ "Connector " + name + " - PooledConnector closing") {
				public void run() {
					while (iter.hasNext()) {
						((PooledConnection) iter.next()).massClose();
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Refreshes every idle connection. One that fails is closed and removed from the free list.
	 */
	protected final void refresh() throws PalioException {
		PooledConnection con = null;
		synchronized (freeList) {
			Iterator iter = freeList.iterator();
			while (iter.hasNext()) {
				try {
					con = (PooledConnection) iter.next();
					con.refresh();
					Logger.getLogger(instance, logFile)
							.info("Connection refreshed.");
				} catch (Throwable ex) {
					Logger.getLogger(instance, logErrorFile).error(
							"Can't refresh.", ex);
					try {
						con.close();
					} catch (Throwable ex2) {
						// ignore exception
					}
					iter.remove();
				}
			}
		}
	}

	/**
	 * Makes info about current condition of allocated resources. Inherits of
	 * this class have to override this method.
	 */

	public String info() {
		return super.info() + " | dedicated: <b>" + dedicatedMap.size()
				+ "</b>, busy: <b>" + busyMap.size() + "</b>, free: <b>"
				+ freeList.size() + "</b>, all: <b>" + allConnections + "</b>";
	}

	/**
	 * identifies dead threads and returns connections from their to pool
	 */
	private void check(Map map, String name) {
		LinkedList del = new LinkedList();
		synchronized (map) {
			Iterator iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (!((Thread) entry.getKey()).isAlive()) {
					PooledConnection conn = (PooledConnection) entry.getValue();
					iter.remove();
					if (conn.isOpen()) {
						del.add(conn);
					}
				}
			}
		}
		long now = System.currentTimeMillis();
		Iterator iter = del.iterator();
		while (iter.hasNext()) {
			PooledConnection conn = (PooledConnection) iter.next();
			if (conn.shouldClose(now)) {
				conn.close();
				iter.remove();
			} else {
				conn.reset();
				if (traceWrite) {
					log("RESET " + name);
				}
			}
		}
		synchronized (freeList) {
			freeList.addAll(del);
			freeList.notifyAll();
		}
	}

	public void DedicateChecker() {
		check(dedicatedMap, "dedicated connection");
	}

	public void BusyChecker() {
		check(busyMap, "busy connection");
	}

	/**
	 * Because && binds tighter than ||, connections for which shouldClose holds are removed even
	 * when idle trimming is off or the pool is at its minimum.
	 */
	public void FreeChecker() throws PalioException {
		LinkedList liv = new LinkedList();
		long now = System.currentTimeMillis();
		long checkTime = now - maxInactivity;
		synchronized (freeList) {
			Iterator iter = freeList.iterator();
			while (iter.hasNext()) {
				PooledConnection conn = (PooledConnection) iter.next();
				// drop connections inactive too long while above the minimum
				// count, and connections that should be closed anyway
				if (maxInactivity > 0 && allConnections > minConnections
						&& conn.lastUsed() < checkTime
						|| conn.shouldClose(now)) {
					liv.add(conn);
					iter.remove();
					allConnections--;
				}
			}
		}
		Iterator iter = liv.iterator();
		while (iter.hasNext()) {
			PooledConnection conn = (PooledConnection) iter.next();
			conn.massClose();
		}
		// make new minimum
		for (int i = 0, n = minConnections - allConnections; i < n; i++) {
			PooledConnection conn = connect();
			synchronized (freeList) {
				freeList.add(conn);
			}
		}
	}

	/**
	 * Synchronization problem doesn't exist here, because free connections list
	 * has to be synchronized over all other operations they makes with it when
	 * this method is called from after end of current thread. If method is
	 * invoked otherwise, no failure state can occures
	 */
	private void freeConnection(PooledConnection conn, String name) {
		// A connection is reset before it is pooled; a closed or null one is skipped.
		if (conn != null && conn.isOpen()) {
			conn.reset();
			synchronized (freeList) {
				freeList.add(conn);
				freeList.notify();
			}
			if (traceWrite) {
				log("RESET " + name);
			}
		}
	}

	/**
	 * Releases both of the current thread's connections, ignoring any remaining dedication count.
	 */
	public final void clearThreadResources() {
		PooledConnection conn = null;
		// remove the current thread's connections from both maps and return
		// them to the pool
		synchronized (dedicatedMap) {
			conn = dedicatedMap.remove(Thread
					.currentThread());
		}
		freeConnection(conn, "dedicated connection");
		synchronized (busyMap) {
			conn = busyMap.remove(Thread.currentThread());
		}
		freeConnection(conn, "busy connection");
	}
}
