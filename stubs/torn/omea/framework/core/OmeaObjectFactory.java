/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/** Makes the new objects of a pool. */
public interface OmeaObjectFactory
{
	OmeaObject createObject(OmeaObjectId id, boolean defaults) throws OmeaException;

	void signObject(OmeaObject object);
}
