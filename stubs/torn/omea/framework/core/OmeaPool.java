/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.Collection;

/** A kind of objects, with its slots: attributes and references to other pools. */
public interface OmeaPool extends Serializable
{
	String getId();

	Collection getSlotCollection();

	boolean isSlotReadonly(String slot);

	boolean isAttribute(String slot);

	Class getAttributeClass(String slot);
}
