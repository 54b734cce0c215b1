package palio.services.users;

import java.util.Set;

import palio.Instance;

/**
 * A designer: a row of DS_USERS, with the system ids of its DS_ROLES as roles.
 */
public class DesignerUser extends PalioUser
{
	private final Long id;
	private final Set<String> roles;

	public DesignerUser(Instance instance, String login, Long id, Set<String> roles)
	{
		super(instance, login);
		this.id = id;
		this.roles = roles;
	}

	public Long getId()
	{
		return id;
	}

	public boolean hasRole(String role)
	{
		return roles.contains(role);
	}

	public boolean hasAnyRole(String... roles)
	{
		for (String role : roles)
			if (hasRole(role))
				return true;
		return false;
	}
}
