/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.errors;

/** A failure while sending a reply to a client. */
public class OmeaIOException extends OmeaException
{
	public OmeaIOException(Throwable cause)
	{
		super(cause);
	}
}
