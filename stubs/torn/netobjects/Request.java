/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.netobjects;

import java.io.Serializable;

/** A command sent to a named object of the remote server. */
public class Request implements Serializable
{
	private final String command;
	private final Object[] params;
	private final String target;

	public Request(Object session, String command, Object[] params, Object context, String target)
	{
		this.command = command;
		this.params = params;
		this.target = target;
	}

	public String getCommand()
	{
		return command;
	}

	public Object[] getParams()
	{
		return params;
	}

	public String getTarget()
	{
		return target;
	}
}
