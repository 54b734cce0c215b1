package palio.pelements;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import palio.Instance;
import palio.PalioException;

/**
 * A session of a visitor: a row of P_SESSIONS, found again by its id and key.
 */
public class PSession
{
	private static final SecureRandom random = new SecureRandom();

	private final Instance instance;
	private final Long id;
	private final String key;
	private final Long userID;
	private final String clientIP;
	private long lastAccess;

	/**
	 * Creates and stores a new session. The request headers named in the instance's session
	 * header map are stored in their columns.
	 */
	public PSession(Instance instance, PUser user, String clientIP, HashMap headers) throws PalioException
	{
		this.instance = instance;
		this.id = instance.getPalioConnector().getSequence("p_sessions_s");
		this.key = new BigInteger(64, random).toString(16);
		this.userID = user != null ? user.getID() : null;
		this.clientIP = clientIP;
		this.lastAccess = System.currentTimeMillis();
		instance.getPalioConnector().write(
				"insert into p_sessions(id, session_key, user_id, client_ip, last_access) values (?, ?, ?, ?, ?)",
				new Object[] {id, key, userID, clientIP, new Date(lastAccess)});
		Map<String, String> columns = instance.getSessionHeaderMap();
		if (columns != null && headers != null)
			for (Map.Entry<String, String> e : columns.entrySet())
				instance.getPalioConnector().write("update p_sessions set " + e.getValue() + " = ? where id = ?",
						new Object[] {headers.get(e.getKey().toLowerCase()), id});
		instance.putSession(this);
	}

	/**
	 * A session read back from P_SESSIONS.
	 */
	public PSession(Instance instance, Long id, String key, Long userID, String clientIP, Date lastAccess)
	{
		this.instance = instance;
		this.id = id;
		this.key = key;
		this.userID = userID;
		this.clientIP = clientIP;
		this.lastAccess = lastAccess != null ? lastAccess.getTime() : System.currentTimeMillis();
	}

	/**
	 * Marks the session used by the request now running.
	 */
	public void activate() throws PalioException
	{
		lastAccess = System.currentTimeMillis();
		instance.getPalioConnector().write("update p_sessions set last_access = ? where id = ?",
				new Object[] {new Date(lastAccess), id});
	}

	public Long getID()
	{
		return id;
	}

	public String getKey()
	{
		return key;
	}

	public Long getUserID()
	{
		return userID;
	}

	public String getClientIP()
	{
		return clientIP;
	}

	/** True when the session was last used more than timeout minutes ago; -1 never expires. */
	public boolean isExpired(long timeout)
	{
		return timeout >= 0 && System.currentTimeMillis() - lastAccess > timeout * 60000L;
	}
}
