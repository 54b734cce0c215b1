package palio.modules.core;

import palio.Instance;

/**
 * Base of the script modules. Each instance has one object of each module.
 */
public abstract class Module
{
	protected final Instance instance;

	protected Module(Instance instance)
	{
		this.instance = instance;
	}

	public abstract String getVersion();
}
