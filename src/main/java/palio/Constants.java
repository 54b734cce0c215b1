package palio;

/**
 * Constants shared by the script modules.
 */
public interface Constants
{
	Long LONG_ZERO = new Long(0);
	Long LONG_ONE = new Long(1);

	/** Script name of the time module. */
	String PALIO_MODULE_TIME = "time";
}
