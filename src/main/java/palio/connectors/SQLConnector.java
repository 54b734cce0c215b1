/*
 * Runs SQL reads, writes, batches, stored calls and LOB updates over JDBC connections taken from
 * the pooled base class. Subclasses supply the database-specific parts: value conversion, null
 * binding, OUT type codes and LOB writing. Most public operations take a connection with
 * getConnection and run the work. On any Throwable they ask reconnect for a connection and repeat
 * the work once, then close that connection and wrap the error; putConnection returns the
 * connection in finally. Reads page through private executeQuery variants, which turn each row
 * into an Object array with getRowFromRSet, and newConnection sets connectorType and statMaxRows,
 * which decide whether paging can use a scrollable cursor.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

import palio.Messages;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.Palio;

/**
 * <p>Overview: Base class for all SQL Compatible database connectors.
 * Contain all common code for database connections. Uses JDBC2.</p>
 */

public abstract class SQLConnector extends PooledConnector implements SQLConnectable {
  
  /**
   * Shared boxed defaults for the overloads: start 1, a one-row limit for readLine, and
   * Integer.MAX_VALUE as the page size meaning no limit.
   */
  private static final Long longOne=new Long(1);
  private static final Integer integerOne=new Integer(1);
  private static final Integer integerMax=new Integer(Integer.MAX_VALUE);

  /**
   * When set, connections come from this driver's connect with the base-class url and properties;
   * when null, DriverManager.getConnection is used instead.
   */
  protected Driver driver;
  /**
   * Max-rows value reported by the scrollable statement of the most recent connection; the read
   * paths use it to choose the fetch size. It is only assigned when that statement could be
   * created.
   */
  private int statMaxRows;

  /**
   * Pool limits still zero after the base constructor get defaults here, so configured values win:
   * 15*60*1000 = 900000 ms of inactivity, 12*3600*1000 = 43200000 ms of lifetime, and 100000 uses
   * per connection.
   */
  public SQLConnector(String nameForLog, Properties properties) {
    super(nameForLog, properties);
    if (super.maxInactivity == 0) super.maxInactivity = 15*60*1000; //do 15 minut nieaktywności
    if (super.maxLifeTime == 0) super.maxLifeTime = 12*3600*1000; //do 12godz istnienia połączenia
    if (super.maxUseCount == 0) super.maxUseCount = 100000;
  }
  
  /**
   * Hooks each subclass implements: converting a column when no return type is named, giving the
   * JDBC type code for an OUT parameter class, binding a null, and writing text or bytes into a
   * CLOB or BLOB locator.
   */
  protected abstract Object resolveDataValue(ResultSet result, int index) throws SQLException;
  protected abstract int resolveJavaType(Class javaClass) throws SQLException;
  protected abstract void setNull(PreparedStatement statement, int index) throws SQLException;
  protected abstract void writeClob(Clob clob, String data) throws Exception;
  protected abstract void writeBlob(Blob blob, byte[] data) throws Exception;

  private final static int SIMPLE_CONNECTOR_TYPE=1;
  private final static int EXTENDED_CONNECTOR_TYPE=2;
  /**
   * Holds SIMPLE_CONNECTOR_TYPE or EXTENDED_CONNECTOR_TYPE once a connection has been made, and 0
   * before that. Each newConnection call overwrites it, so the mode used by every read is whatever
   * the latest connection allowed.
   */
  private int connectorType;

  /**
   * Auto-commit is switched on for every new or renewed link, so statements outside a dedicated
   * transaction take effect at once. A plain statement is always created first, because it is the
   * fallback for both roles.
   */
  protected PooledConnection newConnection(PooledConnection connection) throws SQLException {
    Connection sqlConnection = driver != null ? driver.connect(url, super.properties) : 
                                                                DriverManager.getConnection(url, super.properties);
    sqlConnection.setAutoCommit(true);
    
    Statement jdbcSimpleStatement = sqlConnection.createStatement(), jdbcExtendedStatement;
    // Any Throwable while creating the scroll-insensitive read-only statement drops the connector
    // into simple mode, where the plain statement serves as the extended one too and paging skips
    // rows with next() instead of absolute().
    try {
	    jdbcExtendedStatement = sqlConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      connectorType = EXTENDED_CONNECTOR_TYPE;
      statMaxRows = jdbcExtendedStatement.getMaxRows();
    } catch(Throwable e) {
      jdbcExtendedStatement = jdbcSimpleStatement;
      connectorType = SIMPLE_CONNECTOR_TYPE;
    }

    // A non-null connection is reinitialised in place and returned, so the pool keeps the same
    // wrapper object; with null a fresh SQLConnection is built around the new JDBC objects.
    if(connection != null) {
      ((SQLConnection) connection).init(sqlConnection, jdbcSimpleStatement, jdbcExtendedStatement);
      return connection; 
    } else return new SQLConnection(this, sqlConnection, jdbcSimpleStatement, jdbcExtendedStatement);
  }

  /**
   * Hands every row to the reader, with no paging, converting columns through returnTypes or
   * resolveDataValue when it is null. The number of rows read is returned, and the result set is
   * closed on every path, including a failing reader.
   */
  private final int executeQuery(
      QueryReader queryReader, ResultSet result, Object[] returnTypes) throws Throwable {
    try {
      int count = 0;
      int typesLength = result.getMetaData().getColumnCount();
      while(result.next()) {
        queryReader.read(getRowFromRSet(result, returnTypes, typesLength));
        count++;
      }
      return count;
    } catch(SQLException e) {
      throw new PalioException(nameForLog, e);
    } finally{ try { result.close(); } catch(Exception ee) {} }
  }

