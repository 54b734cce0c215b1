package palio.pelements;

/**
 * A page of the portal: a row of P_PAGES. Its header object runs before its body object.
 */
public class PPage
{
	private final Long id;
	private final String code;
	private final Long headerID;
	private final Long bodyID;
	private final String mimeType;
	private final boolean protect;
	private final boolean noChecksum;
	private final boolean binary;

	public PPage(Long id, String code, Long headerID, Long bodyID, String mimeType,
			boolean protect, boolean noChecksum, boolean binary)
	{
		this.id = id;
		this.code = code;
		this.headerID = headerID;
		this.bodyID = bodyID;
		this.mimeType = mimeType;
		this.protect = protect;
		this.noChecksum = noChecksum;
		this.binary = binary;
	}

	public Long getID()
	{
		return id;
	}

	public String getCode()
	{
		return code;
	}

	public Long getHeaderID()
	{
		return headerID;
	}

	public Long getBodyID()
	{
		return bodyID;
	}

	/** The value of the page's mime type, or null. */
	public String getMimeType()
	{
		return mimeType;
	}

	public boolean isProtected()
	{
		return protect;
	}

	public boolean isNoChecksum()
	{
		return noChecksum;
	}

	public boolean isBinary()
	{
		return binary;
	}
}
