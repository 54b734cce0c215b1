/*
 * Builds links for the running instance, issues redirects, reads and writes HTTP headers and
 * cookies, streams binary output and fetches remote text for page code; the class registers itself
 * with the module manager under the name "page". Every link builder takes the per-request Current
 * from Instance.getCurrent(), returns null unless the client type is "html" or "scheduler", and
 * lets _hostURL write an optional scheme and host followed by the query URI. Most builders then
 * cut the last three characters of that URI so an endpoint name takes their place, append query
 * parameters, and finish with Utils.HTTPaddCheckSum, passing the offset where the parameters
 * begin. Session ID and key come from the current session, and _LoginID comes from the request
 * parameters.
 */
package palio.modules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.Cookie;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.pelements.PSession;


public final class Page extends Module implements Constants
{
	private static final String VERSION = "1.1.0";

	static
	{
		// Runs once when the class is loaded, so the module is known to ModuleManager under "page"
		// before any page code looks it up.
		ModuleManager.registerModule("page", Page.class, 2);
	}
	
	@Override
	public String getVersion()
	{
		return VERSION;		
	}

	public Page(Instance instance)
	{
		super(instance);
	}
	
	static void _hostURL(StringBuilder url, Current c, int secure, String host)
	{
		if ((host != null) || (secure != 0))
		{
			// -1 forces plain http, 1 forces https, and any other value keeps the protocol of the
			// current request.
			switch (secure)
			{
				case -1:
					url.append("http");
					break;
					
				case 1:
					url.append("https");
					break;
					
				default:
					url.append(c.getQueryProtocol());
					break;
			}
			
			url.append("://");
			
			if (host != null)
			{
				url.append(host);
			}
			else
			{
				url.append(c.getQueryHost());
			}
		}
		
		url.append(c.getQueryURI() == null ? "" : c.getQueryURI());
	}
	/**
	 * Same rules as the overload above, but the protocol, host and path are passed in rather than
	 * read from Current, so it works without a request context. newHost replaces host when it is
	 * not null.
	 */
	public static void _hostURL(StringBuilder url, String protocol, String host, String contextPath, int secure, String newHost)
	{
		if (newHost != null || secure != 0)
		{
			switch (secure)
			{
				case -1:
					url.append("http");
					break;
					
				case 1:
					url.append("https");
					break;
					
				default:
					url.append(protocol);
					break;
			}
			
			url.append("://");
			
			if (newHost != null)
				url.append(newHost);
			else
				url.append(host);
		}
		
		url.append(contextPath == null ? "" : contextPath);
	}
	/**
	 * Builds a link to the "script" endpoint for fileName, carrying the instance name and, when
	 * there is one, the session ID and key. The host and scheme come from the instance's media
	 * settings.
	 */
	static String _jsURL(Object fileName)
	{
		Current c = Instance.getCurrent();
		Instance inst = c.getInstance();
	
		StringBuilder url = new StringBuilder(640);
		
		if (!"html".equals(c.getClientType()) && !"scheduler".equals(c.getClientType()))
			return null;
		
		{
			_hostURL(url, c, inst.mediaSecure(), inst.mediaHost());
			int ind = url.length();
			// Needs a query URI of at least three characters, because the delete starts three
			// characters before the end.
			url.delete(ind - 3, ind);
			url.append("script?");
			// Moves ind to the first character after '?': the delete removes 3 characters and
			// "script?" adds 7, so the parameters start at ind - 3 + 7 = ind + 4.
			ind += 4;
			
			url.append("_Instance=").append(inst.getName());
			url.append("&_fileName=").append(fileName);
			
			PSession session = c.getSession();
			
			if (session != null)
			{
				url.append("&_SessionID=").append(session.getID());
				url.append("&_SessionKey=").append(session.getKey());
			}
			
			Utils.HTTPaddCheckSum(inst, url, ind);
		}
	
		return url.toString();
	}

