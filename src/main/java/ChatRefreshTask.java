public final class ChatRefreshTask extends HttpRequestTask
{
	/**
	 * Constructor.
	 *
	 * @param mw The Mojo World midlet object.
	 */

	public ChatRefreshTask (MojoWorld mw, Notifier n)
	{
		super(mw, n);
		// Unlike ChatDoTask, this task clears the inherited exclusive flag.
		signalsConnection = false;
	}

	/**
	 * Get name of task for logging purposes.
	 *
	 * @return The task name.
	 */

	public final String getName()
	{
		return "ChatRefreshTask";
	}
}
