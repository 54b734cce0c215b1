/*
 * Declares the designer's data schema as named pools, each with typed attributes and references to
 * other pools, built once as an eagerly created singleton. The constructor runs the create methods
 * in an order where later ones look up earlier pools by name, for example "types", "mime types",
 * "objects", "privs" and "tasks-groups". The static accessors fetch pools by those names and cast
 * them to the type their creation produced. PalioDatabase uses the same pool names to map each
 * pool onto SQL columns.
 */
package palio.services.designer;

import java.math.BigInteger;
import java.util.Date;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

public class PalioMetaData extends StandardContextMetaData
{

    static final long serialVersionUID = -3238086100140334444L;
    private static final ContextMetaData instance = new PalioMetaData();

    public static ContextMetaData getInstance()
    {
        return instance;
    }

    /**
     * The order matters. Types must precede any pool built with useType, and mime types must
     * precede pages and media. Objects must precede pages and tasks. Privs, created inside
     * createPages, must precede createRoles.
     */
    private PalioMetaData()
    {
        super("palio.designer");
        createTypes();
        createDictionary("mime types", Long.class);
        createObjects();
        createPages();
        createRoles();
        createMedia();
        createTasks();
        createGlobals();
        createDesignerEnvironment();
    }

    /**
     * Types form a tree through the parent reference, which PalioDatabase maps to parent_id.
     */
    private void createTypes()
    {
        StandardPool pool = createSimplePool("types", Long.class);
        pool.addParentReference();
        pool.addAttribute("name", String.class);
        pool.addAttribute("code", String.class);
        pool.addAttribute("description", String.class);
    }

    /**
     * This builds a Long-keyed pool whose factory wraps the standard cubeFactory to prefill new
     * objects. The name is set to defaultName when that is not null, and code is set to
     * "NEW_ELEMENT" when useCodes is true. For example, the call for "tasks" passes useCodes
     * false, so a new task gets a default name but no code. useType requires the "types" pool to
     * exist already.
     */
    private StandardPool createPalioPool(String name, final String defaultName,
            boolean useType, boolean useDescriptions, final boolean useCodes)
    {
        SimplePool pool = createSimplePool(name, Long.class, new OmeaObjectFactory()
        {
            public OmeaObject createObject(OmeaObjectId id, boolean defaults)
                    throws OmeaException
            {
                OmeaObject result =
                        StandardPool.cubeFactory.createObject(id, defaults);
                if (defaultName != null)
                    result.setAttribute("name", defaultName);
                if (useCodes)
                    result.setAttribute("code", "NEW_ELEMENT");
                return result;
            }

            // Signing is delegated unchanged, so only creation differs from a plain standard pool.
            public void signObject(OmeaObject omeaObject)
            {
                StandardPool.cubeFactory.signObject(omeaObject);
            }

        });
        pool.addAttribute("name", String.class);
        if (useType)
        {
            pool.addReference("type",
                    (StandardPool) getPool("types"));
        }
        if (useDescriptions)
            pool.addAttribute("description", String.class);
        if (useCodes)
            pool.addAttribute("code", String.class);
        return pool;
    }

    /**
     * An object's content lives in a separate "object tags" pool. The two pools reference each
     * other through tag and master, so objectTags is created before objects can reference it.
     */
    private void createObjects()
    {
        StandardPool objectTypes = createSimplePool("object-types", Long.class);
        objectTypes.addAttribute("name", String.class, true);
        StandardPool objects = createPalioPool("objects", "Nowy obiekt", true, true, true);
        StandardPool objectTags = createSimplePool("object tags", Long.class);
        objects.addReference("tag", objectTags, true);
        objects.addAttribute("compression", Boolean.class);
        objects.addReference("object-type", objectTypes);
        objectTags.addAttribute("content", String.class);
        objectTags.addReference("master", objects, true);
    }

    /**
     * Pages point to objects twice, once as header and once as body, plus a mime type. Privs are
     * declared here and joined to pages in a pair pool whose members are named page and priv.
     */
    private void createPages()
    {
        StandardPool pages = createPalioPool("pages", "Nowa strona", true, true, true);
        pages.addReference("header", (StandardPool) getPool("objects"));
        pages.addReference("body", (StandardPool) getPool("objects"));
        pages.addReference("mimeType", (StandardPool) getPool("mime types"));
        pages.addAttribute("protected", Boolean.class);
        pages.addAttribute("noChecksum", Boolean.class);
        pages.addAttribute("binary", Boolean.class);
        StandardPool privs = createSimplePool("privs", Long.class);
        privs.addAttribute("name", String.class);
        privs.addAttribute("description", String.class);
        createPairPool("pages privs", pages, privs, "page", "priv");
    }