	/**
	 * Builds an "imgbuff" link for row id, using the run host and run security settings rather
	 * than the media ones.
	 */
	public static String bufURL(String id, boolean useQueryHost)
	{
		Current c = Instance.getCurrent();
		Instance inst = c.getInstance();
	
		StringBuilder url = new StringBuilder(640);
		
		if (!"html".equals(c.getClientType()) && !"scheduler".equals(c.getClientType()))
			return null;
		
		{
			String host = inst.runHost();
			// When useQueryHost is set, the host of the incoming request replaces the configured run
			// host.
			if (useQueryHost)
				host = c.getQueryHost();
			_hostURL(url, c, inst.runSecure(), host);
			int ind = url.length();
			url.delete(ind - 3, ind);
			url.append("imgbuff?");
			// "imgbuff?" is 8 characters, so the parameters start at ind - 3 + 8 = ind + 5.
			ind += 5;
			
			url.append("_Instance=").append(inst.getName());
			url.append("&_RowID=").append(id);
			
			PSession session = c.getSession();
			
			if (session != null)
			{
				url.append("&_SessionID=").append(session.getID());
				url.append("&_SessionKey=").append(session.getKey());
			}
			
			Utils.HTTPaddCheckSum(inst, url, ind);
		}
	
		return url.toString();
	}
	
	/**
	 * Unlike the other builders, this one also returns null when there is no current context or no
	 * instance, so it can be called outside a request. mimeType is added only when it is not null.
	 */
	private static String _resourceURL(String fileName, String mimeType)
	{
		Current c = Instance.getCurrent();
		
		if (c == null)
		    return null;
		
		Instance inst = c.getInstance();
		
		if (inst == null)
		    return null;
			
		StringBuilder url = new StringBuilder(640);
		
		if (!"html".equals(c.getClientType()) && !"scheduler".equals(c.getClientType()))
			return null;
		
		{
			_hostURL(url, c, inst.mediaSecure(), inst.mediaHost());
			int ind = url.length();
			url.delete(ind - 3, ind);
			url.append("resource?");
			// "resource?" is 9 characters, so the parameters start at ind - 3 + 9 = ind + 6.
			ind += 6;
			
			url.append("_Instance=").append(inst.getName());
			url.append("&_fileName=").append(fileName);
			
			if (mimeType != null)
				url.append("&_mimeType=").append(mimeType);
			
			PSession session = c.getSession();
			
			if (session != null)
			{
				url.append("&_SessionID=").append(session.getID());
				url.append("&_SessionKey=").append(session.getKey());
			}
			
			Utils.HTTPaddCheckSum(inst, url, ind);
		}
	
		return url.toString();
	}
	
	/**
	 * The base of every page link. Nothing is cut from the URI here: '?' is appended straight
	 * after it, and ind marks the first character after it. Each argument that is null is left
	 * out. options is appended verbatim, so it must already start with '&'. The '#' fragment is
	 * added before the checksum call.
	 */
	static String _pageURL(Object pageID, Object rowID, String action, 
			PSession session, Object loginID, String options, String hash)
	{
		Current c = Instance.getCurrent();
		Instance inst = c.getInstance();
	
		StringBuilder url = new StringBuilder(640);
		
		if (!"html".equals(c.getClientType()) && !"scheduler".equals(c.getClientType()))
			return null;
		
		{
			_hostURL(url, c, inst.runSecure(), inst.runHost());
			url.append('?');
			int ind = url.length();
			
			url.append("_Instance=").append(inst.getName());
			url.append("&_PageID=").append(pageID);
			
			if (action != null)
			{
				url.append("&_Action=").append(action);
			}
	
			if (session != null)
			{
				url.append("&_SessionID=").append(session.getID());
				url.append("&_SessionKey=").append(session.getKey());
			}
			
			if (loginID != null)
				url.append("&_LoginID=").append(loginID);
			
			if (rowID != null)
				url.append("&_RowID=").append(rowID);
			
			if (options != null)
				url.append(options);
			
			if (hash != null)
				url.append('#').append(hash);
			
			Utils.HTTPaddCheckSum(inst, url, ind);
		}
	
		return url.toString();
	}
	
