package palio;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import palio.config.ConfigurationUtils;
import palio.config.InstancesConfiguration;
import palio.listeners.PalioListener;

/**
 * This class represents the server of PAlio jPalio application.
 * Instance of this class handles all data that is common across all
 * PAlio modules.
 */
public class PalioServer
{
	/** Serwer główny. */
	private static GroupThread masterThread = new GroupThread("MasterThread", 10 * 1000, 1 * 1000);

	/** The server's one buffer of resources that imgbuff addresses give out once. */
	private static final PBuffer buffer = new PBuffer();

	/* global listeners list */
	private static final HashMap globalListeners = new HashMap(2);

	/**
	 * Returns null when the package manifest gives no Specification-Version.
	 */
	public static String getSpecificationVersion()
	{
		return PalioServer.class.getPackage().getSpecificationVersion();
	}

	public static PBuffer getBuffer()
	{
		return buffer;
	}

	/**
	 * Creates and initialise all created instances.
	 */
	public static void startAllInstances(Element mainConfig)
	{
		// starting main configuration instances
		Iterator it = ConfigurationUtils.getElements(mainConfig, "instance");
		if (it != null)
		{
			while (it.hasNext())
			{
				Element instanceElem = (Element) it.next();
				// Each instance is started in its own try, so one failure does not stop the rest.
				// Failures from the main configuration are dropped without logging.
				try
				{
					InstancesConfiguration.startInstanceFromDOM(instanceElem, instanceElem.getAttribute("name"), "main configuration file");
				}
				catch(Throwable t)
				{
					// errors are ignored here
				}
			}
		}
		// starting instance xml files
		File[] files = InstancesConfiguration.getAllFiles();
		for(int i=0; i<files.length; i++)
		{
			File f = files[i];
			String instanceName = InstancesConfiguration.getDefaultInstanceName(f);
			// Failures from instance files are logged under the instance name derived from the
			// file.
			try
			{
				Document instanceFile = ConfigurationUtils.loadDocumentFromFile(f);
				InstancesConfiguration.startInstanceFromDOM(instanceFile.getDocumentElement(), instanceName, f.getName());
			}
			catch (Throwable t)
			{
				Logger.error("Error during creating instance " + instanceName, t);
			}
		}

		// Logs memory figures around a collection every 10 minutes (600,000 ms).
		registerMethod(Logger.class, "memoryLogGC", null, 10 * 60 * 1000);
	}

	/**
	 * Main jPalio shutdown method.
	 */
	public static void shutdownAllInstances()
	{
		Iterator iter = Instance.getInstanceNames().iterator();
		while (iter.hasNext())
		{
			String instanceName = (String)iter.next();
			// An exception from one close ends the loop, and later instances are not closed.
			Instance.getInstance(instanceName).close();
			Logger.info(new StringBuffer(56).append("Instance ").append(instanceName).append(" closed.").toString());
		}
	}

	/**
	 *
	 * @param listenerName
	 * @param listenerConfiguration
	 * @throws PalioException
	 */
	public static synchronized void startGlobalListener(String listenerName, Properties listenerConfiguration) throws PalioException
	{
		try
		{
			/* loading listener class */

			Class listnClass = Class.forName(listenerConfiguration.getProperty("class"));
			// The "class" property must name a PalioListener with a public (String, Properties)
			// constructor.
			if(!PalioListener.class.isAssignableFrom(listnClass))
				throw new PalioException(Messages.getLabel("Error.WrongListener"));

			/* creating listener instance */

			Constructor listener = listnClass.getConstructor(new Class[] {String.class, Properties.class});
			// Starting a listener under an existing name replaces the earlier map entry.
			globalListeners.put(listenerName, listener.newInstance(new Object[] { listenerName, listenerConfiguration }));
		}
		catch(ClassNotFoundException e)
		{
			throw new PalioException(Messages.getLabel("Error.NotFoundListener") + listenerName);
		}
		catch(Exception e)
		{
			// This also catches the wrong-type PalioException thrown above and rewraps it under
			// the "Error.Listener" label.
			throw new PalioException(Messages.getLabel("Error.Listener") + listenerName + ": ", e);
		}
	}
	public static synchronized void shutdownGlobalListeners()
	{
		Iterator it = globalListeners.values().iterator();
		while (it.hasNext())
		{
			((PalioListener) it.next()).close();
		}
		// Cleared only after every close succeeds. A close that throws leaves all entries in
		// place.
		globalListeners.clear();
	}

	/**
	 * Rejestruje metodę, do której wywołania będzie parametryzowane cyklicznie co określony
	 * czas.
	 */
	public static void registerMethod(Object obj, String signature, Instance instance, long repeatTime)
	{
		masterThread.registerMethod(obj, signature, instance, repeatTime);
	}

	/**
	 * Anuluje rejestrację metody obiektu
	 */
	public static void unregisterMethod(Object obj)
	{
		masterThread.unregisterMethod(obj);
	}
}
