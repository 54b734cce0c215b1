package palio.pelements.buffered;

/**
 * A resource kept in a PBuffer until it is fetched.
 */
public interface PBufferedResource
{
	/** The MIME type it is sent with. */
	String getMimeType();

	byte[] getBytes();
}
