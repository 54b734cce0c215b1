/*
 * Serves binary content for addresses that carry an _Instance parameter and a checksummed query
 * string. service resolves the instance, verifies the query against it, and picks a handler by
 * servlet path: /media reads a database row, /imgbuff takes a resource out of the server's buffer,
 * and every other path reads a file of the web application. /script forces the text/javascript
 * type; other paths use the _mimeType parameter. Every handler ends in send, which writes the
 * bytes with a content type and length, or in notFound, which refuses with 404. The instance's
 * thread resources are cleared once dispatch is done.
 */
package palio;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.connectors.SQLConnector;
import palio.pelements.buffered.PBufferedResource;

/**
 * The addresses the page module builds beside the page servlet: media?, script?, resource? and
 * imgbuff?. Each is checked by its checksum as pages are.
 */
public class ResourceServlet extends HttpServlet
{
	/** Interpolations of thumbnails, by the numbers mediaURL passes: 1, 2 (the default) and 3. */
	private static final Object[] INTERPOLATIONS = {RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR, RenderingHints.VALUE_INTERPOLATION_BICUBIC};

	/**
	 * The instance must be resolved before anything else, because the checksum check and every
	 * database read go through it.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String instanceName = request.getParameter("_Instance");
		Instance instance = instanceName != null ? Instance.getInstance(instanceName) : null;
		if (instance == null)
		{
			// With no _Instance parameter, instanceName is null and the message ends in the text
			// "null". No thread resources are cleared, because the try block has not been entered.
			PalioServlet.refuse(response, HttpServletResponse.SC_NOT_FOUND, Messages.getLabel("Error.NoInstance") + instanceName);
			return;
		}
		try
		{
			// A PalioException thrown here or by a handler, such as a failed read in media,
			// becomes a 403 at the catch below, not a 404. IOExceptions and runtime exceptions
			// propagate out of service.
			Utils.HTTPverifyCheckSum(instance, request.getQueryString());
			String path = request.getServletPath();
			// A null _mimeType is passed on to file, which then falls back to the type the servlet
			// context knows for the file's extension.
			if (path.equals("/media"))
				media(instance, request, response);
			else if (path.equals("/imgbuff"))
				buffered(request, response);
			else
				file(request, response, path.equals("/script") ? "text/javascript" : request.getParameter("_mimeType"));
		}
		catch (PalioException e)
		{
			PalioServlet.refuse(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
		finally
		{
			// This runs whether the handler returned normally, was refused, or threw.
			instance.clearThreadResources();
		}
	}

	private static void send(HttpServletResponse response, String mimeType, String fileName, byte[] content) throws IOException
	{
		// A null type, such as a row whose MIME column is empty, is sent as generic binary data.
		response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
		// Only the non-thumbnail media branch passes a name, so the other responses carry no
		// Content-Disposition header.
		if (fileName != null)
			response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
		// The length comes from the whole array, and the array is written in one call.
		response.setContentLength(content.length);
		response.getOutputStream().write(content);
	}

	private static void notFound(HttpServletResponse response, String name) throws IOException
	{
		PalioServlet.refuse(response, HttpServletResponse.SC_NOT_FOUND, Messages.getLabel("Error.NoResource") + name);
	}

	/**
	 * A P_MEDIA row (Palio), or the row of another table named by the address (Other), sent as it
	 * is or, for a Thumbnail, as a JPEG image scaled to the address's size.
	 */
	private static void media(Instance instance, HttpServletRequest request, HttpServletResponse response) throws PalioException, IOException
	{
		String option = request.getParameter("_Option");
		String id = request.getParameter("_ID");
		Object[] row;
		// Long.valueOf throws NumberFormatException for a missing or non-numeric _ID. The catch in
		// service does not handle that exception.
		if ("Palio".equals(option))
			row = instance.getPalioConnector().readLine("select m.content, t.value, m.file_name from p_media m "
					+ "left join p_mime_types t on t.id = m.p_mime_type_id where m.id = ?", new Object[] {Long.valueOf(id)});
		else
		{
			// Every option other than "Palio", including "Thumbnail", reads the row from the
			// table, columns and connector that the address names.
			String connector = request.getParameter("_Connector");
			// A missing MIME or file-name column is selected as a literal null, so row[1] or
			// row[2] is null and send uses its defaults.
			String mimeColumn = request.getParameter("_colMimeType");
			String nameColumn = request.getParameter("_colFileName");
			// Without _Connector the instance's data connector is used. A named connector is cast
			// to SQLConnector.
			row = (connector != null ? (SQLConnector) instance.getConnector(connector) : instance.getDataConnector()).readLine(
					"select " + request.getParameter("_colContent") + ", " + (mimeColumn != null ? mimeColumn : "null") + ", "
							+ (nameColumn != null ? nameColumn : "null") + " from " + request.getParameter("_tableName") + " where "
							+ request.getParameter("_colID") + " = ?", new Object[] {id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id});
		}
		// A missing row and a row with null content both give a 404 that names the requested id.
		if (row == null || row[0] == null)
		{
			notFound(response, id);
			return;
		}
		// Content that the connector returns as something other than bytes, for example a String,
		// is turned into text and encoded with the configured charset.
		byte[] content = row[0] instanceof byte[] ? (byte[]) row[0] : String.valueOf(row[0]).getBytes(PalioConfig.getCharset());
		// The four thumbnail parameters go through Integer.parseInt, so a missing or non-numeric
		// one throws NumberFormatException.
		if ("Thumbnail".equals(option))
			send(response, "image/jpeg", null, thumbnail(content, Integer.parseInt(request.getParameter("_width")),
					Integer.parseInt(request.getParameter("_height")), Integer.parseInt(request.getParameter("_quality")),
					Integer.parseInt(request.getParameter("_interpolationType"))));
		else
			send(response, (String) row[1], (String) row[2], content);
	}

