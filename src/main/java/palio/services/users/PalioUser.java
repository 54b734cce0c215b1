/*
 * Holds the instance and login shared by admins and designers. ServicePerInstanceMultiplexer uses
 * the instance to send a user's calls to that instance's service.
 */
package palio.services.users;

import palio.Instance;

import torn.omea.net.User;

/**
 * A user the designer services authorized for one instance.
 */
public abstract class PalioUser implements User
{
	private final Instance instance;
	private final String login;

	protected PalioUser(Instance instance, String login)
	{
		this.instance = instance;
		this.login = login;
	}

	public Instance getInstance()
	{
		return instance;
	}

	public String toString()
	{
		// A user is shown as login@instance, for example "anna@portal".
		return login + "@" + instance.getName();
	}
}
