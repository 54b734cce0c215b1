/*
 * Answers each call with the instance's modules, ignoring the request. Copying the module map into
 * a TreeMap sorts the {name, version} pairs by name before they are sent as a String[][].
 */
package palio.services.modules;

import java.util.Map;
import java.util.TreeMap;

import palio.Instance;
import palio.modules.core.Module;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Lists the instance's modules: {name, version} for each, by name.
 */
public class PalioModulesServiceAgent implements ServiceAgent
{
	private final Instance instance;

	public PalioModulesServiceAgent(Instance instance)
	{
		this.instance = instance;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		TreeMap<String, Module> modules = new TreeMap<String, Module>(instance.getModules());
		String[][] list = new String[modules.size()][];
		int i = 0;
		for (Map.Entry<String, Module> e : modules.entrySet())
			list[i++] = new String[] {e.getKey(), e.getValue().getVersion()};
		call.say(list);
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}
}
