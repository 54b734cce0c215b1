/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.meta;

import java.io.Serializable;
import java.util.LinkedHashMap;

import torn.omea.framework.core.OmeaPool;

/** Describes the pools of a context, by name. */
public abstract class ContextMetaData implements Serializable
{
	private final String id;
	private final LinkedHashMap<String, OmeaPool> pools = new LinkedHashMap<String, OmeaPool>();

	protected ContextMetaData(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public OmeaPool getPool(String name)
	{
		return pools.get(name);
	}

	protected <T extends OmeaPool> T addPool(T pool)
	{
		pools.put(pool.getId(), pool);
		return pool;
	}
}
