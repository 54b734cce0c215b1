/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.meta;

import java.io.Serializable;

/** Describes the pools of a context. */
public abstract class ContextMetaData implements Serializable
{
	private final String id;

	protected ContextMetaData(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
}