	/**
	 * Builds a "media" link with the option, an optional connector and the id. It adds no session
	 * parameters.
	 */
	static String _mediaURL(String connector, String option, Object id)
	{
		Current c = Instance.getCurrent();
		Instance inst = c.getInstance();
	
		StringBuilder url = new StringBuilder(640);
		
		if (!"html".equals(c.getClientType()) && !"scheduler".equals(c.getClientType()))
			return null;
		
		{
			_hostURL(url, c, inst.mediaSecure(), inst.mediaHost());
			int ind = url.length();
			url.delete(ind - 3, ind);
			url.append("media?");
			// "media?" is 6 characters, so the parameters start at ind - 3 + 6 = ind + 3.
			ind += 3;
			
			url.append("_Instance=");
			url.append(inst.getName());
	
			url.append("&_Option=");
			url.append(option);
	
			if (connector != null)
			{
				url.append("&_Connector=");
				url.append(connector);
			}
	
			url.append("&_ID=");
			url.append(id);
	
			Utils.HTTPaddCheckSum(inst, url, ind);
		}
	
		return url.toString();
	}

	/**
	 * Same as bufURL(String, boolean) with useQueryHost false, except that id may be any object
	 * and is appended through its string form.
	 */
	public static String bufURL(Object id)
	{
		Current c = Instance.getCurrent();
		Instance inst = c.getInstance();
	
		StringBuilder url = new StringBuilder(640);
		
		if (!"html".equals(c.getClientType()) && !"scheduler".equals(c.getClientType()))
			return null;
		
		{
			_hostURL(url, c, inst.runSecure(), inst.runHost());
			int ind = url.length();
			url.delete(ind - 3, ind);
			url.append("imgbuff?");
			ind += 5;
			
			url.append("_Instance=").append(inst.getName());
			url.append("&_RowID=").append(id);
			
			PSession session = c.getSession();
			
			if (session != null)
			{
				url.append("&_SessionID=").append(session.getID());
				url.append("&_SessionKey=").append(session.getKey());
			}
			
			Utils.HTTPaddCheckSum(inst, url, ind);
		}
	
		return url.toString();
	}

