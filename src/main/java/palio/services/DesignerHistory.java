package palio.services;

import palio.Instance;
import palio.PalioException;
import palio.services.designer.PalioMetaData;
import palio.services.portal.FilteredExportDelegate;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

/**
 * The designers' history of changes, as DS_HISTORY keeps it.
 */
public class DesignerHistory
{
	/**
	 * The elements created or changed under the patch; a changed tag or content counts as a
	 * change of its object or medium.
	 */
	public static FilteredExportDelegate getPatchedElements(Instance instance, Long patchId) throws PalioException
	{
		FilteredExportDelegate elements = new FilteredExportDelegate();
		for (Object o : instance.getPalioConnector().read(
				"select object_pool, object_id from ds_history where patch_id = ? and operation_type <> 'DELETE'", new Object[] {patchId}))
		{
			Object[] row = (Object[]) o;
			// a tag or a content is exported with its object or medium, which has the same key
			String poolName = "object tags".equals(row[0]) ? "objects" : "media contents".equals(row[0]) ? "media" : (String) row[0];
			OmeaPool pool = PalioMetaData.getInstance().getPool(poolName);
			String key = (String) row[1];
			if (pool instanceof PairPool)
			{
				String[] keys = key.split(",");
				elements.add(((PairPool) pool).getObjectId(Long.valueOf(keys[0]), Long.valueOf(keys[1])));
			}
			else if (pool instanceof SimplePool)
				elements.add(((SimplePool) pool).getObjectId(((SimplePool) pool).getKeyClass() == Long.class ? Long.valueOf(key) : key));
		}
		return elements;
	}
}
