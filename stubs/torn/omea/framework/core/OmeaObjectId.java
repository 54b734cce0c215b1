/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core;

import java.io.Serializable;

/** The id of an object: its pool and a key within it. */
public interface OmeaObjectId extends Serializable
{
	OmeaPool getPool();
}