	/**
	 * Builds a "media" link with _Option=Other that names the table and columns from which the
	 * media endpoint reads a file. The column names for file name, MIME type, last update and size
	 * are optional and left out when null. tableName, colID and colContents are always written, so
	 * a null value shows up as the text "null".
	 */
	public static String mediaURL (
			String connector,
			String tableName,
			String colID,
			String colFileName, 
			String colMIMEType, 
			String colLastModified,
			String colSize, 
			String colContents, 
			Object id)
	{
		Current c = Instance.getCurrent();
		Instance inst = c.getInstance();
	
		StringBuilder url = new StringBuilder(640);
		
		if (!"html".equals(c.getClientType()) && !"scheduler".equals(c.getClientType()))
			return null;
		
		{
			_hostURL(url, c, inst.mediaSecure(), inst.mediaHost());
			int ind = url.length();
			url.delete(ind - 3, ind);
			url.append("media?");
			ind += 3;
			
			url.append("_Instance=");
			url.append(inst.getName());
	
			url.append("&_Option=Other");
	
			if (connector != null)
			{
				url.append("&_Connector=");
				url.append(connector);
			}
			
			url.append("&_tableName=");
			url.append(tableName);
			url.append("&_colID=");
			url.append(colID);
			if (colFileName != null)
			{
				url.append("&_colFileName=");
				url.append(colFileName);
			}
			if (colMIMEType != null)
			{
				url.append("&_colMimeType=");
				url.append(colMIMEType);
			}
			if (colLastModified != null)
			{
				url.append("&_colLastUpdated=");
				url.append(colLastModified);
			}
			if (colSize != null)
			{
				url.append("&_colSize=");
				url.append(colSize);
			}
			url.append("&_colContent=");
			url.append(colContents);		
	
			url.append("&_ID=");
			url.append(id);
	
			Utils.HTTPaddCheckSum(inst, url, ind);
		}
	
		return url.toString();
	}
	/**
	 * Same link as the previous overload but with _Option=Thumbnail and size settings. A null
	 * width or height throws IllegalArgumentException, and nothing is returned in that case.
	 */
	public static String mediaURL (
		String connector,
		String tableName,
		String colID,
		String colFileName, 
		String colMIMEType, 
		String colLastModified,
		String colSize, 
		String colContents, 
		Object id,
		Long width,
		Long height,
		Long quality,
		Long interpolationType)
	{
		Current c = Instance.getCurrent();
		Instance inst = c.getInstance();
	
		StringBuilder url = new StringBuilder(640);
		
		if (!"html".equals(c.getClientType()) && !"scheduler".equals(c.getClientType()))
			return null;
		
		{
			_hostURL(url, c, inst.mediaSecure(), inst.mediaHost());
			int ind = url.length();
			url.delete(ind - 3, ind);
			url.append("media?");
			ind += 3;
			
			url.append("_Instance=");
			url.append(inst.getName());
	
			url.append("&_Option=Thumbnail");
	
			if (connector != null)
			{
				url.append("&_Connector=");
				url.append(connector);
			}
			
			url.append("&_tableName=");
			url.append(tableName);
			url.append("&_colID=");
			url.append(colID);
			if (colFileName != null)
			{
				url.append("&_colFileName=");
				url.append(colFileName);
			}
			if (colMIMEType != null)
			{
				url.append("&_colMimeType=");
				url.append(colMIMEType);
			}
			if (colLastModified != null)
			{
				url.append("&_colLastUpdated=");
				url.append(colLastModified);
			}
			if (colSize != null)
			{
				url.append("&_colSize=");
				url.append(colSize);
			}
			url.append("&_colContent=");
			url.append(colContents);		
	
			url.append("&_ID=");
			url.append(id);
	
			if (width == null)
				throw new IllegalArgumentException("width");

			url.append("&_width=").append(width);
	
			if (height == null)
				throw new IllegalArgumentException("height");

			url.append("&_height=").append(height);
			// A null quality becomes 100 and a null interpolationType becomes 2. For example,
			// (width 200, height 100, null, null) gives
			// "&_width=200&_height=100&_quality=100&_interpolationType=2".
			url.append("&_quality=").append(quality == null ? 100 : quality.intValue());
			url.append("&_interpolationType=").append(interpolationType == null ? 
					2 :
						interpolationType.intValue());
			
			Utils.HTTPaddCheckSum(inst, url, ind);
		}
	
		return url.toString();
	}
	/**
	 * Thumbnail link over the fixed p_media table and its column names. The MIME type column is
	 * passed as null, so it is left out of the link.
	 */
	public static String mediaURL(
			Object id, 
			Long width,
			Long height,
			Long quality,
			Long interpolationType)
	{
		return mediaURL(null, 
						"p_media", 
						"id", 
						"file_name", 
						null, 
						"last_updated", 
						"doc_size", 
						"content", 
						id, 
						width, 
						height, 
						quality, 
						interpolationType);
	}
	
	/**
	 * Uses option "Palio" with no connector, so the link carries only the instance, the option and
	 * the id.
	 */
	public static String mediaURL(Object id)
	{
		return _mediaURL(null, "Palio", id);
	}
	
	public static String jsURL(Object fileName)
	{
		return _jsURL(fileName);
	}
	
	public static String resourceURL(String fileName)
	{
		return _resourceURL(fileName, null);
	}
	
