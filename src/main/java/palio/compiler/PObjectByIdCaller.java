package palio.compiler;

import palio.Instance;
import palio.PalioException;

/**
 * Runs the object with the given id; its arguments become the object's parameters.
 */
public class PObjectByIdCaller extends ParamsContainer
{
	private final Long id;
	private final Object[] args;

	public PObjectByIdCaller(Long id, Object[] args)
	{
		this.id = id;
		this.args = args;
	}

	public Object execute() throws PalioException
	{
		return Instance.getCurrent().getInstance().getObject(id).execute(prepareParams(args));
	}
}
