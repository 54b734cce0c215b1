/*
 * Holds one portal object's code and tag, compiles it on first use and runs it. execute saves the
 * request's ObjectExecutionContext, installs one for this object and its args, and restores the
 * saved one in a finally block, so nested objects leave their caller's context intact. Objects of
 * language type 101 compile to a Groovy class and run as a Script whose binding holds every module
 * of the instance plus args. Any other type compiles the tag into a list that PalioCompiler runs.
 */
package palio.pelements;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.LinkedList;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;

import palio.Current;
import palio.Instance;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.groovy.SystemOutputDispatcher;
import palio.modules.core.Module;

/**
 * An object of the portal: a row of P_OBJECTS. TYPE_ID 1 is the page language, 101 Groovy.
 */
public class PObject
{
	/**
	 * Only LANGUAGE_GROOVY is tested in execute; every other type id, this one included, takes the
	 * compiled-tag path.
	 */
	public static final long LANGUAGE_PALIO = 1;
	public static final long LANGUAGE_GROOVY = 101;

	/** Sends System.out of running Groovy objects to the page; set by the servlet. */
	private static SystemOutputDispatcher outputDispatcher;

	private final Instance instance;
	private final Long id;
	private final String code;
	private final long languageTypeId;
	private final String tag;
	private final boolean compression;

	/**
	 * Both caches stay null until first use and are never cleared, so a changed tag or code needs
	 * a new PObject.
	 */
	private LinkedList compiled;
	private Class groovyClass;

	public PObject(Instance instance, Long id, String code, long languageTypeId, String tag, boolean compression)
	{
		this.instance = instance;
		this.id = id;
		this.code = code;
		this.languageTypeId = languageTypeId;
		this.tag = tag;
		this.compression = compression;
	}

	public static void setOutputDispatcher(SystemOutputDispatcher dispatcher)
	{
		outputDispatcher = dispatcher;
	}

	public Long getID()
	{
		return id;
	}

	public String getCode()
	{
		return code;
	}

	public long getLanguageTypeId()
	{
		return languageTypeId;
	}

	public String getTag()
	{
		return tag;
	}

	/** The page-language tag, compiled once. */
	public synchronized LinkedList getCompiled() throws PalioException
	{
		// A null tag compiles as an empty string; this method's lock on the object keeps the
		// compilation to one run.
		if (compiled == null)
			compiled = PalioCompiler.compileTag(tag == null ? "" : tag, compression);
		return compiled;
	}

	/** The Groovy class of the object, compiled once by the instance's GroovyEngine. */
	public Class getGroovyClass() throws PalioException
	{
		// The lock is the instance's shared GroovyEngine rather than this object, so Groovy
		// compilations of all objects of one instance happen one at a time.
		synchronized (instance.getGroovyEngine())
		{
			if (groovyClass == null)
			{
				try
				{
					groovyClass = instance.getGroovyEngine().compileToPalioClass(id, code, tag);
				}
				catch (ClassNotFoundException e)
				{
					// The message names the object through toString, as code followed by the id in
					// parentheses.
					throw new PalioException("Object " + this, e);
				}
			}
			return groovyClass;
		}
	}

	/**
	 * Runs the object with args as its parameters and gives what it returns.
	 */
	public Object execute(Object[] args) throws PalioException
	{
		Current current = Instance.getCurrent();
		current.counterCheck();
		ObjectExecutionContext previous = current.getObjectExecutionContext();
		current.setObjectExecutionContext(new ObjectExecutionContext(this, args));
		try
		{
			if (languageTypeId == LANGUAGE_GROOVY)
				return executeGroovy(args);
			return PalioCompiler.executeWithReturn(getCompiled());
		}
		finally
		{
			current.setObjectExecutionContext(previous);
		}
	}

	private Object executeGroovy(Object[] args) throws PalioException
	{
		Class cls = getGroovyClass();
		// A compiled class that is not a Script is never run; execute then returns null.
		if (!Script.class.isAssignableFrom(cls))
			return null;
		Binding binding = new Binding();
		for (Map.Entry<String, Module> e : instance.getModules().entrySet())
			binding.setVariable(e.getKey(), e.getValue());
		// args is set after the modules, so it replaces a module bound under that same name.
		binding.setVariable("args", args);
		Script script = InvokerHelper.createScript(cls, binding);
		// Redirection starts only when the servlet has set a dispatcher, and the finally block
		// stops it even when the script throws.
		if (outputDispatcher != null)
			outputDispatcher.startRedirection();
		try
		{
			return script.run();
		}
		catch (Throwable t)
		{
			// Every Throwable from the script, errors included, leaves as the result of
			// PalioException.putException.
			throw PalioException.putException(t);
		}
		finally
		{
			if (outputDispatcher != null)
				outputDispatcher.stopRedirection();
		}
	}

	public String toString()
	{
		return code + " (" + id + ")";
	}
}
