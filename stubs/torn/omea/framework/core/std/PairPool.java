/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/** A pool of links: each object is known by a pair of ids of two simple pools. */
public class PairPool extends StandardPool
{
	/** The id of a link: its left and right ids. */
	public static class Id implements OmeaObjectId
	{
		private final PairPool pool;
		private final SimplePool.Id left;
		private final SimplePool.Id right;

		Id(PairPool pool, SimplePool.Id left, SimplePool.Id right)
		{
			this.pool = pool;
			this.left = left;
			this.right = right;
		}

		public OmeaPool getPool()
		{
			return pool;
		}

		public OmeaObjectId getLeft()
		{
			return left;
		}

		public OmeaObjectId getRight()
		{
			return right;
		}

		public boolean equals(Object o)
		{
			return o instanceof Id && ((Id) o).pool.getId().equals(pool.getId()) && ((Id) o).left.equals(left) && ((Id) o).right.equals(right);
		}

		public int hashCode()
		{
			return left.hashCode() * 31 + right.hashCode();
		}

		public String toString()
		{
			return pool.getId() + ":" + left.getKey() + "," + right.getKey();
		}
	}

	private final SimplePool left;
	private final SimplePool right;

	public PairPool(String id, SimplePool left, SimplePool right, String leftSlot, String rightSlot)
	{
		super(id);
		this.left = left;
		this.right = right;
	}

	public Id getObjectId(Object leftKey, Object rightKey)
	{
		return new Id(this, (SimplePool.Id) left.getObjectId(leftKey), (SimplePool.Id) right.getObjectId(rightKey));
	}
}
