/*
 * Exercises the designer server context of a test server that is started once: every metadata pool
 * is read back from seeded rows, creates, changes and deletes are committed and checked against
 * listener notices and freshly rendered pages, and the portal export is run to a directory, for a
 * filtered patch and under a monitor. All tests share the static instance and context set by
 * start, and rows written by one test stay in the shared database for the others. createPage is
 * also used by DesignerServerTest with a remote designer context, so it must keep working with any
 * OmeaContext.
 */
package palio.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static palio.TestServer.get;
import static palio.TestServer.sql;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.TestServer;
import palio.connectors.SQLConnector;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.portal.PortalExportProcess;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * The designer's data: the portal read through the designer context, commits, cache updates and
 * the portal export.
 */
public class DesignerDataTest
{
	/**
	 * Started instance; its palio connector is queried directly to check the rows the context
	 * wrote or left out.
	 */
	static Instance instance;
	/**
	 * Designer server context shared by every test; the listener added in one test stays
	 * registered on it for the rest of the run.
	 */
	static ServerContext context;

	/**
	 * Runs once before any test; the context is looked up for the started instance, so the two
	 * steps must keep this order.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		instance = TestServer.start();
		context = DesignerServices.getPalioDesignerServer(instance);
	}

	/**
	 * Casts the named pool from the shared metadata to SimplePool, so it only suits single-key
	 * pools; the pair pools "pages privs" and "privs roles" are cast to PairPool by the tests
	 * instead.
	 */
	static SimplePool pool(String name)
	{
		return (SimplePool) PalioMetaData.getInstance().getPool(name);
	}

	/**
	 * Builds an id without touching the database, e.g. id("pages", 999999L) names a page that does
	 * not exist, and only a later get fails on it.
	 */
	static OmeaObjectId id(String pool, Object key)
	{
		return pool(pool).getObjectId(key);
	}

	/**
	 * References read back through getReference are single-key ids here; a pair-pool id would fail
	 * this cast.
	 */
	static Object key(Object reference)
	{
		return ((SimplePool.Id) reference).getKey();
	}

	/** Creates an object and a page showing it, through the context; gives the page id. */
	static long createPage(OmeaContext ctx, String tag) throws Exception
	{
		// The object and its tag are created under the same new key, the pairing the object's
		// "tag" reference follows; the page takes a key of its own.
		Object key = ctx.newKey(pool("objects"));
		OmeaObject object = ctx.create(id("objects", key));
		object.setAttribute("code", "made" + key);
		// Object type 1 is the type the seeded object 1 has, as everyPoolReadsItsRows checks.
		object.setReference("object-type", id("object-types", 1L));
		OmeaObject objectTag = ctx.create(id("object tags", key));
		objectTag.setAttribute("content", tag);
		OmeaObject page = ctx.create(id("pages", ctx.newKey(pool("pages"))));
		page.setReference("body", object.getId());
		page.setAttribute("noChecksum", Boolean.TRUE);
		// One commit creates all three; the second and third arguments are the changed and deleted
		// collections, null here.
		ctx.commit(Arrays.asList(object, objectTag, page), null, null);
		// The name was never set, so this checks that the commit fills server-side values back
		// into the created page.
		assertEquals("Nowa strona", page.getAttribute("name"));
		// Gives the page key, not the object key; callers read the body object through the page's
		// "body" reference.
		return (Long) key(page.getId());
	}

