package palio;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the server's messages, read from palio/messages.properties.
 */
public class Messages
{
	private static final ResourceBundle bundle = ResourceBundle.getBundle("palio.messages");

	/**
	 * An unknown key gives the key itself.
	 */
	public static String getLabel(String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
}