	public static String resourceURL(String fileName, String mimeType)
	{
		return _resourceURL(fileName, mimeType);
	}
	
	public static String jPalioLogo()
	{
		return _resourceURL("smedia/logo127x22.gif", "image/gif");
	}

	/**
	 * A null size means 1. Sizes 1, 2 and 3 choose the 127x22, 63x22 and 16x16 logo; any other
	 * value returns null.
	 */
	public static String jPalioLogo(Long size)
	{
		switch (size != null ? size.intValue() : 1)
		{
			case 1:
				return _resourceURL("smedia/logo127x22.gif", "image/gif");		
				
			case 2:
				return _resourceURL("smedia/logo63x22.gif", "image/gif");
				
			case 3:
				return _resourceURL("smedia/logo16x16.gif", "image/gif");
		}
		
		return null;
	}
	
	/**
	 * When useSession is false, both the session and _LoginID are left out of the link. useSession
	 * must not be null, because booleanValue() is called on it.
	 */
	public static String pageURL(
			String hash, 
			Object pageID,
			Object rowID, 
			String options, 
			Boolean useSession)
	{
		return _pageURL(pageID, 
				rowID, 
				null, 
				useSession.booleanValue() ? 
						Instance.getCurrent().getSession() : null,
				useSession.booleanValue() ?
						Palio.getParam("_LoginID") : null,
				options,
				hash);	
	}

	/**
	 * The overloads from here to the end of the group always include the current session and
	 * _LoginID; they differ only in which of hash, rowID and options they pass.
	 */
	public static String pageURL(
			String hash, 
			Object pageID,
			Object rowID, 
			String options)
	{
		return _pageURL(pageID, 
				rowID, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				options,
				hash);	
	}

	public static String pageURL(String hash, Object pageID, String options)
	{
		return _pageURL(pageID, 
				null, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				options,
				hash);	
	}

	public static String pageURL(String hash, Object pageID, Object rowID)
	{
		return _pageURL(pageID, 
				rowID, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				null,
				hash);	
	}

	public static String pageURL(String hash, Object pageID)
	{
		return _pageURL(pageID, 
				null, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				null,
				hash);	
	}

	public static String pageURL(
			Object pageID,
			Object rowID, 
			String options, 
			Boolean useSession)
	{
		return _pageURL(pageID, 
				rowID, 
				null, 
				useSession.booleanValue() ? 
						Instance.getCurrent().getSession() : null,
				useSession.booleanValue() ?
						Palio.getParam("_LoginID") : null,
				options,
				null);	
	}

	public static String pageURL(Object pageID, Object rowID, String options)
	{
		return _pageURL(pageID, 
				rowID, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				options,
				null);	
	}

	public static String pageURL(Object pageID, String options)
	{
		return _pageURL(pageID, 
				null, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				options,
				null);	
	}

	public static String pageURL(Object pageID, Object rowID)
	{
		return _pageURL(pageID, 
				rowID, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				null,
				null);	
	}

	/**
	 * Links back to the page now being rendered, taken from the current page ID.
	 */
	public static String pageURL()
	{
		return _pageURL(Instance.getCurrent().getPageID(),
				null, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				null,
				null);	
	}

	public static String pageURL(Object pageID)
	{
		return _pageURL(pageID,
				null, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				null,
				null);	
	}

	/**
	 * Writes an HTML page whose meta refresh sends the browser to page after 0 seconds. head
	 * becomes the title only when it is given. When code is given, it runs through PalioCompiler
	 * between the body tags.
	 */
	private static void redirectObject(PrintWriter w, String page, String head,
			PalioCode code) throws PalioException
	{
		w.print("<html><head>");
		if (head != null)
		{
			w.print("<title>");
			w.print(head);
			w.print("</title>");
		}
		w.print("<meta http-equiv=\"refresh\" content=\"0; url=");
		w.print(page);
		w.print("\"/></head>");
		if (code != null)
		{
			w.print("<body>");
			PalioCompiler.execute(code.code);
			w.print("</body>");
		}
		w.print("</html>");
	}

