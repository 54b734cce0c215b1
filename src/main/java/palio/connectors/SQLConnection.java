/*
 * Wraps a JDBC connection and its two statements for the pool and tracks transaction state for
 * dedicated use. The notCommited flag is set by makeUse and cleared when dedicated mode starts or
 * after commit or rollback, so unsetDedicated rolls back only work done since then.
 */
package palio.connectors;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import palio.PalioException;

/**
 * Connection for jdbc connectors
 */
class SQLConnection extends PooledConnection {
	private Connection conn;

	private Statement stat;

	private Statement extStat;

	private boolean notCommited;

	SQLConnection(SQLConnector connector, Connection conn, Statement stat,
			Statement extStat) {
		super(connector);
		init(conn, stat, extStat);
	}

	void init(Connection conn, Statement stat, Statement extStat) {
		super.init();
		this.conn = conn;
		this.stat = stat;
		this.extStat = extStat;
		notCommited = true;
	}

	protected void resetExtend() {
		try {
			// Auto-commit off means a transaction was left open; it is rolled back and auto-commit
			// restored, and failure closes the connection.
			if (!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {
			close();
		}
	}

	Connection getConnection() {
		return conn;
	}

	Statement getStatement() {
		return stat;
	}

	Statement getStatement(boolean extend) {
		return extend ? extStat : stat;
	}

	protected void commit() throws SQLException {
		conn.commit();
		notCommited = false;
	}

	protected void rollback() throws SQLException {
		conn.rollback();
		notCommited = false;
	}

	protected void makeUse() {
		super.makeUse();
		notCommited = true;
	}

	protected void setDedicated() throws PalioException {
		try {
			conn.setAutoCommit(false);
			notCommited = false; // transaction starts here
		} catch (SQLException e) {
			throw PalioException.putException(e);
		}
	}

	protected void unsetDedicated() {
		try {
			if (notCommited) {
				rollback();
			}
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			close();
		}
	}

	/**
	 * Each close is caught on its own so one failure does not skip the rest; rollback runs only
	 * for a dedicated connection.
	 */
	private void close(Connection con, Statement stat, Statement extStat,
			boolean dedicate) {
		if (dedicate) {
			try {
				con.rollback();
			} catch (Throwable e) {
			}
		}
		try {
			extStat.close();
		} catch (Throwable e) {
		}
		try {
			stat.close();
		} catch (Throwable e) {
		}
		try {
			con.close();
		} catch (Throwable e) {
		}
	}

	protected void closeNormal() {
		close(conn, stat, extStat, isDedicated());
	}

	protected void closeParaller() {
		Thread t = new Thread(closingString) {
			// Fields are copied when the thread is built, so a later init of this object cannot
			// change what gets closed.
			private final Connection con = conn;

			private final Statement stat = SQLConnection.this.stat;

			private final Statement extStat = SQLConnection.this.extStat;

			private final boolean dedicate = isDedicated();

			@Override
			public void run() {
				close(con, stat, extStat, dedicate);
			}
		};
		// Daemon, so a slow close never keeps the JVM running.
		t.setDaemon(true);
		t.start();
	}
}
