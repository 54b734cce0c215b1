/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.errors;

/** The library's checked exception; it travels to clients as a reply part. */
public class OmeaException extends Exception
{
	public OmeaException(String message)
	{
		super(message);
	}

	public OmeaException(Throwable cause)
	{
		super(cause);
	}
}
