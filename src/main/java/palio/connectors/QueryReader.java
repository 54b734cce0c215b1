package palio.connectors;

/**
 * Receives the rows of a fast read one by one.
 */
public interface QueryReader
{
	void read(Object[] row) throws Exception;
}
