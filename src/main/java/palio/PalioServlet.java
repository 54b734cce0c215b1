/*
 * Starts the server when the servlet starts and serves each page request. init loads the main
 * configuration, starts the global listeners and then every instance, and destroy shuts instances
 * down before global listeners. service looks up the instance from _Instance, then resolves the
 * session and the page, checks the checksum and access, builds the Current for the thread, and
 * runs the page's header and body objects into the response. A finally block always releases the
 * thread's connections and clears the Current.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import palio.compiler.groovy.SystemOutputDispatcher;
import palio.config.ConfigurationUtils;
import palio.config.InstancesConfiguration;
import palio.config.PalioConfig;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PSession;

/**
 * The start of the server and the entry of every page request. The base directory comes from the
 * system property palio.baseDir, else from the servlet's baseDir parameter.
 */
public class PalioServlet extends HttpServlet
{
	public void init() throws ServletException
	{
		// The system property wins over the init parameter, and with neither set the working
		// directory "." is used.
		String dir = System.getProperty("palio.baseDir", getInitParameter("baseDir"));
		try
		{
			Logger.setContext(getServletContext());
			File baseDir = new File(dir != null ? dir : ".").getAbsoluteFile();
			Element main = PalioConfig.load(baseDir);
			InstancesConfiguration.setInstancesDir(new File(baseDir, "instances"));
			PObject.setOutputDispatcher(new SystemOutputDispatcher());
			// A listener that fails with a PalioException is logged and the other listeners still
			// start; any other exception aborts init.
			for (Iterator<Element> it = ConfigurationUtils.getElements(main, "listener"); it.hasNext();)
			{
				Element elm = it.next();
				try
				{
					PalioServer.startGlobalListener(elm.getAttribute("name"), ConfigurationUtils.getProperties(elm));
				}
				catch (PalioException e)
				{
					Logger.error(e.getMessage(), e);
				}
			}
			PalioServer.startAllInstances(main);
		}
		catch (Exception e)
		{
			throw new ServletException("Cannot start the server from " + dir, e);
		}
	}

	public void destroy()
	{
		PalioServer.shutdownAllInstances();
		PalioServer.shutdownGlobalListeners();
	}

	static void refuse(HttpServletResponse response, int status, String message) throws IOException
	{
		response.setStatus(status);
		Utils.HttpTextHeader(response);
		ErrorFormatter.HTML_STYLE.writeError(response.getWriter(), message, null);
	}

	/**
	 * Runs the page of the request: the default page without _PageID, else the page whose address
	 * carries a valid checksum. The header object runs before the body object.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		request.setCharacterEncoding(PalioConfig.getCharset());
		String instanceName = request.getParameter("_Instance");
		// A missing or unknown _Instance gets a 404 before any session or page work.
		Instance instance = instanceName != null ? Instance.getInstance(instanceName) : null;
		if (instance == null)
		{
			refuse(response, HttpServletResponse.SC_NOT_FOUND, Messages.getLabel("Error.NoInstance") + instanceName);
			return;
		}
		Current current = null;
		try
		{
			// A malformed _SessionID throws a PalioException here. Current is still null at that
			// point, so the request gets a 403.
			PSession session = instance.getSession(parseLong(request.getParameter("_SessionID")), sessionKey(request, instance), request.getRemoteAddr());
			// Logout deletes the session from the cache and the table, and the page then runs
			// without a session.
			if ("Logout".equals(request.getParameter("_Action")) && session != null)
			{
				instance.removeSession(session);
				session = null;
			}
			String pageID = request.getParameter("_PageID");
			PPage page = instance.getPage(pageID != null ? parseLong(pageID) : instance.getDefaultPageID());
			// A checksum is required only when _PageID is given and the page is not flagged
			// no_checksum, so the default page never needs one.
			if (pageID != null && !page.isNoChecksum())
				Utils.HTTPverifyCheckSum(instance, request.getQueryString());
			if (!instance.isPageAllowed(page, session))
			{
				refuse(response, HttpServletResponse.SC_FORBIDDEN, Messages.getLabel("Error.AccessDenied") + page.getCode());
				return;
			}
			HashMap<String, String> headers = new HashMap<String, String>();
			for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();)
			{
				String header = (String) e.nextElement();
				// Names are lowercased, so headers that differ only in case overwrite one another,
				// and getHeader gives only the first value of each.
				headers.put(header.toLowerCase(), request.getHeader(header));
			}
			// Current keeps every value as an Object[] that pages may write into, so the
			// container's String[] values are copied.
			HashMap<String, Object[]> params = new HashMap<String, Object[]>();
			for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
				params.put(e.getKey(), Arrays.copyOf(e.getValue(), e.getValue().length, Object[].class));
			// The Host header is preferred over the server name.
			String host = request.getHeader("Host");
			current = new Current(instance, ErrorFormatter.HTML_STYLE, "html", page, request, response, params,
					session, request.getRemoteAddr(), headers, request.getScheme(), host != null ? host : request.getServerName(),
					request.getRequestURI(), request.getQueryString());
			Instance.setCurrent(current);
			// Binary pages write to the byte stream; text pages get the text header and, when a
			// mime type is set, the configured charset added to it.
			if (page.isBinary())
			{
				if (page.getMimeType() != null)
					response.setContentType(page.getMimeType());
				current.setOutputStream(response.getOutputStream());
			}
			else
			{
				Utils.HttpTextHeader(response);
				if (page.getMimeType() != null)
					response.setContentType(page.getMimeType() + "; charset=" + PalioConfig.getCharset());
				current.setWriter(response.getWriter());
			}
			// The header object runs before the body object. A failure in the header is written
			// into the page, and the body still runs.
			runObject(instance, current, page.getHeaderID());
			runObject(instance, current, page.getBodyID());
		}
		catch (PalioException e)
		{
			// Before the Current exists an error can only be answered as a plain 403 page; after
			// that it is written through the Current.
			if (current == null)
				refuse(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			else
				current.writeError(Messages.getLabel("Error.ObjectException"), null, null, null, e);
		}
		finally
		{
			// Runs on every exit, including the 403 refusal, so connections are returned and the
			// thread's Current is cleared.
			if (current != null)
				current.finish();
			instance.clearThreadResources();
			Instance.setCurrent(null);
		}
	}

	private static void runObject(Instance instance, Current current, Long id)
	{
		if (id == null)
			return;
		try
		{
			instance.getObject(id).execute(null);
		}
		catch (Throwable t)
		{
			current.setLastException(t);
			current.writeError(Messages.getLabel("Error.ObjectException"), id, null, null, t);
		}
	}

	/** The _SessionKey parameter, else the session cookie the instance may have set. */
	private static String sessionKey(HttpServletRequest request, Instance instance)
	{
		String key = request.getParameter("_SessionKey");
		Cookie[] cookies = request.getCookies();
		if (key == null && cookies != null)
			for (int i = 0; i < cookies.length; i++)
				if (cookies[i].getName().equals(instance.getName() + request.getParameter("_SessionID")))
					key = cookies[i].getValue();
		return key;
	}

	private static Long parseLong(String s) throws PalioException
	{
		try
		{
			// A null string gives null, which means no session, or the default page when it is the
			// page id.
			return s != null ? new Long(s) : null;
		}
		catch (NumberFormatException e)
		{
			throw new PalioException(Messages.getLabel("Error.WrongAddress"));
		}
	}
}
