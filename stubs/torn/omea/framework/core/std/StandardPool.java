/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core.std;

import java.util.Collection;
import java.util.LinkedHashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/** A pool whose slots are declared one by one. */
public class StandardPool implements OmeaPool
{
	/** Makes plain objects holding any slot. */
	public static OmeaObjectFactory cubeFactory = new OmeaObjectFactory()
	{
		public OmeaObject createObject(OmeaObjectId id, boolean defaults)
		{
			return new StandardObject(id);
		}

		public void signObject(OmeaObject object)
		{
		}
	};

	private static class Slot implements java.io.Serializable
	{
		final Class type;
		final StandardPool target;
		final boolean readonly;

		Slot(Class type, StandardPool target, boolean readonly)
		{
			this.type = type;
			this.target = target;
			this.readonly = readonly;
		}
	}

	private final String id;
	private final LinkedHashMap<String, Slot> slots = new LinkedHashMap<String, Slot>();

	protected StandardPool(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/** Declaring an attribute again replaces the first declaration. */
	public void addAttribute(String name, Class type)
	{
		addAttribute(name, type, false);
	}

	public void addAttribute(String name, Class type, boolean readonly)
	{
		slots.put(name, new Slot(type, null, readonly));
	}

	public void addReference(String name, StandardPool target)
	{
		addReference(name, target, false);
	}

	public void addReference(String name, StandardPool target, boolean readonly)
	{
		slots.put(name, new Slot(null, target, readonly));
	}

	/** A reference named "parent" to this same pool. */
	public void addParentReference()
	{
		addReference("parent", this);
	}

	public Collection getSlotCollection()
	{
		return slots.keySet();
	}

	public boolean isSlotReadonly(String slot)
	{
		return slots.get(slot).readonly;
	}

	public boolean isAttribute(String slot)
	{
		return slots.get(slot).target == null;
	}

	public Class getAttributeClass(String slot)
	{
		return slots.get(slot).type;
	}

	/** The pool a reference slot points to. */
	public StandardPool getReferencedPool(String slot)
	{
		return slots.get(slot).target;
	}

	public String toString()
	{
		return id;
	}
}
