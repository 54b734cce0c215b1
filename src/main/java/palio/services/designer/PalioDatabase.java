/*
 * Maps the designer's metadata pools onto database tables reached through an SQL connector. The
 * constructor binds each pool name from the PalioMetaData singleton to a table, then maps that
 * pool's attributes and references to columns. Some table names appear twice. P_OBJECTS backs both
 * "objects" and "object tags", and p_media backs both "media" and "media contents", so that large
 * text or byte content is read through a separate pool that points at the same row ID. Pair pools
 * and the String-keyed globals pool are built as explicit SQLTable instances, because their
 * identity is not a plain ID.
 */
package palio.services.designer;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.sql.SQLTable;

public class PalioDatabase extends SQLConnectorDatabase
{

	/**
	 * Every pool name used here must already be declared by PalioMetaData, since the tables are
	 * resolved against that metadata. Where an attribute name and its column differ (for example
	 * displayName and display_name), the two-argument form names the column explicitly.
	 */
	public PalioDatabase(SQLConnector connector)
	{
		super(PalioMetaData.getInstance(), connector);
		SQLTable types = addSimpleTable("types", "P_TREE_TYPES");
		types.generic("name");
		types.generic("description");
		types.generic("code");
		types.mapReference("parent", "parent_id");
		SQLTable pages = addSimpleTable("pages", "P_PAGES");
		pages.generic("name");
		pages.generic("code");
		pages.mapReference("type", "p_tree_type_id");
		pages.mapReference("body", "p_object_id_body");
		pages.mapReference("header", "p_object_id_header");
		pages.mapReference("mimeType", "p_mime_type_id");
		pages.generic("protected", "IS_PROTECTED");
		pages.generic("noChecksum", "NO_CHECKSUM");
		pages.generic("binary", "IS_BINARY");
		SQLTable objectTypes = addSimpleTable("object-types", "P_OBJECT_TYPES");
		objectTypes.generic("name");
		SQLTable objects = addSimpleTable("objects", "P_OBJECTS");
		objects.generic("name");
		objects.generic("code");
		objects.generic("description");
		objects.generic("compression");
		objects.mapReference("type", "P_TREE_TYPE_ID");
		// The tag reference maps onto the row's own ID column. An object and its tag therefore
		// share a row, and the tag's content column is read through the "object tags" pool
		// declared below.
		objects.mapPhantom("tag", "ID");
		objects.mapReference("object-type", "TYPE_ID");
		// This is a second mapping of P_OBJECTS that carries only the large text column. Its
		// master reference maps back to the same ID, mirroring the two-way tag and master
		// references in the metadata.
		SQLTable objectTags = addSimpleTable("object tags", "P_OBJECTS");
		objectTags.largeText("content", "tag");
		objectTags.mapPhantom("master", "ID");
		SQLTable mimeTypes = addSimpleTable("mime types", "p_mime_types");
		mimeTypes.generic("name");
		mimeTypes.generic("value");
		SQLTable media = addSimpleTable("media", "p_media");
		media.generic("name");
		media.generic("code");
		media.generic("fileName", "file_name");
		media.generic("description");
		media.timestamp("lastUpdated", "LAST_UPDATED");
		media.generic("docSize", "DOC_SIZE");
		media.mapReference("type", "P_TREE_TYPE_ID");
		media.mapReference("mimeType", "p_mime_type_id");
		// The same row-sharing scheme as objects and object tags applies here: content resolves
		// through ID to the "media contents" mapping of p_media, which holds only the large byte
		// column.
		media.mapPhantom("content", "ID");
		SQLTable mediaContents = addSimpleTable("media contents", "p_media");
		mediaContents.largeBytes("content", "content");
		mediaContents.mapPhantom("master", "ID");
		SQLTable privs = addSimpleTable("privs", "p_privs");
		privs.generic("name");
		privs.generic("description");
		// A pair pool has no single ID column, so the table is built over the pool directly,
		// registered, and given an identity made of the two foreign-key columns.
		SQLTable pagesPrivs = new SQLTable(metadata.getPool("pages privs"), "p_pages_privs");
		addTable(pagesPrivs);
		pagesPrivs.mapPairIdentity("page", "p_page_id", "priv", "p_priv_id");
		SQLTable roles = addSimpleTable("roles", "p_roles");
        roles.generic("name");
        roles.generic("displayName", "display_name");
        roles.generic("description");
        SQLTable privsRoles = new SQLTable(metadata.getPool("privs roles"), "p_privs_roles");
        addTable(privsRoles);
        privsRoles.mapPairIdentity("priv", "p_priv_id", "role", "p_role_id");
		SQLTable taskGroups = addSimpleTable("tasks-groups", "P_TASK_GROUPS");
		taskGroups.generic("description");
		taskGroups.generic("name");
		SQLTable tasks = addSimpleTable("tasks", "P_TASKS");
		tasks.generic("name");
		tasks.generic("active");
		tasks.generic("period");
		tasks.generic("description");
		tasks.mapReference("object", "object_id");
		tasks.mapReference("group", "group_id");
		tasks.timestamp("startDate", "start_date");
		// The globals pool is keyed by its name rather than a numeric ID. The identity handler is
		// therefore built from the pool's key class, which is String in PalioMetaData; the cast to
		// SimplePool is needed to reach getKeyClass.
		SQLTable globals = new SQLTable(metadata.getPool("globals"), "P_GLOBAL_PARAMS");
		addTable(globals);
		globals.mapSimpleIdentity("name", handler_generic(((SimplePool)
				metadata.getPool("globals")).getKeyClass()));
		globals.generic("value");
		globals.generic("default_value");
		globals.generic("description");
		SQLTable patches = addSimpleTable("patches", "DS_PATCHES");
		patches.generic("name");
		patches.generic("description");
		patches.mapReference("parent", "parent_id");
		patches.timestamp("startDate", "start_date");
		patches.timestamp("endDate", "end_date");
		SQLTable dsUsers = addSimpleTable("designer-users", "DS_USERS");
		dsUsers.generic("login");
		dsUsers.date("createDate", "create_date");
		dsUsers.generic("firstName", "first_name");
		dsUsers.generic("lastName", "last_name");
		dsUsers.generic("description");
		dsUsers.generic("locked");
		SQLTable dsRoles = addSimpleTable("designer-roles", "DS_ROLES");
		dsRoles.mapReference("user", "ds_user_id");
		dsRoles.generic("systemId", "system_id");
		SQLTable dsUsersTypes = new SQLTable(metadata.getPool("designer-users-types"), "DS_USERS_TYPES");
		addTable(dsUsersTypes);
		dsUsersTypes.mapPairIdentity("user", "DS_USER_ID", "type", "P_TREE_TYPE_ID");
		SQLTable history = addSimpleTable("designer-history", "DS_HISTORY");
		history.generic("objectPool", "object_pool");
		history.generic("objectID", "object_id");
		history.generic("operationType", "OPERATION_TYPE");
		history.timestamp("operationDate", "OPERATION_DATE");
		history.mapReference("patch", "PATCH_ID");
		history.mapReference("user", "USER_ID");
	}


}
