/*
 * Declares the database operations a connector offers: transaction start, stop, commit and
 * rollback; reads that return every row as a list, hand the rows to page code or to a Groovy
 * closure, or return one row; writes singly, in batches or with a LOB; calls to PL/SQL blocks,
 * functions and procedures; and sequence values. The Long start, Integer limit forms sit beside
 * each plain read.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.util.LinkedList;

import palio.PalioException;
import palio.compiler.PalioCode;

/**
 * What the sql module asks of a connector.
 */
public interface SQLConnectable
{
	void transactionStart() throws PalioException;
	void transactionStop();
	void commit() throws PalioException;
	void rollback();
	boolean isTransaction();
	boolean isNoTransaction();

	/**
	 * Each element is a row as Object[]; SQLPalioConnector and AbstractServiceProvider cast
	 * elements that way and take columns by index.
	 */
	LinkedList read(String sql) throws PalioException;
	LinkedList read(String sql, Object[] params) throws PalioException;
	LinkedList read(String sql, Object[] params, Object[] returnTypes) throws PalioException;
	LinkedList read(String sql, Long start, Integer limit, String countVariable) throws PalioException;
	LinkedList read(String sql, Object[] params, Long start, Integer limit, String countVariable) throws PalioException;
	LinkedList read(String sql, Object[] params, Object[] returnTypes, Long start, Integer limit, String countVariable) throws PalioException;
	/**
	 * These forms return nothing, so the rows reach the caller only through the PalioCode and the
	 * variable name passed with it.
	 */
	void read(String variable, String sql, PalioCode code) throws PalioException;
	void read(String variable, String sql, Object[] params, PalioCode code) throws PalioException;
	void read(String variable, String sql, Object[] params, Object[] returnTypes, PalioCode code) throws PalioException;
	void read(String variable, String sql, Long start, Integer limit, PalioCode code) throws PalioException;
	void read(String variable, String sql, Object[] params, Long start, Integer limit, PalioCode code) throws PalioException;
	/**
	 * The same reads with a Groovy Closure receiving the rows instead of page code.
	 */
	void read(String sql, Closure closure) throws PalioException;
	void read(String sql, Object[] params, Closure closure) throws PalioException;
	void read(String sql, Object[] params, Object[] returnTypes, Closure closure) throws PalioException;
	void read(String sql, Long start, Integer limit, Closure closure) throws PalioException;
	void read(String sql, Object[] params, Long start, Integer limit, Closure closure) throws PalioException;
	/**
	 * Gives a single row as Object[]; AbstractServiceProvider treats a null result as no matching
	 * row.
	 */
	Object[] readLine(String sql) throws PalioException;
	Object[] readLine(String sql, Object[] params) throws PalioException;
	Object[] readLine(String sql, Object[] params, Object[] returnTypes) throws PalioException;

	Integer write(String sql) throws PalioException;
	Integer write(String sql, Object[] params) throws PalioException;
	/**
	 * The batch form takes several statements and gives an Integer array rather than one count.
	 */
	Integer[] write(Object[] statements) throws PalioException;
	void writeLob(String sql, Object lob) throws PalioException;
	void writeLob(String sql, Object[] params, Object lob) throws PalioException;

	Object[] executePL_SQL(String sql, Object[] params, Object[] outputTypes) throws PalioException;
	Object executeFunction(String functionName, Object[] params, String returnType) throws PalioException;
	Object[] executeProcedure(String procedureName, Object[] params, Object[] outputTypes) throws PalioException;

	/**
	 * PSession gets the id of each new session row here, passing the sequence name p_sessions_s.
	 */
	Long getSequence(String name) throws PalioException;
	int getType();
}
