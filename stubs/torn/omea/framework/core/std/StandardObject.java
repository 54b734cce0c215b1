/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core.std;

import java.io.Serializable;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;

/** An object that keeps its slot values in a map. */
public class StandardObject implements OmeaObject, Serializable
{
	private final OmeaObjectId id;
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public StandardObject(OmeaObjectId id)
	{
		this.id = id;
	}

	public OmeaObjectId getId()
	{
		return id;
	}

	public Object getAttribute(String slot)
	{
		return values.get(slot);
	}

	public Object getReference(String slot)
	{
		return values.get(slot);
	}

	public void setAttribute(String slot, Object value)
	{
		values.put(slot, value);
	}

	public void setReference(String slot, OmeaObjectId value)
	{
		values.put(slot, value);
	}
}
