package palio.modules.palio;

/**
 * A monitor handed out by a MutexMap; it counts its users.
 */
public class Mutex
{
	final Object key;
	int users;

	Mutex(Object key)
	{
		this.key = key;
	}
}
