package palio.compiler;

import palio.PalioException;

/**
 * Carries the value of a return out of the running object.
 */
public class ReturnException extends PalioException
{
	private final Object value;

	public ReturnException(Object value)
	{
		super("return");
		this.value = value;
	}

	public Object getReturnedValue()
	{
		return value;
	}
}
