/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core;

/** The objects a select found; hasNext does not consume one. */
public interface QueryResult
{
	boolean hasNext();

	OmeaObject next();
}
