package palio.config;

import java.io.File;

import org.w3c.dom.Element;

import palio.Logger;

/**
 * Server-wide settings: the base directory and the main configuration (config.xml in it).
 */
public class PalioConfig
{
	private static File baseDir;
	private static String charset = "UTF-8";

	public static File getBaseDir()
	{
		return baseDir;
	}

	public static String getCharset()
	{
		return charset;
	}

	/**
	 * Reads baseDir/config.xml: &lt;charset name=""/&gt; and &lt;log dir="" pattern="" level=""
	 * roll=""/&gt;, whose settings go to Logger. Returns its root element.
	 */
	public static Element load(File dir) throws Exception
	{
		baseDir = dir;
		Element main = ConfigurationUtils.loadDocumentFromFile(new File(dir, "config.xml")).getDocumentElement();
		String[] arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(main, "charset"), new String[] {"name"});
		if (ConfigurationUtils.isFilled(arr[0])) charset = arr[0];
		arr = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(main, "log"), new String[] {"dir", "pattern", "level", "roll"});
		if (ConfigurationUtils.isFilled(arr[0])) Logger.setLogsDirectory(new File(dir, arr[0]));
		if (ConfigurationUtils.isFilled(arr[1])) Logger.setDefaultPattern(arr[1]);
		if (ConfigurationUtils.isFilled(arr[2])) Logger.setDefaultLevel(arr[2]);
		if (ConfigurationUtils.isFilled(arr[3])) Logger.setLogFileAppender(arr[3]);
		return main;
	}
}
