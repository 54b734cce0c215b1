/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core;

import java.util.Collection;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Query;

/**
 * A store of objects: reads by query or id, and commits of created, changed and deleted objects.
 * select fails with an unchecked exception, as its callers declare none.
 */
public interface OmeaContext
{
	QueryResult select(Query query);

	OmeaObject get(OmeaObjectId id) throws OmeaException;

	ContextMetaData getMetaData();

	/** A key for a new object of the pool. */
	Object newKey(SimplePool pool) throws OmeaException;

	/** A new object with that id, made by its pool's factory; it is stored by a commit. */
	OmeaObject create(OmeaObjectId id) throws OmeaException;

	/** Stores created and changed objects and removes the deleted ids, all or nothing. */
	void commit(Collection created, Collection changed, Collection deleted) throws OmeaException;
}
