/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.queries;

import java.util.Set;

import torn.omea.framework.core.OmeaPool;

/** Makes queries. */
public class Queries
{
	public static Query all(OmeaPool pool)
	{
		return new Query(pool, null);
	}

	public static Query oneOf(Set ids)
	{
		return new Query(null, ids);
	}
}
