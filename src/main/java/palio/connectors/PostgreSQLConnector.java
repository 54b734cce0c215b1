package palio.connectors;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * Connector PostgreSQLConnector. It is connector, which connects resources over
 * PostgreSQL database. Connection occurs through the PostgreSQL jdbc driver.
 */
class PostgreSQLConnector extends SQLPalioConnector {
	/**
	 * Null when the driver class cannot be loaded; acceptsURL then returns false.
	 */
	private static Driver postgresqlDriver;

	static {
		try {
			postgresqlDriver = (Driver) Class.forName("org.postgresql.Driver")
					.newInstance();
		} catch (Exception e) {
			Logger.info("No PostgreSQL Driver.");
		}
	}

	public static final boolean acceptsURL(String url) throws PalioException {
		try {
			return postgresqlDriver != null && postgresqlDriver.acceptsURL(url);
		} catch (SQLException e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Create Connector
	 * 
	 * @param name
	 *            name of Connector
	 * @param info
	 *            properties parameters
	 */

	public PostgreSQLConnector(String name, Properties info) {
		super(name, info);
		driver = postgresqlDriver;
	}

	public int getType() {
		return 3;
	}

	protected final Object resolveDataValue(ResultSet rset, int index)
			throws SQLException {
		ResultSetMetaData metaData = rset.getMetaData();
		int dataType = metaData.getColumnType(index);
		// For NUMERIC columns the scale decides between Long and BigDecimal; one without a declared
		// precision, such as an average, reports scale 0 whatever it holds and is a BigDecimal.
		int scale = metaData.getScale(index);
		Object result = null;
		long aNumb;
		switch (dataType) {
		// TIMESTAMP, DATE and TIME are all read through getTimestamp and returned as
		// java.util.Date with the same milliseconds; SQL NULL stays null.
		case Types.TIMESTAMP:
			Timestamp tsmp = rset.getTimestamp(index);
			result = tsmp != null ? new Date(tsmp.getTime()) : null;
			break;
		case Types.DATE:
			Timestamp dt = rset.getTimestamp(index);
			result = dt != null ? new Date(dt.getTime()) : null;
			break;
		case Types.TIME:
			Timestamp tm = rset.getTimestamp(index);
			result = tm != null ? new Date(tm.getTime()) : null;
			break;
		case Types.NUMERIC:
			// Rounded half-even to the column scale, e.g. with scale 2, 1.005 gives 1.00 and 1.015
			// gives 1.02.
			if (scale > 0) {
				BigDecimal decNumb = rset.getBigDecimal(index);
				result = decNumb != null ? decNumb
						.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null;
			} else if (metaData.getPrecision(index) == 0) {
				result = rset.getBigDecimal(index);
			} else {
				// getLong returns 0 for SQL NULL, so wasNull is what tells the two apart.
				aNumb = rset.getLong(index);
				if (rset.wasNull()) {
					result = null;
				} else {
					result = new Long(aNumb);
				}
			}
			break;
		case Types.CLOB: {
			Clob clob = rset.getClob(index);
			// JDBC LOB positions start at 1, so this reads the whole content.
			result = (clob != null) ? clob.getSubString(1, (int) clob
					.length()) : null;
			break;
		}
		case Types.BLOB: {
			Blob blob = rset.getBlob(index);
			result = (blob != null) ? blob.getBytes(1, (int) blob.length())
					: null;
			break;
		}
		case Types.BINARY:
			result = rset.getBytes(index);
			break;
		default:
			result = rset.getObject(index);
		}
		return result;
	}

	/**
	 * Maps a parameter's Java class to a SQL type; the driver reads a String OUT parameter only as
	 * VARCHAR and a Long one only as BIGINT; unlisted classes give OTHER.
	 */
	protected final int resolveJavaType(Class cls) {
		if (cls == String.class) {
			return Types.VARCHAR;
		} else if (cls == Timestamp.class) {
			return Types.TIMESTAMP;
		} else if (cls == Long.class) {
			return Types.BIGINT;
		} else if (cls == BigDecimal.class) {
			return Types.NUMERIC;
		} else if (cls == Clob.class) {
			return Types.CLOB;
		} else if (cls == Blob.class) {
			return Types.BLOB;
		} else if (cls == byte[].class) {
			return Types.BINARY;
		}
		return Types.OTHER;
	}

	protected final void setNull(PreparedStatement pstat, int order)
			throws SQLException {
		// The null is bound without a SQL type.
		pstat.setObject(order, null);
	}

	/**
	 * Fails for a connection the server no longer answers, so the pool opens a new one.
	 */
	protected final void refreshConnection(PooledConnection conn)
			throws SQLException {
		if (!((SQLConnection) conn).getConnection().isValid(10))
			throw new SQLException("Connection is no longer valid");
	}

	protected void writeClob(Clob clob, String str) throws SQLException {
		// Writes from position 1, replacing the start of the existing content.
		clob.setString(1, str);
	}

	protected void writeBlob(Blob blob, byte[] bytes) throws SQLException {
		blob.setBytes(1, bytes);
	}

	public Long getSequence(String name) throws PalioException {
		// quotes are doubled so the name stays inside the string literal
		Object[] result = readLine("select nextval('"
				+ name.replace("'", "''") + "')");
		return (Long) result[0];
	}
}