	@Test
	public void everyPoolReadsItsRows() throws Exception
	{
		// Seeds rows for pools that are empty in the base data; tree type 2 gets parent 1 so the
		// "parent" reference can be checked below.
		sql("insert into p_tree_types (id, name, code) values (1, 'root', 'root'), (2, 'child', 'child')");
		sql("update p_tree_types set parent_id = 1 where id = 2");
		// The two placeholders take the date and the three content bytes in order, so doc_size 3
		// matches the byte count.
		sql("insert into p_media (id, name, code, file_name, last_updated, doc_size, p_mime_type_id, content) values (1, 'logo', 'logo', 'logo.gif', ?, 3, 1, ?)",
				new Date(), "GIF".getBytes());
		sql("insert into p_global_params (name, value) values ('g', 'v')");
		sql("insert into p_task_groups (id, name) values (1, 'group')");
		sql("insert into ds_users_types (ds_user_id, p_tree_type_id) values (1, 1)");
		// Each pool must yield at least one row; only "patches" and "designer-history" may be
		// empty, since this test writes neither.
		for (String name : new String[] {"types", "mime types", "objects", "object-types", "object tags", "pages", "privs", "pages privs", "roles",
				"privs roles", "media", "media contents", "tasks-groups", "tasks", "globals", "patches", "designer-users", "designer-roles",
				"designer-users-types", "designer-history"})
		{
			QueryResult all = context.select(Queries.all(PalioMetaData.getInstance().getPool(name)));
			assertTrue(name, all.hasNext() || name.equals("patches") || name.equals("designer-history"));
		}
		assertEquals(1L, key(context.get(id("types", 2L)).getReference("parent")));
		OmeaObject media = context.get(id("media", 1L));
		// docSize 3 is read back as a BigInteger, not a Long, and period below likewise.
		assertEquals(BigInteger.valueOf(3), media.getAttribute("docSize"));
		assertTrue(media.getAttribute("lastUpdated") instanceof Date);
		assertEquals(1L, key(media.getReference("mimeType")));
		assertArrayEquals("GIF".getBytes(), (byte[]) context.get(id("media contents", 1L)).getAttribute("content"));
		OmeaObject object = context.get(id("objects", 1L));
		assertEquals(Boolean.FALSE, object.getAttribute("compression"));
		// The object's "tag" reference carries the object's own key, the pairing createPage relies
		// on.
		assertEquals(id("object tags", 1L), object.getReference("tag"));
		assertEquals(1L, key(object.getReference("object-type")));
		assertEquals("<h1>Portal demo</h1>\n", context.get(id("object tags", 1L)).getAttribute("content"));
		OmeaObject page = context.get(id("pages", 4L));
		assertEquals(Boolean.TRUE, page.getAttribute("protected"));
		assertEquals(4L, key(page.getReference("body")));
		// The privilege pair (page 4, right 1) is looked up through the pair pool, and the right
		// half of its id must hold key 1.
		assertEquals(1L, key(((PairPool.Id) context.get(((PairPool) PalioMetaData.getInstance().getPool("pages privs")).getObjectId(4L, 1L)).getId()).getRight()));
		OmeaObject task = context.get(id("tasks", 1L));
		assertEquals(BigInteger.ONE, task.getAttribute("period"));
		assertEquals(Boolean.TRUE, task.getAttribute("active"));
		assertEquals("v", context.get(id("globals", "g")).getAttribute("value"));
		assertEquals(Boolean.TRUE, context.get(id("designer-users", 3L)).getAttribute("locked"));
		assertEquals("designer", context.get(id("designer-roles", 1L)).getAttribute("systemId"));
		assertEquals(1L, key(context.get(id("designer-roles", 1L)).getReference("user")));
		// A missing key is not answered with null: get throws an OmeaException whose message
		// contains "No object".
		try
		{
			context.get(id("pages", 999999L));
			fail();
		}
		catch (OmeaException e)
		{
			assertTrue(e.getMessage().contains("No object"));
		}
	}

	@Test
	public void commitsChangeRowsTellListenersAndEvictCaches() throws Exception
	{
		// Notices arrive in commit order, so indexes 0, 1 and 2 below are this test's create,
		// change and delete commits.
		final List<TransactionNotice> notices = new ArrayList<TransactionNotice>();
		context.addContextListener(new ContextListener()
		{
			public void contextOpened()
			{
			}

			public void contextClosed()
			{
			}

			public void transactionCommited(TransactionNotice notice)
			{
				notices.add(notice);
			}
		});
		long page = createPage(context, "first $currentInstance()");
		// One notice covers the whole commit: object, tag and page are its three created objects.
		assertEquals(3, notices.get(0).getCreatedObjects().size());
		// The page renders through the instance named test, so "$currentInstance()" prints "test"
		// after the literal "first ".
		assertEquals("first test", get("/run?_Instance=test&_PageID=" + page));
		Object objectKey = key(context.get(id("pages", page)).getReference("body"));
		OmeaObject tag = context.get(id("object tags", objectKey));
		tag.setAttribute("content", "second");
		context.commit(null, Collections.singleton(tag), null);
		assertEquals(Collections.singleton(tag.getId()), notices.get(1).getChangedObjects());
		// The next render already shows "second", so the commit evicted the cached tag content.
		assertEquals("second", get("/run?_Instance=test&_PageID=" + page));
		// Page and body object are deleted in one commit; the run then answers "No such page".
		context.commit(null, null, Arrays.asList(id("pages", page), id("objects", objectKey)));
		assertTrue(notices.get(2).getDeletedObjects().contains(id("pages", page)));
		assertTrue(get("/run?_Instance=test&_PageID=" + page).contains("No such page"));
		// a commit that fails changes nothing and tells no one
		OmeaObject role = context.create(id("roles", context.newKey(pool("roles"))));
		// The role with a fresh key would commit on its own, but the 300-character name of the
		// second role makes the whole commit fail, and the count query below finds no row for the
		// first.
		OmeaObject bad = context.create(id("roles", 5000L));
		bad.setAttribute("name", new String(new char[300]).replace('\0', 'x'));
		try
		{
			context.commit(Arrays.asList(role, bad), null, null);
			fail();
		}
		catch (OmeaException e)
		{
			// Still three notices: the failed commit sent none.
			assertEquals(3, notices.size());
		}
		assertEquals(0L, ((SQLConnector) instance.getPalioConnector()).readLine("select count(*) from p_roles where id = ?", new Object[] {key(role.getId())})[0]);
	}

