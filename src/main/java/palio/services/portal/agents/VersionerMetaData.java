package palio.services.portal.agents;

import torn.omea.framework.meta.ContextMetaData;

/**
 * The pools of the versioner service.
 */
public class VersionerMetaData extends ContextMetaData
{
	private static final VersionerMetaData instance = new VersionerMetaData();

	private VersionerMetaData()
	{
		super("palio.versioner");
	}

	public static ContextMetaData getInstance()
	{
		return instance;
	}
}
