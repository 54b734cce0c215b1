/*
 * Registers the versions pool on P_VERSIONS, keyed by its ID column. Each attribute of
 * VersionerMetaData is tied to its column, so the SQL context can read and write versions through
 * these descriptions.
 */
package palio.services.portal.agents;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.server.sql.SQLTable;

/**
 * The versioner's pools in the table P_VERSIONS.
 */
public class VersionerDatabase extends SQLConnectorDatabase
{
	public VersionerDatabase(SQLConnector connector)
	{
		super(VersionerMetaData.getInstance(), connector);
		SQLTable versions = addSimpleTable("versions", "P_VERSIONS");
		versions.generic("objectPool", "object_pool");
		versions.generic("objectID", "object_id");
		versions.generic("description");
		versions.timestamp("versionDate", "version_date");
		versions.generic("author");
		// The content column holds the version's bytes, which VersionerAgent reads back directly.
		versions.largeBytes("content", "content");
	}
}