  /**
   * Publishes each row of the page as the Palio parameter named countVariable and then runs the
   * compiled code, so the code sees one row at a time. Example: start 3 and limit 2 over five rows
   * handle rows 3 and 4 in both modes, through absolute in extended mode and through two skipped
   * next() calls in simple mode.
   */
  private final int executeQuery(ResultSet result, Object[] returnTypes, long start, int limit, String countVariable, PalioCode code)
    throws PalioException
  {
    try {
      int counter = 0;
      int minus = 0;
      // A limit above statMaxRows, or a limit of 0 or below, falls back to statMaxRows. If the
      // statement reports 0, any positive limit exceeds it and 0 is passed, which leaves the fetch
      // size to the driver; with statMaxRows 100 and limit 20, the fetch size is 20.
      if (connectorType == EXTENDED_CONNECTOR_TYPE) {
        //jesli nie byl ogranicznik lub pobierz rozmiar strony zdefiniowany w driverze
        //nie ma pewnosci, ze rzeczwiscie zostanie ustawiony w driverze
        //ale zostanie przykazany pozostalym
        result.setFetchSize((limit>statMaxRows || limit<=0) ? statMaxRows : limit);
      }

      int typesLength = result.getMetaData().getColumnCount();
      // In simple mode the loop stops once minus reaches start, having called next() start-1
      // times, or earlier when rows run out; a start of 0 or below skips nothing. In extended mode
      // absolute returns false when there is no row at start, and then nothing is handled before
      // the loop.
      if (start!=1) {
        //skoczy na pozycje
        if (connectorType != EXTENDED_CONNECTOR_TYPE) while (true) {
          minus++;
          if (minus>=start) {
            break;
          }
          if (!result.next()) break;
        } else {
          // absolute takes an int, so start must fit in an int to reach the intended row. The row
          // found here counts toward the limit.
          if (result.absolute((int) start)){
            Palio.setParam(countVariable, getRowFromRSet(result, returnTypes, typesLength));
            PalioCompiler.execute(code.code);
            counter++;
          }
        } 
      }
      // The limit is only tested after next() succeeds, and the row taken by absolute already sits
      // in counter. So after an absolute hit with limit 2 just one more row is handled. A limit of
      // 0 or below reads to the end.
      while (result.next() && (counter++< limit || limit <= 0)) {
        Palio.setParam(countVariable, getRowFromRSet(result, returnTypes, typesLength));
        PalioCompiler.execute(code.code);
      }
      return counter;
    } catch(SQLException e) {
      throw new PalioException(nameForLog, e);
    } finally{ try { result.close(); } catch(Exception ee) {} }
  }

  /**
   * Pages exactly like the Palio-code variant, but passes each row array to the closure's call
   * instead of setting a parameter and running code.
   */
  private final int executeQuery(ResultSet result, Object[] returnTypes, long start, int limit, Closure closure) 
    throws PalioException
  {
    try {
      int counter = 0;
      int minus = 0;
      if (connectorType == EXTENDED_CONNECTOR_TYPE) {
        //jesli nie byl ogranicznik lub pobierz rozmiar strony zdefiniowany w driverze
        //nie ma pewnosci, ze rzeczwiscie zostanie ustawiony w driverze
        //ale zostanie przykazany pozostalym
        result.setFetchSize((limit>statMaxRows || limit<=0) ? statMaxRows : limit);
      }
      
      int typesLength = result.getMetaData().getColumnCount();
      if (start!=1) { 
        //skoczy na pozycje
        if (connectorType != EXTENDED_CONNECTOR_TYPE) while (true) {
          minus++;
          if (minus>=start) break;
          if (!result.next()) break;
        } else {
          // As in the other variants, the int cast limits start to the int range, and the row
          // found is handed over before the loop.
          if (result.absolute((int) start)){
            closure.call(getRowFromRSet(result, returnTypes, typesLength));
            counter++;
          }
        } 
      }
      while (result.next() && (counter++< limit || limit <= 0)) closure.call(getRowFromRSet(result, returnTypes, typesLength));
      return counter;
    } catch(SQLException e) {
      throw new PalioException(nameForLog, e);
    } finally{ try { result.close(); } catch(Exception ee) {} }
  }

  /**
   * Builds an SQLQueryResult holding the column names and column class names from the metadata,
   * the page rows converted by resolveDataValue (no return types), and allCount, which counts
   * every row of the result and not just the page.
   */
  private SQLQueryResult executeQuery(ResultSet result, long start, int limit) throws PalioException{
    try {
      int counter = 0;
      int minus = 0;
      SQLQueryResult qr;
      if(connectorType == EXTENDED_CONNECTOR_TYPE) {
      //jesli nie byl ogranicznik lub pobierz rozmiar strony zdefiniowany w driverze
      //nie ma pewnosci, ze rzeczwiscie zostanie ustawiony w driverze
      //ale zostanie przykazany pozostalym
        result.setFetchSize((limit>statMaxRows || limit<=0) ? statMaxRows : limit);
      }
      qr = new SQLQueryResult();
      qr.data = new ArrayList();
      ResultSetMetaData meta = result.getMetaData();
      int typesLength = meta.getColumnCount();
      qr.columnNames = new String[typesLength];
      // Metadata columns are numbered from 1 while the arrays start at 0, hence i+1 in both loops.
      for (int i=0; i<typesLength; i++) qr.columnNames[i]=meta.getColumnName(i+1);
      qr.columnTypes = new String[typesLength];
      for (int i=0; i<typesLength; i++) qr.columnTypes[i]=meta.getColumnClassName(i+1);
      if (start!=1L) {
        //skoczy na pozycje
        if (connectorType != EXTENDED_CONNECTOR_TYPE) while (true) {
          minus++;
          if (minus>=start) break;
          if (!result.next()) break;
        } 
        else {
          if (result.absolute((int) start)){
            qr.data.add(getRowFromRSet(result, null, typesLength));  
            counter++;
          }
        } 
      }
      while (result.next() && (counter++< limit || limit <= 0)) qr.data.add(getRowFromRSet(result, null, typesLength));
      // In extended mode last() moves to the final row and getRow gives its number, which is the
      // total row count. For an empty result last() returns false and getRow returns 0.
      if(connectorType == EXTENDED_CONNECTOR_TYPE) {
          result.last();
          qr.allCount = result.getRow();
      } else {
        // The skip loop counts one more than the rows it skipped, and the row consumed by the last
        // next() is already in counter, so only the remaining rows are added. Example: start 1,
        // limit 2, 5 rows leaves counter at 3, and rows 4 and 5 bring it to 5.
        if (minus > 0) counter += minus - 1;
        while (result.next()) counter++;
        qr.allCount=counter;
      }
      return qr;
    } catch(SQLException e) {
      throw new PalioException(nameForLog, e);
    } finally{ try { result.close(); } catch(Exception ee) {} }
  }

