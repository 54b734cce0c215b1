package palio.compiler;

import palio.Instance;
import palio.PalioException;

/**
 * Runs the object with the given code; its arguments become the object's parameters.
 */
public class PObjectByCodeCaller extends ParamsContainer
{
	private final String code;
	private final Object[] args;

	public PObjectByCodeCaller(String code, Object[] args)
	{
		this.code = code;
		this.args = args;
	}

	public Object execute() throws PalioException
	{
		Instance instance = Instance.getCurrent().getInstance();
		return instance.getObject(instance.getElementByCodeCache().getObject(code)).execute(prepareParams(args));
	}
}
