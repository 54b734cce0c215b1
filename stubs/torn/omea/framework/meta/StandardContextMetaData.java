/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.meta;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

/** Metadata whose pools are made by its create methods. */
public class StandardContextMetaData extends ContextMetaData
{
	protected StandardContextMetaData(String id)
	{
		super(id);
	}

	public SimplePool createSimplePool(String name, Class keyClass)
	{
		return createSimplePool(name, keyClass, null);
	}

	public SimplePool createSimplePool(String name, Class keyClass, OmeaObjectFactory factory)
	{
		return addPool(new SimplePool(name, keyClass, factory));
	}

	/** A pool of named values: attributes "name" and "value". */
	public SimplePool createDictionary(String name, Class keyClass)
	{
		SimplePool pool = createSimplePool(name, keyClass);
		pool.addAttribute("name", String.class);
		pool.addAttribute("value", String.class);
		return pool;
	}

	public PairPool createPairPool(String name, OmeaPool left, OmeaPool right, String leftSlot, String rightSlot)
	{
		return addPool(new PairPool(name, (SimplePool) left, (SimplePool) right, leftSlot, rightSlot));
	}
}
