package palio.services.portal.agents;

import java.util.Date;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

/**
 * The pools of the versioner service: "versions", the saved versions of elements, each with the
 * element it was saved from and its content.
 */
public class VersionerMetaData extends StandardContextMetaData
{
	static final long serialVersionUID = 1L;

	private static final VersionerMetaData instance = new VersionerMetaData();

	private VersionerMetaData()
	{
		super("palio.versioner");
		SimplePool versions = createSimplePool("versions", Long.class);
		versions.addAttribute("objectPool", String.class);
		versions.addAttribute("objectID", String.class);
		versions.addAttribute("description", String.class);
		versions.addAttribute("versionDate", Date.class);
		versions.addAttribute("author", String.class);
		versions.addAttribute("content", byte[].class);
	}

	public static ContextMetaData getInstance()
	{
		return instance;
	}
}
