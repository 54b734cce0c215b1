/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/** A pool whose objects are known by one key of the pool's key class. */
public class SimplePool extends StandardPool
{
	/** The id of an object of a SimplePool. */
	public static class Id implements OmeaObjectId
	{
		private final SimplePool pool;
		private final Object key;

		Id(SimplePool pool, Object key)
		{
			this.pool = pool;
			this.key = key;
		}

		public OmeaPool getPool()
		{
			return pool;
		}

		public Object getKey()
		{
			return key;
		}

		public boolean equals(Object o)
		{
			return o instanceof Id && ((Id) o).pool.getId().equals(pool.getId()) && ((Id) o).key.equals(key);
		}

		public int hashCode()
		{
			return pool.getId().hashCode() * 31 + key.hashCode();
		}

		public String toString()
		{
			return pool.getId() + ":" + key;
		}
	}

	private final Class keyClass;
	private final transient OmeaObjectFactory factory;

	public SimplePool(String id, Class keyClass, OmeaObjectFactory factory)
	{
		super(id);
		this.keyClass = keyClass;
		this.factory = factory != null ? factory : cubeFactory;
	}

	public OmeaObjectId getObjectId(Object key)
	{
		return new Id(this, key);
	}

	public Class getKeyClass()
	{
		return keyClass;
	}

	public OmeaObjectFactory getFactory()
	{
		return factory;
	}
}
