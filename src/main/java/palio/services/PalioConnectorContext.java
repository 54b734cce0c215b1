/*
 * Adds history rows to each commit of the SQL context, inside the same connector transaction, so a
 * failed commit rolls them back along with the data. The inherited commit calls committing after
 * writing and deleting the rows and before the connector commits. That hook looks up the calling
 * designer's current patch and passes the created, changed and deleted ids to record. record
 * writes one row per id.
 */
package palio.services;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import palio.services.users.DesignerUser;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.ServerUtils;
import torn.omea.net.User;

/**
 * The designer's context over the portal's tables. Each commit is recorded in DS_HISTORY, under
 * the current patch of the committing designer.
 */
public class PalioConnectorContext extends SQLConnectorContext
{
	public PalioConnectorContext(SQLConnectorDatabase database)
	{
		super(database);
	}

	protected void committing(TransactionNotice notice) throws Exception
	{
		User user = ServerUtils.getUser();
		// A caller that is not a DesignerUser leaves both userID and patchID null. Its history
		// rows then carry no user and no patch.
		Long userID = user instanceof DesignerUser ? ((DesignerUser) user).getId() : null;
		Long patchID = null;
		if (userID != null)
		{
			Object[] row = database.getConnector().readLine("select current_patch_id from ds_users where id = ?", new Object[] {userID});
			// A designer with no DS_USERS row gets a null patch rather than an error.
			patchID = row != null ? (Long) row[0] : null;
		}
		record(notice.getCreatedObjects(), "CREATE", userID, patchID);
		record(notice.getChangedObjects(), "UPDATE", userID, patchID);
		record(notice.getDeletedObjects(), "DELETE", userID, patchID);
	}

	private void record(Set ids, String operation, Long userID, Long patchID) throws Exception
	{
		for (Iterator it = ids.iterator(); it.hasNext();)
		{
			OmeaObjectId id = (OmeaObjectId) it.next();
			// A pair id is stored as its two keys joined by a comma, so left key 3 and right key 7
			// give "3,7". A simple id is stored as its single key.
			String key = id instanceof PairPool.Id ? ((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey() + ","
					+ ((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey() : String.valueOf(((SimplePool.Id) id).getKey());
			// Each id in the set gets its own row with a fresh DS_HISTORY_S value and the current
			// time. An empty set writes nothing.
			database.getConnector().write("insert into ds_history (id, object_pool, object_id, operation_type, operation_date, patch_id, user_id) "
					+ "values (?, ?, ?, ?, ?, ?, ?)",
					new Object[] {database.getConnector().getSequence("DS_HISTORY_S"), id.getPool().getId(), key, operation, new Date(), patchID, userID});
		}
	}
}
