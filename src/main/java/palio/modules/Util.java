package palio.modules;

/**
 * Helpers for the request handling.
 */
public class Util
{
	/**
	 * The file name without its directory, for "/" and "\" paths alike.
	 */
	public static String removePath(String fileName)
	{
		if (fileName == null)
			return null;
		int i = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(i + 1);
	}
}
