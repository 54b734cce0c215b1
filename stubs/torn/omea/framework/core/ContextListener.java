/* Stand-in for the outside library torn.* (no registry serves it): only the members this project calls. */
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

/** Told of what happens to a context: every commit, with the ids it touched. */
public interface ContextListener
{
	void contextOpened();

	void contextClosed();

	void transactionCommited(TransactionNotice notice);
}
