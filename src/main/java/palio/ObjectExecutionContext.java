/*
 * Holds the state of one PObject run: the object, its call arguments and a map of named local
 * values. A clone shares the object and the argument array but gets its own copy of the locals.
 */
package palio;

import java.util.HashMap;

import palio.pelements.PObject;

public class ObjectExecutionContext
{
	private final PObject object;
	private final Object[] params;
	private final HashMap<String,Object> locals;

	public PObject getObject()
	{
		return object;
	}

	public Long getID()
	{
		return object.getID();
	}

	public String getCode()
	{
		return object.getCode();
	}

	public Object[] getParams()
	{
		return params;
	}

	public int getParamsCount()
	{
		// A null argument array counts as zero parameters.
		return params != null? params.length : 0;
	}

	public Object getLocal(String key)
	{
		// Returns null both for a key that is missing and for a key stored with a null value.
		return locals.get(key);
	}

	public void setLocal(String key, Object value)
	{
		locals.put(key, value);
	}

	public ObjectExecutionContext(PObject object, Object[] params)
	{
		this.object = object;
		this.params = params;
		this.locals = new HashMap<String,Object>();
	}

	private ObjectExecutionContext(PObject object, Object[] params, HashMap<String,Object> locals)
	{
		this.object = object;
		this.params = params;
		// This is a shallow copy: setLocal calls on either context no longer affect the other, but
		// the stored values themselves are still shared.
		this.locals = (HashMap<String,Object>)locals.clone();
	}

	/**
	 * Returns a copy sharing object and params, with a copied locals map.
	 */
	@Override
	public ObjectExecutionContext clone()
	{
		return new ObjectExecutionContext(this.object, this.params, this.locals);
	}
}
