import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

/** 
 * Class for performing Create-A-User request & response.
 */
public final class CreateUserTask extends ConnectionTask
{
	/** User name. */
	private String userName;
	/** User password. */
	private String password;
	/** User gender. Parameter is "M" or "F"! */
	private String gender;
	/** Client name. */
	private String clientName;
	/** Install ID. */
	private String installId;

	/**
	 * Constructor.
	 * 
	 * @param world World instance.
	 * @param notifier Client interface implementer.
	 * @param userName User name to create.
	 * @param password Password to associate with user.
	 * @param gender "M" or "F".
	 * @param installId Installation ID.
	 */
	public CreateUserTask(
		MojoWorld world,
		Notifier notifier,
		String userName,
		String password,
		String gender,
		String installId)
	{
		super(world, notifier);
		this.userName = userName;
		this.password = password;
		if (gender.toUpperCase().startsWith("M"))
		{
			this.gender = "M";
		}
		else
		if (gender.toUpperCase().startsWith("F"))
		{
			this.gender = "F";
		}
		else
		{
			// Gender error
			String msg = "WARNING: "
				+ getName()
				+ ";Gender defaulted to 'M'; got: "
				+ gender;
			flushOutput();
			this.gender = "M";
		}
		this.installId = installId;
		this.clientName = "Mojava/1.0.0";
		this.data = null;
		this.done = false;
	}

	public final void reset()
	{
		super.reset();
		this.userName = null;
		this.password = null;
		this.gender = null;
		this.clientName = null;
	}

	public final boolean isBlocked()
	{
		if(world.connectionAllowed(true) == false)
		{
			return true;
		}
		return false;
	}

	/** Creates a properly formatted request-uri for the server. */
	private String buildUrl()
	{
		try
		{
			String uri;
			String host = null;
			String port = null;
			String url = null;
			host = world.getAppProperty("MojoWorld-host");
			port = world.getAppProperty("MojoWorld-port");
			url = world.getAppProperty("MojoWorld-create-url");

			if(host == null || host.length() == 0)
			{
				host = "http://app-server.example";
			}
			if(port == null || port.length() == 0)
			{
				port = "80";
			}
			if(url == null || url.length() == 0)
			{
				url = "/world/mojava/create";
			}

			// Using testing values?
			if(hostOverride != null)
			{
				host = hostOverride;
			}
			if(portOverride != null)
			{
				port = portOverride;
			}

			StringBuffer sb = new StringBuffer(150);
			sb.append(host);
			sb.append(":");
			sb.append(port);
			sb.append(url);
			sb.append("?user=");
			sb.append(StringUtils.urlEncode(userName));
			sb.append("&pass=");
			sb.append(StringUtils.urlEncode(password));
			sb.append("&gender=");
			sb.append(gender);
			sb.append("&client=");
			sb.append((StringUtils.urlEncode(clientName)));
			sb.append("&installID=");
			sb.append((StringUtils.urlEncode(installId)));
			uri = sb.toString();
			return uri;
		}
		finally
		{
		}
	}

	/** Sends the request and captures the response. */
	public final void sendRequest()
		throws java.io.IOException, RecordException
	{
		// Initialise
		this.aborted = false;
		this.connection = null;
		this.inputStream = null;
		this.dataStream = null;
		this.data = null;
		try
		{
			try
			{
				String uri;
				state = 2;	// connecting
				uri = buildUrl();

				// Open connection.
				connection = HttpConnectionHelper.openConnection(uri, this);
			}
			catch (IOException ex)
			{
				String msg = "IOException: " + ex.getMessage();
				msg += " -- trying to connect";
				flushOutput();
				throw ex;
			}
			catch (RecordException mjex)
			{
				String msg = "MJException: " + mjex.getMessage();
				msg += " -- trying to connect";
				flushOutput();
				throw mjex;
			}

			// Check for canceled task.
			if (aborted)
			{
				state = 8;	// canceled
				return;
			}
			if (connection == null)
			{
				throw new RecordException(getName() +
					"sendRequest(); HttpConnectionHelper returned null connection");
			}
			state = 3;	// waiting for headers

			// Was the HTTP return a successful one?
			int responseCode = connection.getResponseCode();
			if(responseCode != HttpConnection.HTTP_OK)
			{
				String msg = "Unexpected return code: ";
				msg += responseCode;
				flushOutput();
				throw new RecordException(msg, responseCode);
			}

			// Get the data.
			try
			{
				inputStream = connection.openInputStream();
				dataStream = new DataInputStream(inputStream);
				long contentLength = connection.getLength();
				if(-1 == contentLength)
				{
					throw new RecordException(
						"Content-Length header missing");
				}
				if(contentLength < 0 || contentLength > Integer.MAX_VALUE)
				{
					throw new RecordException(
						"Invalid Content-Length: " + contentLength);
				}
				String xsid = connection.getHeaderField("X-SID");
				int xsidLength = 0;
				if (xsid != null)
				{
					xsidLength = xsid.length();
				}
				MojoWorld.sessionId = xsid;
				String msg = "Saving X-SID: ["
					+ xsid
					+ "]";
				flushOutput();
				contentType = connection.getHeaderField("Content-Type");

				state = 4;	// reading response
				data = readBody(dataStream, (int) contentLength);
				dataStream.close();
				dataStream = null;
			}
			catch (IOException ex)
			{
				String msg = "Exception: " + ex.getMessage();
				msg += " -- unable to read data";
				flushOutput();
				throw ex;
			}

			// Did the user cancel the request?
			if (aborted)
			{
				state = 8;	// canceled
				return;
			}

			// Finally send the packet to the notifier.
			parseResponse();
			state = 7;	// data received
		}
		finally
		{
			try
			{
				if (dataStream != null)
					dataStream.close();
				if (inputStream != null)
					inputStream.close();
				if (connection != null)
					connection.close();
			}
			catch (Exception ex)
			{
				String msg = "Exception: " + ex.getMessage() + ";"
					+ getName() + ".sendRequest(finally);rethrowing...";
				flushOutput();
				throw new RecordException(ex);
			}
		}
	}

	/** Reads exactly length bytes, growing the buffer as data arrives. */
	private static byte[] readBody(DataInputStream in, int length)
		throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buf = new byte[4096];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/** Extracts the Notifier packet from the server response. */
	private void parseResponse()
		throws java.io.IOException, RecordException
	{
		byte[] packet = getData();
		ByteArrayInputStream is = new ByteArrayInputStream(packet);
		state = 6;	// parsing data
		notifier.load(is);
	}

	public final String getName() { return "CreateNewUserTask"; }
}
