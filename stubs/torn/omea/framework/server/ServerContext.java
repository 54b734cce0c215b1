/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.server;

import java.util.LinkedList;
import java.util.Set;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

/** The context that holds the data; it tells its listeners of every commit. */
public abstract class ServerContext implements OmeaContext, TransactionNotice.Delivery
{
	private final LinkedList<ContextListener> listeners = new LinkedList<ContextListener>();

	public void addContextListener(ContextListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
		listener.contextOpened();
	}

	/** A notice of changes made outside the context, told to the listeners when confirmed. */
	public TransactionNotice createExternalTransactionNotice(Set created, Set changed, Set deleted)
	{
		return new TransactionNotice(created, changed, deleted, this);
	}

	public void deliver(TransactionNotice notice)
	{
		ContextListener[] all;
		synchronized (listeners)
		{
			all = listeners.toArray(new ContextListener[listeners.size()]);
		}
		for (int i = 0; i < all.length; i++)
			all[i].transactionCommited(notice);
	}
}
