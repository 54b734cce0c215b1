/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.net;

/** A user that a server has authorized. */
public interface User
{
}
