package palio;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import palio.modules.core.Module;

/**
 * Keeps the script modules by name. Each module class registers itself from its static block;
 * every instance gets one module object per name.
 */
public class ModuleManager
{
	private static final HashMap<String, Class> modules = new HashMap<String, Class>();
	private static final HashMap<Class, String> names = new HashMap<Class, String>();
	private static final String[] BUILT_IN = {"palio", "page", "sql", "time"};

	static
	{
		// Loading the classes runs their static blocks, which register them.
		String[] classes = {"palio.modules.Palio", "palio.modules.Page", "palio.modules.Sql", "palio.modules.Time"};
		for (int i = 0; i < classes.length; i++)
		{
			try
			{
				Class.forName(classes[i]);
			}
			catch (ClassNotFoundException e)
			{
				Logger.error("Module class not found: " + classes[i], e);
			}
		}
	}

	public static synchronized void registerModule(String name, Class cls, int apiVersion)
	{
		modules.put(name, cls);
		names.put(cls, name);
	}

	public static synchronized String getNameForClass(Class cls)
	{
		return names.get(cls);
	}

	/**
	 * Builds the module objects of an instance: the built-in ones and those of its &lt;module&gt;
	 * entries, whose "class" property names the module class.
	 */
	static HashMap<String, Module> createModules(Instance instance, Map<String, Properties> config) throws Exception
	{
		HashMap<String, Class> classes = new HashMap<String, Class>();
		synchronized (ModuleManager.class)
		{
			for (int i = 0; i < BUILT_IN.length; i++)
				classes.put(BUILT_IN[i], modules.get(BUILT_IN[i]));
		}
		if (config != null)
			for (Map.Entry<String, Properties> entry : config.entrySet())
			{
				Class cls = Class.forName(entry.getValue().getProperty("class"));
				registerModule(entry.getKey(), cls, 0);
				classes.put(entry.getKey(), cls);
			}
		HashMap<String, Module> result = new HashMap<String, Module>();
		for (Map.Entry<String, Class> entry : classes.entrySet())
			result.put(entry.getKey(), (Module) entry.getValue().getConstructor(Instance.class).newInstance(instance));
		return result;
	}
}
