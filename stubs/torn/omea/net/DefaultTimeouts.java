/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

/** Timeouts of a client connection, in milliseconds. */
public class DefaultTimeouts
{
}
