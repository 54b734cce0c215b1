/*
 * Answers each call with the connectors of the instance, ignoring the request. It gathers name and
 * info pairs into a name-sorted map, then copies them into a String[][] in that order.
 */
package palio.services.designer;

import java.util.TreeMap;

import palio.Instance;
import palio.connectors.Connector;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Lists the instance's connectors: {name, info} for each, by name.
 */
public class PalioConnectorsServiceAgent implements ServiceAgent
{
	private final Instance instance;

	public PalioConnectorsServiceAgent(Instance instance)
	{
		this.instance = instance;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		TreeMap<String, String> infos = new TreeMap<String, String>();
		// Two connectors with the same name keep only the info of the one listed later.
		for (Connector c : instance.getConnectors())
			infos.put(c.getName(), c.info());
		String[][] list = new String[infos.size()][];
		int i = 0;
		for (String name : infos.keySet())
			list[i++] = new String[] {name, infos.get(name)};
		call.say(list);
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}
}
