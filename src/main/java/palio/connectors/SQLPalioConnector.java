/*
 * Lists the portal's objects by reading their ids from p_objects in ascending order and resolving
 * each id through the owning instance.
 */
package palio.connectors;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;
import palio.pelements.PObject;

/**
 * An SQL connector that holds the portal's own tables (pages, objects, media, ...).
 */
public abstract class SQLPalioConnector extends SQLConnector
{
	SQLPalioConnector(String name, Properties info)
	{
		super(name, info);
	}

	public PObject[] getAllObjects() throws PalioException
	{
		LinkedList rows = read("select id from p_objects order by id");
		PObject[] objects = new PObject[rows.size()];
		int i = 0;
		for (Iterator it = rows.iterator(); it.hasNext();)
			objects[i++] = instance.getObject((Long) ((Object[]) it.next())[0]);
		return objects;
	}
}
