package palio.connectors;

import java.util.List;

/**
 * One page of rows with the column names and types, and the count of all rows.
 */
public class SQLQueryResult
{
	public List data;
	public String[] columnNames;
	public String[] columnTypes;
	public int allCount;
}
