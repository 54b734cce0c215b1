package palio.services;

import java.util.HashSet;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.GenericServer;
import torn.omea.net.User;

/**
 * Authorizes the users of a designer server. The credentials are {instance, login, password}:
 * an admin registered in the instance's configuration, or a DS_USERS row that is not locked,
 * with the system ids of its DS_ROLES as roles, read at each login.
 */
public abstract class AbstractServiceProvider implements GenericServer.UserProvider
{
	public User authorize(Object credentials) throws OmeaException
	{
		Object[] c = (Object[]) credentials;
		Instance instance = Instance.getInstance((String) c[0]);
		String login = (String) c[1];
		String password = (String) c[2];
		if (instance == null || login == null || password == null)
			throw new OmeaException("Authorization failed");
		if (instance.checkAdmin(login, password))
			return new AdminUser(instance, login);
		try
		{
			Object[] row = instance.getPalioConnector().readLine("select id, password, locked from ds_users where login = ?", new Object[] {login});
			if (row == null || !password.equals(row[1]) || "Y".equals(row[2]))
				throw new OmeaException("Authorization failed");
			Set<String> roles = new HashSet<String>();
			for (Object r : instance.getPalioConnector().read("select system_id from ds_roles where ds_user_id = ?", new Object[] {row[0]}))
				roles.add((String) ((Object[]) r)[0]);
			return new DesignerUser(instance, login, (Long) row[0], roles);
		}
		catch (PalioException e)
		{
			throw new OmeaException(e);
		}
	}

	/** Logins are read at each login, so no authorized designer is kept to be forgotten. */
	public void clearAuthorizationCache(Instance instance)
	{
	}
}
