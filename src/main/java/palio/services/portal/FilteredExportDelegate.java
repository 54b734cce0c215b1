/*
 * Groups the ids added for an export by the id of their pool. It hands back each pool's set, or an
 * empty set for a pool that received none.
 */
package palio.services.portal;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * The ids an export takes, by pool.
 */
public class FilteredExportDelegate
{
	private final HashMap<String, Set<OmeaObjectId>> ids = new HashMap<String, Set<OmeaObjectId>>();

	public void add(OmeaObjectId id)
	{
		Set<OmeaObjectId> set = ids.get(id.getPool().getId());
		if (set == null)
			ids.put(id.getPool().getId(), set = new HashSet<OmeaObjectId>());
		// The set holds each id at most once, so adding an id twice has no effect.
		set.add(id);
	}

	public Set getCreatedOrUpdatedObjects(OmeaPool pool)
	{
		Set<OmeaObjectId> set = ids.get(pool.getId());
		// The returned set is the stored one itself, so ids added later show up in it.
		return set != null ? set : Collections.EMPTY_SET;
	}
}
