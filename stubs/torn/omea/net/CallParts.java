/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

/** Reply parts with a fixed meaning. */
public class CallParts
{
	/** The reply of a call that has nothing more to say than that it was done. */
	public static final String CONFIRMATION = "CallParts.CONFIRMATION";
}