	/**
	 * If the instance is set to redirect with HTML, the refresh page is written to the response
	 * writer and the writer is closed. Otherwise a standard HTTP redirect is sent through
	 * sendRedirect.
	 */
	public static void redirectHeader(String page) throws IOException,
			PalioException
	{
		Current current = Instance.getCurrent();
		if (current.getInstance().isRedirectHTML())
		{
			PrintWriter w = current.getResponse().getWriter();
			redirectObject(w, page, null, null);
			w.close();
		}
		else
			Instance.getCurrent().getResponse().sendRedirect(page);
	}

	/**
	 * Writes to the writer held by Current, not to the response, and leaves it open.
	 */
	public static void redirectObject(String page, String head, PalioCode code)
			throws PalioException
	{
		redirectObject(Instance.getCurrent().getWriter(), page, head, code);
	}

	public static void redirectObject(String page, String head)
			throws PalioException
	{
		redirectObject(page, head, null);
	}

	public static void redirectObject(String page) throws PalioException
	{
		redirectObject(page, null, null);
	}

	/**
	 * The redirect overloads only forward to redirectObject with the same arguments.
	 */
	public static void redirect(String page, String head, PalioCode code)
			throws PalioException
	{
		redirectObject(page, head, code);
	}

	public static void redirect(String page, String head) throws PalioException
	{
		redirectObject(page, head, null);
	}

	public static void redirect(String page) throws PalioException
	{
		redirectObject(page, null, null);
	}
	
	/**
	 * Flushes the character writer if there is one, otherwise the byte stream. If both are null,
	 * nothing happens.
	 */
	public static void flush() throws IOException
	{
		Current current = Instance.getCurrent();
		
		PrintWriter w = current.getWriter();
		if (w != null)
			w.flush();
		else
		{
			OutputStream ob = current.getOutputStream();
			if (ob != null)
				ob.flush();
		}
	} 
	
	public static String getHeader(String header)
	{
		return Instance.getCurrent().getRequest().getHeader(header);
	}
	
	public static Enumeration getHeaders(String header)
	{
		return Instance.getCurrent().getRequest().getHeaders(header);
	}
	
	public static void setHeader(String header, String value)
	{
		Instance.getCurrent().getResponse().setHeader(header, value);
	}
	
	public static void setDateHeader(String header, Date date)
	{
		// The header value is the date in milliseconds since the epoch, as setDateHeader expects.
		// A null date throws NullPointerException.
		Instance.getCurrent().getResponse().setDateHeader(header, date.getTime());
	}
	
	public static void setLongHeader(String header, Long value)
	{
		// The Long is narrowed to int, so values outside the int range wrap around. A null value
		// throws NullPointerException.
		Instance.getCurrent().getResponse().setIntHeader(header, value.intValue());
	}
	
	public static void addHeader(String header, String value)
	{
		Instance.getCurrent().getResponse().addHeader(header, value);
	}
	
	public static void addDateHeader(String header, Date date)
	{
		Instance.getCurrent().getResponse().addDateHeader(header, date.getTime());
	}
	
	public static void addLongHeader(String header, Long value)
	{
		Instance.getCurrent().getResponse().addIntHeader(header, value.intValue());
	}
	
	/**
	 * Login links carry _Action=Login and use the page now being rendered as _LoginID.
	 */
	public static String login(Object pageID, Object rowID, String options)
			throws PalioException
	{
		return _login(pageID, rowID, "Login", Instance
				.getCurrent().getPageID(), options, null);
	}

	public static String login(Object pageID, String options)
			throws PalioException
	{
		return _login(pageID, null, "Login", Instance
				.getCurrent().getPageID(), options, null);
	}

