import java.io.IOException;

public final class ChatDoTask extends HttpRequestTask
{
	private String action;
	/**
	 * Static, so every ChatDoTask shares one menu response. It is filled only while null and then
	 * kept.
	 */
	private static byte[] menuCache;

	/**
	 * Constructor.
	 *
	 * @param mw The Mojo World midlet object.
	 */

	public ChatDoTask (MojoWorld mw, Notifier n, String action)
	{
		super(mw, n);
		this.action = action;
	}

	/**
	 * Build the request url from the application properties.
	 *
	 * @return The url.
	 */

	public final String buildUrl()
	{
		String host = null, port = null, page = null;

		host = world.getAppProperty("MojoWorld-host");
		port = world.getAppProperty("MojoWorld-port");
		page = world.getAppProperty("MojoWorld-chatdo-url");

		// Missing or empty properties fall back to built-in defaults.
		if (host == null || host.length() == 0)
			host = "http://server01.example";
		if (port == null || port.length() == 0)
			port = "80";
		if (page == null || page.length() == 0)
			page = "/world/mojava/c/main";

		StringBuffer sb = new StringBuffer(100);
		sb.append(host);
		sb.append(":");
		sb.append(port);
		sb.append(page);
		sb.append("?sid=");
		sb.append(MojoWorld.sessionId);
		sb.append("&do=");
		// Only the action is URL-encoded. The sid value is appended as it is.
		sb.append(StringUtils.urlEncode(action));

		return sb.toString();
	}

	/**
	 * Determine whether the request can be answered from the menu cache.
	 *
	 * @return true if this is a menu request and a cached menu exists.
	 */

	public final boolean isCached()
	{
		boolean cached = false;

		boolean isMenu = "menu".equals(action);
		// Only the "menu" action with a cached menu returns true. Other actions update the cached
		// state, yet still return false here.
		cached = isMenu && menuCache != null;

		if (!isMenu)
			updateCached();

		return cached;
	}

	/**
	 * Obtain the data for the request. A menu request is served from
	 * the cache when one is available.
	 *
	 * @throws RecordException if the data cannot be obtained.
	 *
	 * @return The byte data which can be null in which case no
	 * processing at this stage will be done.
	 */

	public final byte[] getData() throws RecordException
	{
		// prepareData runs even when the cached menu is returned.
		prepareData();

		if (isCached())
		{
			// A cached menu is marked as shown and skips super.getData.
			MojoWorld.cachedMenuShown = true;
			return menuCache;
		}

		return super.getData();
	}

	/**
	 * Process the data from the web.
	 *
	 * @param data The data from the web.
	 */

	public final void handleData(byte[] data)
								throws IOException, RecordException
	{
		super.handleData(data);

		int n;
		// A menu is cached only when the sid header was present and the data is non-empty.
		if (menuCache == null && "menu".equals(action) &&
			sidHeaderPresent && (n = data.length) > 0)
		{
			menuCache = new byte[n];
			System.arraycopy(data, 0, menuCache, 0, n);
		}
	}

	/**
	 * Get name of task for logging purposes.
	 *
	 * @return The task name.
	 */

	public final String getName()
	{
		return "ChatDoTask";
	}
}
