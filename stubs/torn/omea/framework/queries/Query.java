/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.queries;

import java.io.Serializable;
import java.util.Set;

import torn.omea.framework.core.OmeaPool;

/** What a select asks for: every object of a pool, or the objects of some ids. */
public class Query implements Serializable
{
	private final OmeaPool pool;
	private final Set ids;

	Query(OmeaPool pool, Set ids)
	{
		this.pool = pool;
		this.ids = ids;
	}

	/** The pool of an all-query, else null. */
	public OmeaPool getPool()
	{
		return pool;
	}

	/** The ids of a oneOf-query, else null. */
	public Set getIds()
	{
		return ids;
	}
}