  /**
   * Collects the page rows into a list. When countVariable is not null, the total row count of the
   * whole result is also stored as a Long Palio parameter of that name, counted the same way as
   * allCount in the SQLQueryResult variant.
   */
  private final LinkedList executeQuery(
      ResultSet result, Object[] returnTypes, long start, int limit, String countVariable) 
        throws PalioException
  {
    try {
      int counter = 0;
      int minus = 0;
      if (connectorType == EXTENDED_CONNECTOR_TYPE) {
        //jesli nie byl ogranicznik lub pobierz rozmiar strony zdefiniowany w driverze
        //nie ma pewnosci, ze rzeczwiscie zostanie ustawiony w driverze
        //ale zostanie przykazany pozostalym
        result.setFetchSize((limit>statMaxRows || limit<=0) ? statMaxRows : limit);
      }
      
      LinkedList list = new LinkedList();
      int typesLength = result.getMetaData().getColumnCount();

      if (start!=1) {
        //skoczy na pozycje
        if (connectorType != EXTENDED_CONNECTOR_TYPE) while (true) {
          minus++;
          if (minus>=start) break;
          if (!result.next()) break;
        } else {
          if (result.absolute((int) start)){
            list.add(getRowFromRSet(result, returnTypes, typesLength));
            counter++;
          }
        } 
      }
      
      while (result.next() && (counter++< limit || limit <= 0)) list.add(getRowFromRSet(result, returnTypes, typesLength));

      // With countVariable null the cursor is not moved further, so the count costs nothing when
      // it is not asked for.
      if (countVariable!=null) {
        if (connectorType == EXTENDED_CONNECTOR_TYPE) {
          result.last();
          Palio.setParam(countVariable, new Long(result.getRow()));
        } else {
          if (minus > 0) counter += minus - 1;
          while (result.next()) counter++;
          Palio.setParam(countVariable, new Long(counter));
        }
      }

      return list;
    } catch(SQLException e) {
      throw new PalioException(nameForLog, e);
    } finally{ try { result.close(); } catch(Exception ee) {} }
  }

  /**
   * Maps a Java class to the type name that getOutTypeFromRSet and callableStatement understand.
   * Both Date classes map to "Date", which those methods read back as a Timestamp. Any other class
   * raises RuntimeException, and a null class fails with NullPointerException at getName.
   */
  public static final String getOutTypeParamForClass(Class _class) {
    if (_class==String.class) return "String";
    if (_class==Timestamp.class) return "Timestamp";
    if (_class==java.sql.Date.class) return "Date";
    if (_class==java.util.Date.class) return "Date";
    if (_class==Long.class) return "Long";
    if (_class==java.math.BigDecimal.class) return "BigDecimal";
    if (_class==java.math.BigInteger.class) return "BigInteger";
    if (_class==Integer.class) return "Integer";
    if (_class==Clob.class) return "CLOB";
    if (_class==Blob.class) return "BLOB";
    if (_class==byte[].class) return "byte[]";
    throw new RuntimeException("Unknown class: "+_class.getName());
  }

  /**
   * Each slot uses its named return type when one is given and resolveDataValue otherwise. A
   * non-null returnTypes must hold at least length entries, because every index up to length-1 is
   * read.
   */
  private final Object[] getRowFromRSet(ResultSet result, Object[] returnTypes, final int length) 
    throws SQLException
  {
    Object[] array = new Object[length];
    int i=0;
    while(i<length) {
      // The array index is evaluated before ++i, so slot i receives JDBC column i+1: slot 0 gets
      // column 1, and the loop ends after column length.
      if(returnTypes==null || returnTypes[i]==null) array[i]=resolveDataValue(result, ++i);
      else array[i]=getOutTypeFromRSet(result, (String) returnTypes[i], ++i);
    }
    return array;
  }
  
  /**
   * Only the names tested here are accepted; any other name raises SQLException, which the
   * executeQuery callers wrap in PalioException. "Date" and "Timestamp" are read the same way,
   * through getTimestamp.
   */
  private final Object getOutTypeFromRSet(ResultSet result, String returnType, int i) throws SQLException {
    if(returnType.equals("String")) return result.getString(i);
    if(returnType.equals("Date")) return result.getTimestamp(i);
    if(returnType.equals("Long")) {
      // getLong returns 0 for SQL NULL, so wasNull is checked to return null rather than a zero
      // Long.
      long temp = result.getLong(i);
      if(result.wasNull()) return null;
      else return new Long(temp);
    } else if (returnType.equals("Integer")) {
      // wasNull again separates NULL from 0.
      int temp = result.getInt(i);
      if(result.wasNull()) return null;
      else return new Integer(temp);
    } else if (returnType.equals("Timestamp")) return result.getTimestamp(i);
    if(returnType.equals("BigDecimal")) return result.getBigDecimal(i);
    // The value is read as a BigDecimal and cut to its integer part, with SQL NULL kept as null.
    if(returnType.equals("BigInteger")) {
      java.math.BigDecimal temp = result.getBigDecimal(i);
      return temp!=null ? temp.toBigInteger() : null;
    }
    if(returnType.equals("CLOB")) {
      // LOB positions start at 1 and the full length is read, so the caller gets a String for CLOB
      // or a byte array for BLOB rather than a locator. The int cast means the LOB length must fit
      // in an int.
      Clob clob = result.getClob(i);    
      return clob!=null ? clob.getSubString(1, (int) clob.length()) : null;
    } else if (returnType.equals("BLOB")) {
      Blob blob = result.getBlob(i);    
      return blob!=null ? blob.getBytes(1, (int) blob.length()) : null;
    } else if (returnType.equals("byte[]")) {
      return result.getBytes(i);
    }
    throw new SQLException("Unsupported SQL type: "+returnType);
  }