	@Test
	public void privsRolesAndGroovyDependentsAreEvicted() throws Exception
	{
		// the protected page follows the links of its privs to roles
		String login = get(TestServer.checked("/run?_Instance=test&_PageID=3"));
		// Takes the first /run link from the checked page; that target shows "only members" while
		// pair (1, 1) of privs roles exists.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"(/run[^\"]*)\"").matcher(login);
		assertTrue(m.find());
		String secret = m.group(1);
		assertTrue(get(secret).contains("only members"));
		PairPool privsRoles = (PairPool) PalioMetaData.getInstance().getPool("privs roles");
		// Deleting the pair, then creating it again, each changes the next render at once, so both
		// kinds of commit evict the cached access result.
		context.commit(null, null, Collections.singleton(privsRoles.getObjectId(1L, 1L)));
		assertFalse(get(secret).contains("only members"));
		context.commit(Collections.singleton(context.create(privsRoles.getObjectId(1L, 1L))), null, null);
		assertTrue(get(secret).contains("only members"));
		// a Groovy class changed: the scripts that use it are compiled again
		Object lib = context.newKey(pool("objects"));
		OmeaObject o = context.create(id("objects", lib));
		// The class name carries the new key, so each run defines a class no earlier run has used.
		o.setAttribute("code", "Lib" + lib);
		o.setReference("object-type", id("object-types", 101L));
		OmeaObject t = context.create(id("object tags", lib));
		t.setAttribute("content", "class Lib" + lib + " { static String v() { 'one' } }");
		context.commit(Arrays.asList(o, t), null, null);
		long page = TestServer.page(101, "print Lib" + lib + ".v()");
		assertEquals("one", get("/run?_Instance=test&_PageID=" + page));
		// Only the library's tag changes and the page's script stays as it was, yet it prints
		// "two", so the commit also rebuilt the page that uses the class.
		t.setAttribute("content", "class Lib" + lib + " { static String v() { 'two' } }");
		context.commit(null, Collections.singleton(t), null);
		assertEquals("two", get("/run?_Instance=test&_PageID=" + page));
	}

	@Test
	public void portalExport() throws Exception
	{
		// A fresh temporary directory, so the file counts asserted in it are exact.
		File dir = java.nio.file.Files.createTempDirectory("export").toFile();
		PortalExportProcess.doExport(context, dir, "portal");
		File[] zips = dir.listFiles();
		assertEquals(1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0]))
		{
			String db = new String(zip.getInputStream(zip.getEntry("database.xml")).readAllBytes(), "UTF-8");
			assertTrue(db.contains("<pool name=\"pages\">") && db.contains("<pool name=\"pages privs\">") && db.contains("<object left=\"4\" right=\"1\">"));
			// Tag content goes into its own entry tags/<key>.palio, which the XML points to rather
			// than embedding it.
			assertTrue(db, db.contains("<tag file=\"tags/1.palio\"/>") && db.contains("<protected>true</protected>"));
			assertEquals("<h1>Portal demo</h1>\n", new String(zip.getInputStream(zip.getEntry("tags/1.palio")).readAllBytes(), "UTF-8"));
		}
		// only the elements of a patch
		palio.services.portal.FilteredExportDelegate patch = new palio.services.portal.FilteredExportDelegate();
		// Only page 2 is added, so the export holds that page and no objects pool; this overload
		// returns the file it wrote, which is deleted once checked.
		patch.add(id("pages", 2L));
		File only = PortalExportProcess.doExport(context, "patch-test", patch);
		try (ZipFile zip = new ZipFile(only))
		{
			String db = new String(zip.getInputStream(zip.getEntry("database.xml")).readAllBytes(), "UTF-8");
			assertTrue(db, db.contains("<object key=\"2\">") && !db.contains("<object key=\"1\">") && !db.contains("objects"));
		}
		only.delete();
		// a monitor sees each object and the compression, and can cancel
		final List<String> seen = new ArrayList<String>();
		// A one-element array lets the anonymous monitor read a flag the test flips later.
		final boolean[] cancel = {false};
		PortalExportProcess.PortalExportProcessMonitor monitor = new PortalExportProcess.PortalExportProcessMonitor()
		{
			public boolean isCancelled()
			{
				return cancel[0];
			}

			public void willExport(OmeaObjectId id)
			{
				seen.add(id.toString());
			}

			public void willCompress()
			{
				seen.add("compress");
			}
		};
		File file = new File(dir, "monitored.zip");
		PortalExportProcess.doExport(context, file, null, monitor);
		// Ids are reported as pool:key, e.g. "pages:4", and "compress" must be the last call,
		// after every willExport.
		assertTrue(file.exists() && seen.contains("pages:4") && seen.get(seen.size() - 1).equals("compress"));
		cancel[0] = true;
		File cancelled = new File(dir, "cancelled.zip");
		// The same monitor now reports cancelled, and the export leaves no file behind.
		PortalExportProcess.doExport(context, cancelled, null, monitor);
		assertFalse(cancelled.exists());
		// a tag that cannot be written fails the export, and no zip is made
		new File(dir, "blocked/tags/1.palio").mkdirs();
		try
		{
			PortalExportProcess.doExport(context, dir, "blocked");
			fail();
		}
		catch (java.io.IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("1.palio"));
		}
		// Counts everything left in the directory after the failed export; the listing is the
		// failure message.
		assertEquals(Arrays.toString(dir.list()), 2, dir.list().length);
	}
}
