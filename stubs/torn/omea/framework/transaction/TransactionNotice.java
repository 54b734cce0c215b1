/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The ids a commit created, changed and deleted; no set is null. */
public class TransactionNotice implements Serializable
{
	/** What delivers the notice to the listeners of its context. */
	public interface Delivery
	{
		void deliver(TransactionNotice notice);
	}

	private final Set created;
	private final Set changed;
	private final Set deleted;
	private final transient Delivery delivery;

	public TransactionNotice(Set created, Set changed, Set deleted, Delivery delivery)
	{
		this.created = created != null ? new HashSet(created) : Collections.EMPTY_SET;
		this.changed = changed != null ? new HashSet(changed) : Collections.EMPTY_SET;
		this.deleted = deleted != null ? new HashSet(deleted) : Collections.EMPTY_SET;
		this.delivery = delivery;
	}

	public Set getCreatedObjects()
	{
		return created;
	}

	public Set getChangedObjects()
	{
		return changed;
	}

	public Set getDeletedObjects()
	{
		return deleted;
	}

	/** Tells every listener of the context about this notice. */
	public void confirmNoticeDelivered()
	{
		if (delivery != null)
			delivery.deliver(this);
	}
}
