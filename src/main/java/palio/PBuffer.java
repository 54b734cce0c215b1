/*
 * Keeps resources under hard-to-guess, one-time keys: put stores a PBufferedResource and returns
 * its key, and get returns it once and removes it. Each entry is stamped when it is added. purge,
 * which every constructed buffer registers with PalioServer to run each minute, drops entries
 * older than five minutes, so an unfetched key lapses between about five and six minutes after
 * put.
 */
package palio;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import palio.modules.Page;
import palio.pelements.buffered.PBufferedResource;

public class PBuffer
{
	/**
	 * Five minutes in milliseconds, compared with the time elapsed since each entry's add time.
	 */
	private static final long decayTime = 5 * 60 * 1000;

	class POWrapper
	{
		Object obj;
		Date addTime;

		public POWrapper(Object obj)
		{
			this.addTime = new Date();
			this.obj = obj;
		}

		public Date getAddTime()
		{
			return this.addTime;
		}
	
		public Object getObj()
		{
			return this.obj;
		}
	}

	private HashMap buffer;
	private int counter;
	private final SecureRandom random = new SecureRandom();

	public PBuffer()
	{
		this.buffer = new HashMap();
		this.counter = 0;
		PalioServer.registerMethod(this, "purge", null, 60 * 1000);
	}

	public synchronized String put(PBufferedResource pbr)
	{
		// Keys are a running counter, which keeps them apart, and a random part, so that no key can
		// be guessed from another: "0-5f1c…", "1-a03e…", …
		String URL = this.counter++ + "-" + Long.toHexString(random.nextLong());
		buffer.put(URL, new POWrapper(pbr));

		return URL;
	}

	public int size()
	{
		return buffer.size();
	}

	public synchronized Object get(String URL)
	{
		// Retrieval is one-shot: the entry is removed. An unknown or already-fetched key gives null.
		POWrapper wrapper = (POWrapper) buffer.remove(URL);
		return wrapper != null ? wrapper.getObj() : null;
	}

	public synchronized void remove(String URL)
	{
		buffer.remove(URL);
	}

	public synchronized void clear()
	{
		buffer.clear();
	}

	/**
	 * Reports the state as text, not as a boolean.
	 */
	public String isEmpty()
	{
		if(buffer.isEmpty())
			return "Is empty";
		else
			return "Is not empty";
	}

	public synchronized void purge()
	{
		long now = System.currentTimeMillis();

		// The keys are copied to an array first, so entries can be removed while the loop walks
		// over them without disturbing the map's own key iteration.
		Object[] keys = buffer.keySet().toArray();
		POWrapper obj;
		for(int i=0; i < keys.length; i++)
		{
			Object key = keys[i];
			obj = (POWrapper)buffer.get(key);
			// The comparison is strict: an entry exactly five minutes old stays until the next
			// run.
			if(obj != null && ((now - obj.getAddTime().getTime()) > decayTime))
				buffer.remove(key);
		}
	}

	public static String bufURL(String url)
	{
		// Delegates to Page.bufURL.
		return Page.bufURL(url);
	}

	public static String bufURL(String url, boolean useQueryHost)
	{
		return Page.bufURL(url, useQueryHost);
	}
}
