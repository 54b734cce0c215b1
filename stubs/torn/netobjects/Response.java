/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.netobjects;

import java.io.Serializable;

/** The answer to a Request: its result, or the Throwable of a failure. */
public class Response implements Serializable
{
	private final boolean successful;
	private final Object result;

	public Response(boolean successful, Object result)
	{
		this.successful = successful;
		this.result = result;
	}

	public Object getResult()
	{
		return result;
	}

	public boolean wasSuccessful()
	{
		return successful;
	}
}
