package palio.services.users;

import palio.Instance;

/**
 * An administrator registered in the instance's configuration.
 */
public class AdminUser extends PalioUser
{
	public AdminUser(Instance instance, String login)
	{
		super(instance, login);
	}
}
