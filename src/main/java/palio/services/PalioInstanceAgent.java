package palio.services;

import palio.Instance;
import palio.Version;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Tells the designer which instance it reached and the server's version figures: {name,
 * implementation, specification, required designer, required database, modules implementation}.
 */
public class PalioInstanceAgent implements ServiceAgent
{
	private final Instance instance;

	public PalioInstanceAgent(Instance instance)
	{
		this.instance = instance;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		call.say(new String[] {instance.getName(), Version.getImplementationVersion(), Version.getSpecificationVersion(),
				Version.getRequiredDesignerVersion(), Version.getRequiredDatabaseVersion(), Version.getModulesImplementationVersion()});
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}
}
