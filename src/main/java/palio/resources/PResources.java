package palio.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts used before an instance is known, read from palio/resources/labels.properties.
 */
public class PResources
{
	private static final ResourceBundle bundle = ResourceBundle.getBundle("palio.resources.labels");

	public static String get(String key)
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
