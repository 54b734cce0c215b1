/*
 * Runs periodic calls on one daemon thread: registerMethod resolves a no-argument method by name
 * and adds an entry, and run sleeps on the entry list until the earliest due time, then invokes
 * the due entries outside the lock. The entry list is the shared state, and its monitor guards
 * every change and also serves as the wake-up signal, so a new registration makes the sleep be
 * recomputed. The thread starts in the constructor, so methods can be registered as soon as it
 * returns.
 */
package palio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * One daemon thread that calls registered methods by name, each every repeatTime ms. A Class
 * target means a static method of that class. A failure is logged and the next round goes on.
 */
public class GroupThread extends Thread
{
	private static class Entry
	{
		Object target;
		Method method;
		Instance instance;
		long repeatTime;
		long nextRun;
	}

	private final LinkedList<Entry> entries = new LinkedList<Entry>();

	/** Sleep when nothing is due soon, and the shortest sleep between two rounds, in ms. */
	private final long maxSleep;
	private final long minSleep;

	public GroupThread(String name, long maxSleep, long minSleep)
	{
		super(name);
		this.maxSleep = maxSleep;
		this.minSleep = minSleep;
		setDaemon(true);
		start();
	}

	private static Method findMethod(Object obj, String methodName)
	{
		// Walks from the class up through its superclasses, so inherited and private methods are
		// found. getDeclaredMethod with no parameter types matches only a no-argument method, and
		// null comes back when no class has one.
		Class cls = obj instanceof Class ? (Class) obj : obj.getClass();
		for (; cls != null; cls = cls.getSuperclass())
		{
			try
			{
				Method m = cls.getDeclaredMethod(methodName);
				m.setAccessible(true);
				return m;
			}
			catch (NoSuchMethodException e)
			{
				// try the superclass
			}
		}
		return null;
	}

	public void registerMethod(Object obj, String methodName, Instance instance, long repeatTime)
	{
		Method m = findMethod(obj, methodName);
		if (m == null)
		{
			Logger.error(instance, "GroupThread: no method " + methodName + " in " + obj);
			return;
		}
		Entry e = new Entry();
		e.target = obj;
		e.method = m;
		e.instance = instance;
		e.repeatTime = repeatTime;
		// The first call comes one full period after registration, not at once.
		e.nextRun = System.currentTimeMillis() + repeatTime;
		synchronized (entries)
		{
			entries.add(e);
			entries.notifyAll();
		}
	}

	public void unregisterMethod(Object obj)
	{
		synchronized (entries)
		{
			for (Iterator<Entry> it = entries.iterator(); it.hasNext();)
				if (it.next().target == obj)
					it.remove();
		}
	}

	public void run()
	{
		for (;;)
		{
			LinkedList<Entry> due = new LinkedList<Entry>();
			synchronized (entries)
			{
				long now = System.currentTimeMillis();
				long next = now + maxSleep;
				for (Entry e : entries)
					next = Math.min(next, e.nextRun);
				try
				{
					// The wait lasts at least minSleep even when an entry is overdue, and at most
					// maxSleep when nothing is due sooner: with maxSleep 60000 and an entry due in
					// 5000 it waits 5000. An interrupt ends the thread.
					entries.wait(Math.max(minSleep, next - now));
				}
				catch (InterruptedException ex)
				{
					return;
				}
				now = System.currentTimeMillis();
				for (Entry e : entries)
					if (e.nextRun <= now)
					{
						// The next run counts from the moment this round saw the entry due, so a
						// late round pushes later runs back too.
						e.nextRun = now + e.repeatTime;
						due.add(e);
					}
			}
			// Runs after the lock is released, so a slow method does not hold up registerMethod or
			// unregisterMethod.
			for (Entry e : due)
				call(e);
		}
	}

	private void call(Entry e)
	{
		if (e.instance != null)
			Instance.setCurrent(new Current(e.instance));
		try
		{
			// A null receiver makes Method.invoke call the static method.
			e.method.invoke(e.target instanceof Class ? null : e.target);
		}
		catch (InvocationTargetException ex)
		{
			Logger.error(e.instance, "Periodic method " + e.method.getName() + " failed", ex.getTargetException());
		}
		catch (Throwable ex)
		{
			Logger.error(e.instance, "Periodic method " + e.method.getName() + " failed", ex);
		}
		finally
		{
			if (e.instance != null)
			{
				e.instance.clearThreadResources();
				Instance.setCurrent(null);
			}
		}
	}
}