    /**
     * This depends on "privs" from createPages; the many-to-many link from privs to roles is a
     * pair pool.
     */
    private void createRoles()
    {
        StandardPool roles = createSimplePool("roles", Long.class);
        roles.addAttribute("name", String.class);
        roles.addAttribute("displayName", String.class);
        roles.addAttribute("description", String.class);
        createPairPool("privs roles", getPool("privs"), roles, "priv", "role");
    }

    /**
     * Media passes null as defaultName, so new media get no preset name but still receive the
     * "NEW_ELEMENT" code. The bytes sit in "media contents", which is linked both ways like
     * objects and object tags.
     */
    private void createMedia()
    {
        StandardPool media = createPalioPool("media", null, true, true, true);
        StandardPool mediaContents = createSimplePool("media contents", Long.class);
        mediaContents.addAttribute("content", byte[].class);
        mediaContents.addReference("master", media, true);
        media.addAttribute("fileName", String.class);
        media.addAttribute("lastUpdated", Date.class);
        media.addAttribute("docSize", BigInteger.class);
        media.addReference("mimeType", (StandardPool) getPool("mime types"));
        media.addReference("content", mediaContents, true);
    }

    /**
     * Tasks-groups is created first because tasks references it through group. Tasks also
     * reference the "objects" pool declared earlier.
     */
    private void createTasks()
    {
        createPalioPool("tasks-groups", "Nowa grupa", false, true, false).addAttribute("name", String.class);
        StandardPool task = createPalioPool("tasks", "Nowe zadanie", false, true, false);
        task.addAttribute("active", Boolean.class);
        task.addAttribute("startDate", Date.class);
        task.addReference("object", (StandardPool) getPool("objects"));
        task.addReference("group", (StandardPool) getPool("tasks-groups"));
        task.addAttribute("period", BigInteger.class);
    }

    /**
     * This is the only pool here keyed by String; PalioDatabase uses that key class to map name as
     * the identity column.
     */
    private void createGlobals()
    {
        SimplePool globals = createSimplePool("globals", String.class);
        globals.addAttribute("value", String.class);
        globals.addAttribute("default_value", String.class);
        globals.addAttribute("description", String.class);
    }

    /**
     * This covers designer bookkeeping. Patches form a tree through their parent reference,
     * designer roles point to a user, and a pair pool links users to types. History rows reference
     * a patch and a user, while storing the affected pool name and object ID as plain strings.
     */
    private void createDesignerEnvironment()
    {
        SimplePool patches = createSimplePool("patches", Long.class);
        patches.addParentReference();
        patches.addAttribute("name", String.class);
        patches.addAttribute("description", String.class);
        patches.addAttribute("startDate", Date.class);
        patches.addAttribute("endDate", Date.class);
        StandardPool users = createSimplePool("designer-users", Long.class);
        users.addAttribute("login", String.class);
        users.addAttribute("createDate", Date.class);
        users.addAttribute("firstName", String.class);
        users.addAttribute("lastName", String.class);
        users.addAttribute("description", String.class);
        users.addAttribute("locked", Boolean.class);
        StandardPool roles = createSimplePool("designer-roles", Long.class);
        roles.addReference("user", users);
        roles.addAttribute("systemId", String.class);
        createPairPool("designer-users-types", users, getPool("types"), "user", "type");
        StandardPool history = createSimplePool("designer-history", Long.class);
        history.addAttribute("objectPool", String.class);
        history.addAttribute("objectID", String.class);
        history.addAttribute("operationType", String.class);
        history.addAttribute("operationDate", Date.class);
        history.addReference("patch", patches);
        history.addReference("user", users);
    }

    /**
     * Each accessor looks a pool up by the name used at creation and casts it. createPalioPool and
     * createSimplePool pools are read as SimplePool, and the pair pool is read as PairPool.
     */
    public static SimplePool pages()
    {
        return (SimplePool) instance.getPool("pages");
    }

    public static SimplePool media()
    {
        return (SimplePool) instance.getPool("media");
    }

    public static SimplePool objects()
    {
        return (SimplePool) instance.getPool("objects");
    }

    public static SimplePool types()
    {
        return (SimplePool) instance.getPool("types");
    }

    public static SimplePool tasks()
    {
        return (SimplePool) instance.getPool("tasks");
    }

    public static SimplePool patches()
    {
        return (SimplePool) instance.getPool("patches");
    }

    public static SimplePool designerUsers()
    {
        return (SimplePool) instance.getPool("designer-users");
    }

    public static SimplePool designerRoles()
    {
        return (SimplePool) instance.getPool("designer-roles");
    }

    public static PairPool designerUsersTypes()
    {
        return (PairPool) instance.getPool("designer-users-types");
    }

    public static SimplePool designerHistory()
    {
        return (SimplePool) instance.getPool("designer-history");
    }

    public static SimplePool objectTypes()
    {
        return (SimplePool) instance.getPool("object-types");
    }
}