	public static String login(Object pageID, Object rowID)
			throws PalioException
	{
		return _login(pageID, rowID, "Login", Instance
				.getCurrent().getPageID(), null, null);
	}

	public static String login(Object pageID) throws PalioException
	{
		return _login(pageID, null, "Login", Instance
				.getCurrent().getPageID(), null, null);
	}

	/**
	 * pageID may be a number, a numeric string or a page code. A null pageID throws
	 * NullPointerException when toString is called.
	 */
	private static String _login(Object pageID, Object rowID, String action, Object loginID,
			String options, String hash) throws PalioException
	{
		if (pageID instanceof Number)
			return _pageURL(pageID, rowID, action, Instance.getCurrent()
					.getSession(), loginID, options, hash);

		// a numeric string is used as a page id, anything else is looked up as a page code
		try
		{
			Long.parseLong(pageID.toString());
			return _pageURL(pageID, rowID, action, Instance.getCurrent()
					.getSession(), loginID, options, hash);
		}
		catch (NumberFormatException e)
		{
			// A non-numeric pageID, for example "home", is looked up in the instance's cache of
			// elements by code, and the page found there becomes _PageID.
			return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache().getPage(pageID
					.toString()), rowID, action, Instance.getCurrent()
					.getSession(), loginID, options, hash);
		}
	}

	/**
	 * Logout links carry _Action=Logout and no _LoginID.
	 */
	public static String logout(Object pageID, Object rowID, String options)
			throws PalioException
	{
		return _login(pageID, rowID, "Logout", null, options,
				null);
	}

	public static String logout(Object pageID, String options)
			throws PalioException
	{
		return _login(pageID, null, "Logout", null, options,
				null);
	}

	public static String logout(Object pageID, Object rowID)
			throws PalioException
	{
		return _login(pageID, rowID, "Logout", null, null, null);
	}

	public static String logout(Object pageID) throws PalioException
	{
		return _login(pageID, null, "Logout", null, null, null);
	}
	
	/**
	 * Reads the target page from the global parameter _LoginPageID. A value that is not numeric
	 * throws NumberFormatException. When the parameter is missing, pageID is null and the link
	 * contains "_PageID=null".
	 */
	public static String logout() 
	{
		String id = (String)Instance.getCurrent().getGlobalParam("_LoginPageID");
		
		return _pageURL(id != null ? new Long(id) : null, null,
				"Logout", 
				Instance.getCurrent().getSession(), null, null, null);
	}
	
	/**
	 * A null array is ignored. The bytes go to the current output stream without being flushed.
	 */
	public static void	writeBinary(byte[] data) throws IOException
	{
		if (data == null)
			return;
		Instance.getCurrent().getOutputStream().write(data);
	}	

	/**
	 * Copies the stream in chunks of up to 10240 bytes until read returns -1. A null stream is
	 * ignored, and the input stream is not closed here.
	 */
	public static void	writeBinary(InputStream is) throws IOException
	{
		if (is == null)
			return;
		OutputStream os = Instance.getCurrent().getOutputStream();
		byte[] data = new byte[10240];
		for (;;)
		{
			int i = is.read(data);
			if (i == -1)
				return;
			os.write(data, 0, i);
		}
	}
	
	/**
	 * True when the current request has multipart content, as file uploads do.
	 */
	public static Boolean isUploadRequest()
	{
		return Boolean.valueOf(ServletFileUpload.isMultipartContent(Instance.getCurrent().getRequest()));
	}
	
	public static String urlContent(String url) throws PalioException
	{
		return urlContent(url, null, null, null);
	}
	
	public static String urlContent(String url, String encoding) throws PalioException
	{
		return urlContent(url, null, null, encoding);
	}

	/**
	 * Reads the whole body at url as text. HTTP Basic authorization is added only when userName is
	 * not null and not empty; a null password becomes the text "null" in "user:null". A null
	 * encoding means ISO-8859-2. Any IOException is rethrown as PalioException.
	 */
	public static String urlContent(String url, String userName, String password, String encoding) throws PalioException
	{
		StringBuffer result = new StringBuffer();
		BufferedReader reader = null;
		
		try
		{
			URL resource = new URL(url);
			URLConnection connection = resource.openConnection();
			
			if (userName != null && !"".equals(userName))
			{
				String userPassword = userName + ":" + password;
				// getBytes() without a charset uses the platform default encoding for the user and
				// password.
				String encodedUserPassword = Base64.getEncoder().encodeToString(userPassword.getBytes());
				connection.setRequestProperty("Authorization", "Basic " + encodedUserPassword);				
			}
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), encoding == null ? "ISO-8859-2" : encoding));				
			
			String input;
			// readLine removes line ends, so lines are joined with nothing between them; "a\nb"
			// comes back as "ab".
			while ((input = reader.readLine()) != null)
				result.append(input);
		}
		catch (IOException e) 
		{
			throw new PalioException(e);
		}
		finally 
		{
			// Errors while closing are ignored, so they never replace the result or the exception
			// already thrown.
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (IOException e) {}
		}
		
		return result.toString();
	}
	
	public static String urlContent(String url, String userName, String password) throws PalioException
	{
		return urlContent(url, userName, password, null);
	}
	
	/**
	 * Reads is_protected for the page from p_pages. Only the value "Y" gives TRUE; any other
	 * value, including null, gives FALSE.
	 */
	public Boolean isProtected(Long pageID) throws PalioException
	{
		return "Y".equals(instance.getDataConnector().readLine(
			"select is_protected from p_pages where id = ?",
			new Object[] { pageID })[0]) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public static void addCookie(String name, String value)
	{
		Cookie cookie = new Cookie(name, value);
		Instance.getCurrent().getResponse().addCookie(cookie);
	}
	
	/**
	 * Returns null rather than an empty map when the request has no cookies. If two cookies share
	 * a name, the one that comes later in the array wins.
	 */
	public static HashMap getCookies()
	{
		Cookie[] list = Instance.getCurrent().getRequest().getCookies();
		
		if (list == null || list.length == 0)
			return null;
		
		HashMap cookies = new HashMap(list.length);		
		for (Cookie cookie : list)
			cookies.put(cookie.getName(), cookie.getValue());
		return cookies;
	}
	
	/**
	 * Returns null when there are no cookies or none with this name.
	 */
	public static String getCookie(String name)
	{
		HashMap cookies = getCookies();
		
		if (cookies != null)
			return (String)cookies.get(name);
		
		return null;
	}

	/**
	 * Finds the page by its code in the element cache, then builds the link through _pageURL with
	 * no fragment.
	 */
	static String _url(String code, Object rowID, String action,
			PSession session, Object loginID, String options) throws PalioException
	{
		return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache().getPage(code),
				rowID, action, session, loginID, options, null);
	}

	/**
	 * useSession must not be null. When it is false, both the session and _LoginID are left out,
	 * as in pageURL.
	 */
	public static String url(String code, Object rowID, String options, Boolean useSession)
			throws PalioException
	{
		return _url(code, 
				rowID, 
				null, 
				useSession.booleanValue() ? 
						Instance.getCurrent().getSession() : null,
				useSession.booleanValue() ?
						Palio.getParam("_LoginID") : null,
				options);
	}

	public static String url(String code, Object rowID, String options) throws PalioException
	{
		return _url(code, 
				rowID, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				options);
	}

	public static String url(String code, String options) throws PalioException
	{
		return _url(code, 
				null, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				options);
	}

	public static String url(String code, Object rowID) throws PalioException
	{
		return _url(code, 
				rowID, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				null);
	}

	public static String url(String code) throws PalioException
	{
		return _url(code, 
				null, 
				null, 
				Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"),
				null);
	}
}
