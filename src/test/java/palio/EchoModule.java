package palio;

import palio.modules.core.Module;

/**
 * A module of the test instance's configuration.
 */
public class EchoModule extends Module
{
	public EchoModule(Instance instance)
	{
		super(instance);
	}

	public String getVersion()
	{
		return "1";
	}

	public String echo(String text)
	{
		return text + text + instance.getName();
	}
}
