/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.utils;

import java.util.NoSuchElementException;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;

/** A result with no objects. */
public class EmptyQueryResult implements QueryResult
{
	public boolean hasNext()
	{
		return false;
	}

	public OmeaObject next()
	{
		throw new NoSuchElementException();
	}
}
