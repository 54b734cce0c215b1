/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/** One object: attribute values and references, as ids, by slot name. */
public interface OmeaObject
{
	OmeaObjectId getId();

	Object getAttribute(String slot);

	Object getReference(String slot);

	void setAttribute(String slot, Object value) throws OmeaException;

	void setReference(String slot, OmeaObjectId value) throws OmeaException;
}
