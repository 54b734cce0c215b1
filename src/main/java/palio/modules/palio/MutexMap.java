package palio.modules.palio;

import java.util.HashMap;

/**
 * One Mutex per key, shared by all who ask for that key; the name tells what the map guards. With removeUnused, a mutex is dropped
 * once its last user disposes of it.
 */
public class MutexMap
{
	private final boolean removeUnused;
	private final HashMap<Object, Mutex> map = new HashMap<Object, Mutex>();

	public MutexMap(String name, boolean removeUnused)
	{
		this.removeUnused = removeUnused;
	}

	public synchronized Mutex getLock(Object key)
	{
		Mutex m = map.get(key);
		if (m == null)
		{
			m = new Mutex(key);
			map.put(key, m);
		}
		m.users++;
		return m;
	}

	public synchronized void disposeLock(Mutex mutex)
	{
		if (--mutex.users <= 0 && removeUnused)
			map.remove(mutex.key);
	}
}
