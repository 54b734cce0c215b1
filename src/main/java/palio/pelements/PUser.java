package palio.pelements;

import java.util.HashMap;

import palio.Instance;
import palio.PalioException;

/**
 * A user of the portal, known by the id of its row; its roles are in P_USERS_ROLES.
 */
public class PUser
{
	private final Instance instance;
	private final Long id;

	public PUser(Instance instance, Long id)
	{
		this.instance = instance;
		this.id = id;
	}

	public Long getID()
	{
		return id;
	}

	/**
	 * Ends the current session, if any, and opens one for this user.
	 */
	public PSession login(String clientIP, HashMap headers, PSession current) throws PalioException
	{
		if (current != null)
			instance.removeSession(current);
		return new PSession(instance, this, clientIP, headers);
	}
}
