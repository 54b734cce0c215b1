package palio.compiler;

import java.util.LinkedList;

/**
 * A compiled block of the page language.
 */
public class PalioCode
{
	public final LinkedList code;

	public PalioCode(LinkedList code)
	{
		this.code = code;
	}
}
