package palio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading and writing whole files.
 */
public class FileStorage
{
	public static byte[] readBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Writes text as UTF-8; a null text makes an empty file. */
	public static void writeToFile(File file, String text) throws IOException
	{
		writeToFile(file, text != null ? text.getBytes("UTF-8") : new byte[0]);
	}

	public static void writeToFile(File file, byte[] data) throws IOException
	{
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			if (data != null)
				out.write(data);
		}
		finally
		{
			out.close();
		}
	}

	/** The extension of a file name without its dot, or null. */
	public static String getFileExtension(String fileName)
	{
		int i = fileName != null ? fileName.lastIndexOf('.') : -1;
		return i >= 0 && i < fileName.length() - 1 ? fileName.substring(i + 1) : null;
	}
}
