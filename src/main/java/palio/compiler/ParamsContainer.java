package palio.compiler;

import palio.PalioException;

/**
 * Evaluates compiled arguments when a call runs: nested calls are run, arrays are built anew,
 * anything else is passed as it is.
 */
public abstract class ParamsContainer
{
	protected Object prepareParam(Object param) throws PalioException
	{
		if (param instanceof MethodCaller)
			return ((MethodCaller) param).invoke();
		if (param instanceof PObjectByIdCaller)
			return ((PObjectByIdCaller) param).execute();
		if (param instanceof PObjectByCodeCaller)
			return ((PObjectByCodeCaller) param).execute();
		if (param instanceof Object[])
			return prepareParams((Object[]) param);
		return param;
	}

	protected Object[] prepareParams(Object[] params) throws PalioException
	{
		if (params == null)
			return null;
		Object[] values = new Object[params.length];
		for (int i = 0; i < params.length; i++)
			values[i] = prepareParam(params[i]);
		return values;
	}
}