  /**
   * For a scrolling read in extended mode the statement is prepared scroll-insensitive and
   * read-only, so absolute and last work on its result; in every other case a forward-only
   * statement is prepared.
   */
  private final PreparedStatement prepareStatement(
    final Connection connection, 
    final String str, 
    final Object[] params,
    boolean isExtendedQuery) throws SQLException
  {
    PreparedStatement statement;
    if (isExtendedQuery) {
      if (connectorType == EXTENDED_CONNECTOR_TYPE) statement = connection.prepareStatement(str,
      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      else statement = connection.prepareStatement(str);
    } else statement = connection.prepareStatement(str);
    // params must not be null, because its length is read; null elements are bound by the
    // subclass's setNull at position i+1.
    for(int i=0; i<params.length; i++) {
      // Byte arrays take the stream path only when longer than 10*1024*1024 = 10485760 bytes; an
      // array of exactly that length still uses setObject.
      if(params[i]!=null) {
        // if data type is Date then replace by java.sql.Timestamp
        if (params[i] instanceof java.util.Date) 
          statement.setObject(i+1, new Timestamp(((java.util.Date) params[i]).getTime()));
        else {
          // byte arrays over 10MB on connector type 4 are passed as a stream
          if (getType() == 4 &&
              params[i] instanceof byte[] &&
              ((byte[]) params[i]).length>10*1024*1024)
            statement.setBinaryStream(i+1, new ByteArrayInputStream((byte[]) params[i]), 
              ((byte[]) params[i]).length);
          else statement.setObject(i+1, params[i]);
        }
      } else setNull(statement, i+1);
    }
    return statement;
  }

  /**
   * These overloads fill in defaults: no params or return types, start 1, no limit and no count
   * variable.
   */
  public final LinkedList read(String sql) throws PalioException {
    return read(sql, (Object[]) null, null, longOne, integerMax, (String) null);
  }
  public final LinkedList read(String sql, Object[] params) throws PalioException {
    return read(sql, params, null, longOne, integerMax, (String) null);
  }
  public final LinkedList read(String sql, Object[] params, Object[] returnTypes) throws PalioException {
    return read(sql, params, returnTypes, longOne, integerMax, (String) null);
  }
  public final LinkedList read(String sql, Long start, Integer limit, String countVariable) throws PalioException {
    return read(sql, null, null, start, limit, countVariable);
  }
  public final LinkedList read(String sql, Object[] params, Long start, Integer limit, String countVariable) 
    throws PalioException 
  {
    return read(sql, params, null, start, limit, countVariable);
  }
  
  /**
   * Palio-code overloads default to no params, no return types, start 1 and no limit.
   */
  public final void read(String variable, String sql, PalioCode code) throws PalioException {
    read(variable, sql, null, null, longOne, integerMax, code);
  }
  public final void read(String variable, String sql, Object[] params, PalioCode code) 
    throws PalioException 
  {
    read(variable, sql, params, null, longOne, integerMax, code);
  }
  public final void read(String variable, String sql, Object[] params, Object[] returnTypes, PalioCode code) 
    throws PalioException 
  {
    read(variable, sql, params, returnTypes, longOne, integerMax, code);
  }
  public final void read(String variable, String sql, Long start, Integer limit, PalioCode code) 
    throws PalioException 
  {
    read(variable, sql, null, null, start, limit, code);
  }
  public final void read(String variable, String sql, Object[] params, Long start, Integer limit, PalioCode code) 
    throws PalioException 
  {
    read(variable, sql, params, null, start, limit, code);
  }

  /**
   * Closure overloads use the same defaults before calling the full closure read.
   */
  public final void read(String sql, Closure closure) 
    throws PalioException 
  {
    read(sql, null, null, longOne, integerMax, closure);
  }
  public final void read(String sql, Object[] params, Closure closure) 
    throws PalioException 
  {
    read(sql, params, null, longOne, integerMax, closure);
  }
  public final void read(String sql, Object[] params, Object[] returnTypes, Closure closure) 
    throws PalioException 
  {
    read(sql, params, returnTypes, longOne, integerMax, closure);
  }
  public final void read(String sql, Long start, Integer limit, Closure closure) 
    throws PalioException 
  {
    read(sql, null, null, start, limit, closure);
  }
  public final void read(String sql, Object[] params, Long start, Integer limit, Closure closure) 
    throws PalioException 
  {
    read(sql, params, null, start, limit, closure);
  }

  /**
   * Asks for a one-row page and returns that row, or null when the query gives no rows.
   */
  public final Object[] readLine(String sql) throws PalioException {
    LinkedList list = read(sql, (Object[]) null, null, longOne, integerOne, (String) null);
    return list.size()>0 ? (Object[]) list.get(0) : null;
  }
  public final Object[] readLine(String sql, Object[] params) throws PalioException {
    LinkedList list = read(sql, params, null, longOne, integerOne, (String) null);
    return list.size()>0 ? (Object[]) list.get(0) : null;
  }
  public final Object[] readLine(String sql, Object[] params, Object[] returnTypes) throws PalioException {
    LinkedList list = read(sql, params, returnTypes, longOne, integerOne, (String) null);
    return list.size()>0 ? (Object[]) list.get(0) : null;
  }
  public final LinkedList read(
      String sqlCommand, Object[] params, Object[] returnTypes, Long start, Integer limit, String countVariable) 
        throws PalioException
  {
    long startTime=0;
    if(traceRead) startTime=System.currentTimeMillis();
    final long lStart = start.longValue();
    final int iLimit = limit.intValue();
    SQLConnection connection = null;
    LinkedList list = null;
    // A scrollable cursor is needed for absolute() when start is not 1, and for last() when a
    // page must also report a count.
    boolean resultSetScroll = lStart != 1 || countVariable != null;
    // Non-empty params go through a PreparedStatement bound by prepareStatement; otherwise the
    // connection's own statement runs the SQL text directly.
    if(params!=null && params.length!=0) {
      PreparedStatement statement = null;
      try {
        connection = (SQLConnection) getConnection();
        statement = prepareStatement(connection.getConnection(), sqlCommand, params, resultSetScroll);
        ResultSet result = statement.executeQuery();
        list = executeQuery(result, returnTypes, lStart, iLimit, countVariable);
        return list;
      } catch(Throwable e) {
        // Any Throwable reaches this path, including errors from paging or conversion, and
        // reconnect supplies the connection for one second attempt with a freshly prepared
        // statement. If that attempt fails too, the connection is closed and the error is wrapped
        // by putException.
        connection = (SQLConnection) this.reconnect(connection, e);
        try {
          statement = prepareStatement(connection.getConnection(), sqlCommand, params, resultSetScroll);
          ResultSet result = statement.executeQuery();
          return list = executeQuery(result, returnTypes, lStart, iLimit, countVariable);
        } catch (Throwable ee) {
          if(connection!=null) connection.close();
          throw PalioException.putException(nameForLog, ee);
        }
      } finally { 
        // Runs on success and failure alike: the prepared statement is closed, the connection goes
        // back to the pool, and with traceRead the call is logged with the row count, or -1 when
        // no list was built.
        if(statement!=null) try { statement.close(); } catch(Throwable ignore) {}
        putConnection(connection);
        if(traceRead) 
          super.log(
              sqlCommand, 
              params, 
              lStart, 
              iLimit, 
              (list==null) ? -1 : list.size(), 
              System.currentTimeMillis()-startTime, 
              "READ");
      }
    } else {
      try {
        connection = (SQLConnection) getConnection();
        // The connection supplies the statement, picked by resultSetScroll; unlike the prepared
        // branch, nothing here closes it.
        Statement statement = connection.getStatement(resultSetScroll);
        ResultSet result = statement.executeQuery(sqlCommand);
        list = executeQuery(result, returnTypes, lStart, iLimit, countVariable);
        return list;
      } catch(Throwable e) {
        connection = (SQLConnection) this.reconnect(connection, e);
        try {
          Statement statement = connection.getStatement(resultSetScroll);
          ResultSet result = statement.executeQuery(sqlCommand);
          return list = executeQuery(result, returnTypes, lStart, iLimit, countVariable);
        } catch (Throwable ee) {
          if(connection!=null) connection.close();
          throw PalioException.putException(nameForLog, ee);
        }
      } finally {
        putConnection(connection);
        if(traceRead) 
          super.log(
              sqlCommand, 
              params, 
              lStart, 
              iLimit, 
              (list==null) ? -1 : list.size(), 
              System.currentTimeMillis()-startTime, 
              "READ");
      }
    }
  }

  /**
   * Always asks for the scrollable statement, because the SQLQueryResult variant calls last() in
   * extended mode to count all rows. This read takes no params or return types.
   */
  public final SQLQueryResult read(
      String sqlCommand, long start, int limit) throws PalioException{
    long startTime=0; 
    SQLQueryResult qResult = null;
    if(traceRead) startTime=System.currentTimeMillis();
    SQLConnection connection = null;
    boolean resultSetScroll = true;
    try {
      connection = (SQLConnection) getConnection();
      Statement statement = connection.getStatement(resultSetScroll);
      ResultSet result = statement.executeQuery(sqlCommand);
      qResult = executeQuery(result, start, limit);
      return qResult;
    } catch(Throwable e){
      connection = (SQLConnection) this.reconnect(connection, e);
      try{
        Statement statement = connection.getStatement(resultSetScroll);
        ResultSet result = statement.executeQuery(sqlCommand);
        qResult = executeQuery(result, start, limit);
        return qResult;
      }catch (Throwable ee) {
        if(connection!=null) connection.close();
        throw PalioException.putException(nameForLog, ee);
      }
    } finally{
      putConnection(connection);
      // The logged size is the page size from qResult.data, or -1 when no result was built.
      if(traceRead)
        super.log(
            sqlCommand,
            null,
            start,
            limit,
            (qResult == null)?-1:qResult.data.size(),
            System.currentTimeMillis()-startTime,
            "READ");
    }
  }

  /**
   * Pobiera w odczytanych wierszach kolejne linie i odsyla do metody obslugujacej w java
   */
  public final int fastRead(QueryReader queryReader, String sql) throws PalioException {
    // Streams rows to the reader through the connection's default statement, with no paging or
    // return types, and returns the number of rows read. A failure anywhere, even in the reader,
    // reruns the query on the reconnected connection from the first row.
    SQLConnection connection = null;
    try {
      connection = (SQLConnection) getConnection();
      return executeQuery(queryReader, connection.getStatement().executeQuery(sql), null);
    } catch(Throwable e) {
      connection = (SQLConnection) this.reconnect(connection, e);
      try {
        return executeQuery(queryReader, connection.getStatement().executeQuery(sql), null);
      } catch (Throwable ee) {
        if(connection!=null) connection.close();
        throw PalioException.putException(nameForLog, ee);
      }
    } finally { putConnection(connection); }
  }

  /**
   * Odczyt z zewnętrznym parametrem Palio
   */
  public final void read(
      String variable, 
      String str, Object[] params, Object[] returnTypes, 
      Long _start, Integer _limit, 
      PalioCode code) throws PalioException 
  {
    long startTime=0;
    if(traceRead) startTime=System.currentTimeMillis();
    SQLConnection connection = null;
    final long start = _start.longValue();
    final int limit = _limit.intValue();
    // Stays -1 in the trace log when no executeQuery call completes.
    int count = -1;
    // Scrolling is requested for any start other than 1 or any limit other than the
    // Integer.MAX_VALUE default, even though only a start other than 1 needs absolute.
    boolean resultSetScroll = start != 1 || limit != Integer.MAX_VALUE;
    if(params!=null && params.length!=0) {
      PreparedStatement statement = null;
      try {
        connection = (SQLConnection) getConnection();
        statement = prepareStatement(connection.getConnection(), str, params, resultSetScroll);
        ResultSet result = statement.executeQuery();
        count = executeQuery(result, returnTypes, start, limit, variable, code);
      } catch(Throwable e){
        // A Throwable raised while the Palio code runs also leads here, so the whole query is run
        // again and rows already processed are processed once more.
        connection = (SQLConnection) this.reconnect(connection, e);
        try {
          statement = prepareStatement(connection.getConnection(), str, params, resultSetScroll);
          ResultSet result = statement.executeQuery();
          count = executeQuery(result, returnTypes, start, limit, variable, code);
        } catch (Throwable ee){
          if(connection!=null) connection.close();
          throw PalioException.putException(nameForLog, ee);
        }
      } finally { 
        // The prepared statement from the last attempt is closed and the connection returned
        // before the trace line is written.
        if(statement!=null) try { statement.close(); } catch(Throwable ignore) {}
        putConnection(connection);
        if(traceRead) 
          super.log(str, params, start, limit, count, System.currentTimeMillis()-startTime, "READ");
      }
    } else {
      try {
        connection = (SQLConnection) getConnection();
        Statement statement = connection.getStatement(resultSetScroll);
        ResultSet result = statement.executeQuery(str);
        count = executeQuery(result, returnTypes, start, limit, variable, code);
      } catch(Throwable e) {
        connection = (SQLConnection) this.reconnect(connection, e);
        try {
          Statement statement = connection.getStatement(resultSetScroll);
          ResultSet result = statement.executeQuery(str);
          count = executeQuery(result, returnTypes, start, limit, variable, code);
        } catch (Throwable ee) {
          if(connection!=null) connection.close();
          throw PalioException.putException(nameForLog, ee);
        }
      } finally {
        putConnection(connection);
        if(traceRead) 
          super.log(str, params, start, limit, count, System.currentTimeMillis()-startTime, "READ");
      }
    }
  }

  /**
   * Odczyt wymuszajacy zwroc jako przetwarzalne obiekty closure (tzw. bloki)
   */
  public final void read(
      String str, Object[] params, Object[] returnTypes, 
      Long _start, Integer _limit, Closure closure)
        throws PalioException 
  {
    // Same flow as the Palio-code read, with rows delivered to the closure instead of a Palio
    // parameter.
    long startTime=0;
    if(traceRead) startTime=System.currentTimeMillis();
    SQLConnection connection = null;
    final long start = _start.longValue();
    final int limit = _limit.intValue();
    int count = -1;
    boolean resultSetScroll = start != 1 || limit != Integer.MAX_VALUE;
    if(params!=null && params.length!=0) {
      PreparedStatement statement = null;
      try {
        connection = (SQLConnection) getConnection();
        statement = prepareStatement(connection.getConnection(), str, params, resultSetScroll);
        ResultSet result = statement.executeQuery();
        count = executeQuery(result, returnTypes, start, limit, closure);
      } catch(Throwable e){
        // An exception thrown by the closure also lands here, so the query reruns from the start
        // and the closure sees those rows again.
        connection = (SQLConnection) this.reconnect(connection, e);
        try {
          statement = prepareStatement(connection.getConnection(), str, params, resultSetScroll);
          ResultSet result = statement.executeQuery();
          count = executeQuery(result, returnTypes, start, limit, closure);
        } catch (Throwable ee) {
          if(connection!=null) connection.close();
          throw PalioException.putException(nameForLog, ee);
        }
      } finally { 
        if(statement!=null) try { statement.close(); } catch(Throwable ignore) {}
        putConnection(connection);
        if(traceRead) 
          super.log(str, params, start, limit, count, System.currentTimeMillis()-startTime, "READ");
      }
    } else {
      try {
        connection = (SQLConnection) getConnection();
        Statement statement = connection.getStatement(resultSetScroll);
        ResultSet result = statement.executeQuery(str);
        count = executeQuery(result, returnTypes, start, limit, closure);
      } catch(Throwable e){
        connection = (SQLConnection) this.reconnect(connection, e);
        try{
          Statement statement = connection.getStatement(resultSetScroll);
          ResultSet result = statement.executeQuery(str);
          count = executeQuery(result, returnTypes, start, limit, closure);
        }catch (Throwable ee) {
          if(connection!=null) connection.close();
          throw PalioException.putException(nameForLog, ee);
        }
      } finally{
        putConnection(connection);
        if(traceRead) 
          super.log(str, params, start, limit, count, System.currentTimeMillis()-startTime, "READ");
      }
    }
  }

  /**
   * Metoda zapisująca w bazie danych. Wykonuje zwykłą instrukcję insert, update lub delete.
   */
  public final Integer write(String str) throws PalioException {
    // Runs one insert, update or delete and returns the affected row count from executeUpdate,
    // boxed; the trace log records -1 because no row count is kept.
    long startTime=0;
    if(traceWrite) startTime=System.currentTimeMillis();
    SQLConnection connection = null;
    try {
      connection = (SQLConnection) getConnection();
      Statement statement = connection.getStatement();
      return new Integer(statement.executeUpdate(str));
    } catch(Throwable e){
      connection = (SQLConnection) this.reconnect(connection, e);
      try {
        Statement statement = connection.getStatement();        
        return new Integer(statement.executeUpdate(str));
      } catch (Throwable ee) {
        if(connection!=null) connection.close();
        throw PalioException.putException(nameForLog, ee);
      }
    } finally{
      putConnection(connection);
      if(traceWrite) 
        super.log(str, null, 0, 0, -1, System.currentTimeMillis()-startTime, "WRITE");
    }
  }
  /**
   * Binds params through prepareStatement without scrolling, so the same Date and null handling
   * applies; params must not be null.
   */
  public final Integer write(String str, Object[] params) throws PalioException{
    long startTime=0;
    if(traceWrite) startTime=System.currentTimeMillis();
    PreparedStatement statement = null;
    SQLConnection connection = null;
    try {
      connection = (SQLConnection) getConnection();
      statement = prepareStatement(connection.getConnection(), str, params, false);
      return new Integer(statement.executeUpdate());
    } catch(Throwable e) {
      connection = (SQLConnection) this.reconnect(connection, e);
      try {
        statement = prepareStatement(connection.getConnection(), str, params, false);
        return new Integer(statement.executeUpdate());
      } catch(Throwable sqe) {
        if(connection!=null) connection.close();
        throw PalioException.putException(nameForLog, sqe);
      }
    } finally {
      if(statement!=null) try { statement.close(); } catch (Throwable ignore) {}
      putConnection(connection);
      if(traceWrite) super.log(str, params, 0, 0, -1, System.currentTimeMillis()-startTime, "WRITE");
    }
  }

  /**
   * Every element must be a String of SQL text, all added to one batch on the connection's
   * statement. The int counts from executeBatch are boxed in the same order, and the trace log
   * joins the statements with "; ".
   */
  public final Integer[] write(Object[] statements) throws PalioException {
    long startTime=0;
    if(traceWrite) startTime=System.currentTimeMillis();
    SQLConnection connection = null;
    try {
      connection = (SQLConnection) getConnection();
      Statement statement = connection.getStatement();
      for(int i=0; i<statements.length; i++)
        statement.addBatch((String) statements[i]);
      int[] intStatement = statement.executeBatch();
      Integer[] integerStatement = new Integer[intStatement.length];
      for(int i=integerStatement.length-1; i>=0; i--)
        integerStatement[i]= new Integer(intStatement[i]);
      return integerStatement;
    } catch(Throwable e){
      // The retry fetches the statement from the reconnected connection and adds every statement
      // to a new batch before running it again.
      connection = (SQLConnection) this.reconnect(connection, e);
      Statement statement = connection.getStatement();
      try {
        for(int i=0; i<statements.length; i++)
          statement.addBatch((String) statements[i]);
        int[] intStatement = statement.executeBatch();
        Integer[] integerStatement = new Integer[intStatement.length];
        for(int i=integerStatement.length-1; i>=0; i--)
          integerStatement[i]= new Integer(intStatement[i]);
        return integerStatement;
      } catch (Throwable ee) {
        if(connection!=null) connection.close();
        throw PalioException.putException(nameForLog, ee);
      }
    } finally {
      putConnection(connection);
      if(traceWrite) {
        StringBuffer buffer = new StringBuffer(1024);
        for(int i=0; i<statements.length; i++) buffer.append(statements[i]).append("; ");
        super.log(buffer.toString(), null, 0, 0, -1, System.currentTimeMillis()-startTime, "WRITE");
      }
    }
  }

  /**
   * objects[i] is bound and outputs[i] registered at the same position i+1, so one index can be
   * both IN and OUT. A null output name marks a position as input only.
   */
  private final Object[] callableStatement(
      Connection connection, String statement, Object[] objects, Object[] outputs) throws SQLException
  {
    CallableStatement callableStatement = null;
    try {
      callableStatement = connection.prepareCall(statement);
      Class[] outputTypes = null;
      if(objects!=null) {
        for(int i=0; i<objects.length; i++) {
          if(objects[i]!=null) {
            if(objects[i] instanceof java.util.Date)
              callableStatement.setObject(i+1, new Timestamp(((java.util.Date) objects[i]).getTime()));
            else callableStatement.setObject(i+1, objects[i]);
          // A null at an OUT position is left unset, so the driver takes it as OUT only.
          } else if(outputs==null || i>=outputs.length || outputs[i]==null) setNull(callableStatement, i+1);
        }
        // Register output types
        if(outputs!=null) {
          // Accepted OUT names are String, Date, Timestamp, Long, BigDecimal, CLOB, BLOB and
          // byte[]; others raise SQLException. Registration sits inside the objects check, so with
          // objects null no OUT parameter is registered and the method returns null.
          String str;
          outputTypes = new Class[outputs.length];
          for(int i=0; i<outputs.length; i++) {
            str=(String) outputs[i];
            if(str!=null) {
              if(str.equals("String")) outputTypes[i]=String.class;
              else if(str.equals("Date")) outputTypes[i]=Timestamp.class;
              else if(str.equals("Long")) outputTypes[i]=Long.class;
              else if(str.equals("Timestamp")) outputTypes[i]=Timestamp.class;
              else if(str.equals("BigDecimal")) outputTypes[i]=java.math.BigDecimal.class;
              else if (str.equals("CLOB")) outputTypes[i]=Clob.class;
              else if (str.equals("BLOB")) outputTypes[i]=Blob.class;
              else if (str.equals("byte[]")) outputTypes[i]=byte[].class;
              else throw new SQLException("Unsupported SQL type: "+str);
              // resolveJavaType turns the chosen class into the JDBC type code for the subclass's
              // database.
              callableStatement.registerOutParameter(i+1, resolveJavaType(outputTypes[i]));
            }
          }
        }
      }
      callableStatement.execute();
      // Get output parameters
      if(outputTypes!=null) {
        // values has the same length as outputs; positions without an OUT type stay null. Long
        // uses wasNull to keep SQL NULL apart from 0, and CLOB and BLOB are read whole into a
        // String or byte array.
        Object[] values = new Object[outputTypes.length];
        Class _class;
        for(int i=0; i<outputTypes.length; i++) {
          _class=outputTypes[i];
          if(_class!=null) {
            if(_class==String.class) values[i]=callableStatement.getString(i+1);
            else if(_class==Timestamp.class) values[i]=callableStatement.getTimestamp(i+1);
            else if(_class==Long.class) {
              long temp = callableStatement.getLong(i+1);
              if(callableStatement.wasNull()) values[i]=null;
              else values[i]=new Long(temp);
            } else if(_class==java.math.BigDecimal.class) values[i]=callableStatement.getBigDecimal(i+1);
            else if(_class==byte[].class) values[i]=callableStatement.getBytes(i+1);
            else if (_class==Clob.class) {
              Clob clob = callableStatement.getClob(i+1);    
              values[i]=clob!=null ? clob.getSubString(1, (int) clob.length()) : null;
            } else if (_class==Blob.class) {
              Blob blob = callableStatement.getBlob(i+1);    
              values[i]=blob!=null ? blob.getBytes(1, (int) blob.length()) : null;
            }
          }
        }
        return values;
      }
      return null;
    } finally {
      // The callable statement is closed on every path, and close errors are ignored so they
      // cannot hide the real outcome.
      if(callableStatement!=null) try { callableStatement.close(); } catch(Throwable e) { }
    }
  }

  /**
   * Runs the call with the usual single retry on a reconnected connection and logs it as EXECUTE
   * when traceExecute is on.
   */
  public final Object[] executePL_SQL(
      final String sqlCommand, final Object[] inputObjects, final Object[] outputTypes) throws PalioException
  {
    long startTime=0;
    if(traceExecute) startTime=System.currentTimeMillis();

    SQLConnection connection = null;
    try {
      connection = (SQLConnection) getConnection();
      return callableStatement(connection.getConnection(), sqlCommand, inputObjects, outputTypes);
    } catch(Throwable e) {
      connection = (SQLConnection) this.reconnect(connection, e);
      try {
        return callableStatement(connection.getConnection(), sqlCommand, inputObjects, outputTypes);
      } catch(Throwable ee) {
        if(connection!=null) connection.close();
        throw PalioException.putException(nameForLog, ee);
      }
    } finally {
      putConnection(connection);
      if(traceExecute)
    	  super.log(sqlCommand, inputObjects, 0, 0, -1, System.currentTimeMillis()-startTime, "EXECUTE");
    }
  }

 /**
  * <p>Executes the function</p>
  *
  * @throws PalioException on sql error
  * @param functionName function name in DB
  * @param params input parameters
  * @param returnType return type of the function
  * @return Object
  */

  public final Object executeFunction(
      String functionName, Object[] params, String returnType) throws PalioException
  {
    // Position 1 is the return placeholder, so params shift one slot right and returnTypes[0]
    // holds returnType. Example: two params give inputObjects [null, p1, p2] and returnTypes
    // [returnType, null, null]. The call text is "{? = call " + functionName + "}", so
    // functionName must carry its own placeholders, and element 0 of the outputs is returned.
    Object[] inputObjects, returnTypes;
    if (params != null) {
      inputObjects = new Object[params.length+1];
      returnTypes = new Object[inputObjects.length];
      System.arraycopy(params, 0, inputObjects, 1, params.length);
    } else {
      inputObjects = new Object[1];
      returnTypes = new Object[1];
    }
    returnTypes[0]=returnType;
    return executePL_SQL(
      new StringBuffer(functionName.length()+12).
        append("{? = call ").append(functionName).
        append('}').toString(),
      inputObjects, returnTypes)[0];
  }

 /**
  * <p>Executes the stored procedure.</p>
  *
  * @throws PalioException on sql error
  * @param procedureName stored procedure name in DB
  * @param inputObjects input parameters
  * @param outputTypes return types of the stored procedure
  * @return Object[]
  */

  public final Object[] executeProcedure(String procedureName, Object[] inputObjects, Object[] outputTypes) 
    throws PalioException 
  {
    // Wraps the call as "begin " + procedureName + ";\tend;", so procedureName must carry its own
    // argument list and placeholders; inputs and outputs share positions as in callableStatement.
    return executePL_SQL(
      new StringBuffer(procedureName.length()+13).
        append("begin ").append(procedureName).
        append(';').append("\tend;").toString(), 
      inputObjects, outputTypes);
  }
  
 /**
  * <p>Starts a transaction by dedicating a connection; a start inside
  * a running transaction is logged as nested.</p>
  *
  * @throws PalioException
  */

  public final void transactionStart() throws PalioException {
    // Delegates to setDedicated in the pooled base, passing one log label for an outer start and
    // one for a nested start.
    setDedicated(
      "Transaction START", 
      "Nested Transaction START");
  }
  
 /**
  * <p>Ends the transaction started with transactionStart.</p>
  */

  public final void transactionStop() {
  	// Releases the dedicated connection through unsetDedicated, with matching log labels for an
  	// outer and a nested stop.
  	unsetDedicated(
      "Transaction STOP", 
      "Nested Transaction STOP");
  }

 /**
  * <p>Commits transactions - used with caution</p>
  *
  * @throws PalioException
  */

  public void commit() throws PalioException {
    // Commits only when the dedicated connection reports level 1; with no dedicated connection or
    // any other level it does nothing. Commit errors are wrapped in PalioException.
    SQLConnection connection = (SQLConnection) getDedicatedConnection();
		if(connection!=null && connection.dedicatedLevel() == 1) {
			try { connection.commit(); } 
			catch (Throwable e) { throw PalioException.putException(nameForLog, e); }
      if(traceWrite) super.log("Transaction COMMIT");
		}
  }
 
 /**
  * <p>Rollback transactions - used with caution</p>
  */

  public void rollback() {
    // Uses the same level check as commit, but a failed rollback is only logged, so callers never
    // get an exception from it.
    SQLConnection connection = (SQLConnection) getDedicatedConnection();
    if(connection!=null && connection.dedicatedLevel() == 1) {
      try { connection.rollback(); } 
      catch (Throwable e) { super.log("Can't ROLLBACK", e); }
      if(traceWrite) super.log("Transaction ROLLBACK");
    }
  }

 /**
  * <p>Checks if the transaction has been started.</p>
  *
  * @return true if in transaction
  */

  public boolean isTransaction() {
    // A transaction counts as running whenever a dedicated connection exists.
    return getDedicatedConnection()!=null;
  }

 /**
  * <p>Checks if the transaction have not been started.</p>
  *
  * @return true if not in transaction
  */

  public boolean isNoTransaction() {
    return getDedicatedConnection()==null;
  }

 /**
  * <p>expects exactly one record result!</p>
  * @param result ResultSet
  * @param lob Object
  * @throws PalioException
  */

  private void writeLob(ResultSet result, Object lob) 
    throws PalioException, SQLException
  {
    // Only the first row is used, and a missing row raises NoLobSelected. With lob null it returns
    // having written nothing. Locator columns go to writeClob or writeBlob; byte[] and String
    // columns are updated on the updatable row. The lob must be a String for Clob and String
    // columns and a byte[] for the others, and any failure is rethrown through putException.
    if (result != null && result.next()) {
		    try  {
		    	if (lob!=null){
				    Object column=result.getObject(1);
            if (column instanceof Clob){
					    writeClob((Clob) column, (String) lob);
            } else if (column instanceof Blob) {
              writeBlob((Blob) column, (byte[]) lob);
            } else if (column instanceof byte[]) {
              result.updateBytes(1, (byte[]) lob);
              result.updateRow();
            } else if (column instanceof String) {
              result.updateString(1, (String) lob);
              result.updateRow();
            } else {
		          throw new PalioException(nameForLog+' '+Messages.getLabel("Connector.NoLobTypeSelected"));
            }
		    	}
		    } catch (Throwable e) { throw PalioException.putException(nameForLog, e); }
    } else throw new PalioException(nameForLog+' '+Messages.getLabel("Connector.NoLobSelected"));
}

 /**
  * <p>Save the lob information to the database - expects exactly one record result!</p>
  * @param sql String
  * @param params params Object[]
  * @param lob Object
  * @throws PalioException
  */

  public void writeLob(String sql, Object[] params, Object lob) throws PalioException {
  	// Unlike the other writes there is no reconnect or retry here. Parameters go straight to
  	// setObject, without the Timestamp conversion or setNull handling of prepareStatement. Only
  	// SQLException is wrapped here, since writeLob already raises PalioException.
  	long startTime=0;
  	if(traceWrite) startTime=System.currentTimeMillis();
    ResultSet result = null;
    Statement statement = null;
    PreparedStatement preparedStatement = null;
    SQLConnection connection = null;
  	try {
			connection = (SQLConnection) getConnection();
      if (params==null) {
        // Updatable, so a LOB column read as byte[] or String can be written back through the row.
        statement = connection.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        result = statement.executeQuery(sql);
      } else {
        preparedStatement = connection.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        for(int i=0; i<params.length; i++) preparedStatement.setObject(i+1, params[i]);
        result = preparedStatement.executeQuery();
      }
			writeLob(result, lob);
		} catch (SQLException e) { 
      throw new PalioException(nameForLog, e);
		} finally {
      try{
        // The result and the statements made for this call are closed here.
        if(result!=null) result.close();
        if(statement!=null) statement.close();
        if(preparedStatement!=null) preparedStatement.close();
      } catch(SQLException e) {}
      // The connection goes back to the pool even when the query or the write fails.
      putConnection(connection);
  		if(traceWrite) 
        super.log(
            sql, null, 0, 0, -1, System.currentTimeMillis()-startTime, "WRITE Lob");
    }
  }

 /**
  * <p>Save the lob information to the database - expects exactly one record result!</p>
  * @param sql String
  * @param lob Object
  * @throws PalioException
  */

  public void writeLob(String sql, Object lob) throws PalioException {
    writeLob(sql, null, lob);
  }

  public String info() {
    // Extends the base description with the driver's class name and version, or DriverManager, and
    // the statement mode; "unknown" means no connection has been made yet.
    String str = super.info();
    StringBuffer buffer = new StringBuffer(256);
    buffer.append(str).append(" | ");
    // Without a driver object the connections come from DriverManager.
    if (driver == null) buffer.append("DriverManager (");
    else buffer.
      append(driver.getClass().getSimpleName()).append(' ').
      append(driver.getMajorVersion()).append('.').append(driver.getMinorVersion()).append(" (");
    if (connectorType == EXTENDED_CONNECTOR_TYPE) buffer.append("extended)");
    else if (connectorType == SIMPLE_CONNECTOR_TYPE) buffer.append("simple)");
    else buffer.append("unknown)");
    return buffer.toString();
  }

}
