/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.utils;

import java.util.Iterator;
import java.util.List;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;

/** A result over a list of objects. */
public class ListQueryResult implements QueryResult
{
	private final Iterator<OmeaObject> it;

	public ListQueryResult(List<OmeaObject> objects)
	{
		this.it = objects.iterator();
	}

	public boolean hasNext()
	{
		return it.hasNext();
	}

	public OmeaObject next()
	{
		return it.next();
	}
}
