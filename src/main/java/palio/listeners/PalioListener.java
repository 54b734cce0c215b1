package palio.listeners;

/**
 * A listener started from the configuration. Implementations have a public (String name,
 * Properties configuration) constructor; close is called at shutdown.
 */
public interface PalioListener
{
	void close();
}