	/**
	 * Decodes the image, draws it stretched to exactly width by height with no regard for aspect
	 * ratio, and re-encodes it as JPEG. interpolation selects INTERPOLATIONS[interpolation - 1],
	 * so only 1 to 3 are valid, and 0 or 4 throws ArrayIndexOutOfBoundsException.
	 */
	private static byte[] thumbnail(byte[] image, int width, int height, int quality, int interpolation) throws IOException
	{
		// ImageIO.read returns null when no registered reader recognises the bytes.
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
		if (source == null)
			throw new IOException("Not an image");
		// The canvas has no alpha channel and starts all black, so transparent areas of the source
		// come out drawn over black.
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, INTERPOLATIONS[interpolation - 1]);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		// The first registered JPEG writer is used; next() throws if none is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// The percentage becomes the writer's 0 to 1 scale: 80 gives 0.8.
		param.setCompressionQuality(quality / 100f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(scaled, null, null), param);
		writer.dispose();
		// Closing the image stream flushes its buffered bytes into out, which must happen before
		// toByteArray.
		stream.close();
		return out.toByteArray();
	}

	/** A file of the web application, by the address's _fileName. */
	private void file(HttpServletRequest request, HttpServletResponse response, String mimeType) throws IOException
	{
		String fileName = request.getParameter("_fileName");
		// The name is resolved from the web application root. A missing _fileName looks up "/null"
		// and ends in a 404.
		InputStream in = getServletContext().getResourceAsStream("/" + fileName);
		if (in == null)
		{
			notFound(response, fileName);
			return;
		}
		try
		{
			// The context's type may also be null, in which case send falls back to generic binary
			// data.
			send(response, mimeType != null ? mimeType : getServletContext().getMimeType(fileName), null, in.readAllBytes());
		}
		finally
		{
			// The stream is closed even when reading or sending fails.
			in.close();
		}
	}

	/** The resource a page put into the server's buffer, given out once. */
	private static void buffered(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String rowID = request.getParameter("_RowID");
		// A missing _RowID or an unknown key gives null here. The cast requires every buffered
		// value to be a PBufferedResource.
		PBufferedResource resource = (PBufferedResource) PalioServer.getBuffer().get(rowID);
		if (resource == null)
		{
			// not in the buffer, or fetched already
			notFound(response, rowID);
			return;
		}
		// The type is the one stored with the resource, and no file name is sent.
		send(response, resource.getMimeType(), null, resource.getBytes());
	}
}
