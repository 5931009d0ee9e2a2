import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Login to the server with supplied credentials and perform
 * a callback if our connection is successful.
 */
public final class LoginTask extends ConnectionTask {
	public String connectionUrl;

	private String user;
	private String password;
	private String installId;
	
	/** Sets the User-Agent request header on the connection.
	 */
	public final void setCommonHeaders(HttpConnection connection, String userAgent) throws IOException {
		String string = HttpConnectionHelper.userAgent;
		connection.setRequestProperty("User-Agent", string);

		new StringBuffer().append("User-Agent: ").append(string).toString();
		flushOutput();
	}
		
	/**
	 * Constructor
	 * @param world
	 * @param notifier
	 * @param user
	 * @param password
	 * @param installId
	 */
	public LoginTask(MojoWorld world, Notifier notifier, String user, String password, String installId) {
		super(world, notifier);
		this.user = user;
		this.password = password;
		this.installId = installId;
		done = false;
	}

	/** Clears the state kept from the previous request, including the connection URL.
	 */
	public final void reset() {
		super.reset();
		connectionUrl = null;
	}

	/**
	 * Whether we have connectivity.
	 */
	public final boolean isBlocked() {
		if (!world.connectionAllowed(true)) {
			return true;
		}
		return false;
	}

	/**
	 * Create a URL for logging in to Mojo.
	 */
	private String buildLoginUrl() {
		String host = null;
		String port = null;
		String path = null; 
		String urlValue = null;
		StringBuffer sb = null;

		host = world.getAppProperty("MojoWorld-host");
		port = world.getAppProperty("MojoWorld-port");
		path = world.getAppProperty("MojoWorld-login-url");

		if (host == null || host.length() == 0) {
			host = "http://login.server.example";
		}
		if (port == null || port.length() == 0) {
			port = "80";
		}
		if (path == null || path.length() == 0) {
			path = "/world/mojava/start";
		}

		if (hostOverride != null) {
			host = hostOverride;
		}
		if (portOverride != null) {
			port = portOverride;
		}

		sb = new StringBuffer(150);
		sb.append(host);
		sb.append(":");
		sb.append(port);
		sb.append(path);
		sb.append("?user=");
		sb.append(StringUtils.urlEncode(user));
		sb.append("&pass=");
		sb.append(StringUtils.urlEncode(password));
		sb.append("&installID=");
		sb.append(StringUtils.urlEncode(installId));
		urlValue = sb.toString();
		return urlValue;
	}

	/**
	 * Actually contact the server and login, then hand the response
	 * to the notifier.
	 */
	public final void sendRequest() throws IOException, RecordException {
		connection = null;
		inputStream = null;
		dataStream = null;
		data = null;
		try {
			try {
				state = 2; // connecting
				connection = HttpConnectionHelper.openConnection(buildLoginUrl(), this);
				connectionUrl = connection.getURL();
			} catch (IOException e) {
				new StringBuffer().append("IOException: ").append(e.getMessage())
						.append(" -- trying to connect").toString();
				flushOutput();
				throw e;
			} catch (RecordException e) {
				new StringBuffer().append("MJException: ").append(e.getMessage())
						.append(" -- trying to connect").toString();
				flushOutput();
				throw e;
			}

			// Worker thread: Check for abort.
			if (aborted) {
				state = 8; // aborted
				return;
			}
			// A missing connection is an error.
			if (connection == null) {
				throw new RecordException(getName() 
											+ "sendRequest(); HttpConnectionHelper returned null connection");
			} 
			state = 3; // fetching
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK) {
				String errorMsg = "Unexpected return code: " + responseCode;
				flushOutput();
				throw new RecordException(errorMsg, responseCode);
			}
			try {
				inputStream = connection.openInputStream();
				dataStream = new DataInputStream(inputStream);

				long contentLength = connection.getLength();
				if (-1 == contentLength) {
					throw new RecordException("Content-Length header missing");
				}
				if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
					throw new RecordException("Invalid Content-Length: " + contentLength);
				}

				String xsid = connection.getHeaderField("X-SID");
				if (null != xsid) {
					xsid.length();
				}
				MojoWorld.sessionId = xsid;
				new StringBuffer().append("Saving X-SID: [").append(xsid).append("]").toString();
				flushOutput();
				contentType = connection.getHeaderField("Content-Type");
				state = 4; // receiving
				data = readBody(dataStream, (int)contentLength);
				dataStream.close();
				dataStream = null;
			} catch (IOException iox) {
				new StringBuffer().append("Exception: ").append(iox.getMessage())
						.append(" -- unable to read data").toString();
				flushOutput();
				throw iox;
			}

			// Worker thread: Check for abort.
			if (aborted) {
				state = 8; // aborted
				return;
			}

			processResponse();

			state = 7; // completed
		} finally {
			try {
				if (null != dataStream) {
					dataStream.close();
				} 
				if (null != inputStream) {
					inputStream.close();
				} 
				if (null != connection) {
					connection.close();
				}
			} catch (Exception exIoX) {
				new StringBuffer().append("Exception: ").append(exIoX.getMessage()).append(";")
						.append(getName()).append(".sendRequest(finally);rethrowing...").toString();
				flushOutput();
				throw new RecordException(exIoX);
			} 
		}
	}

	/** Reads exactly length bytes from the input, growing the buffer
	 * only as data actually arrives.
	 */
	private static byte[] readBody(DataInputStream input, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = input.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/** Hands the received data to the notifier for processing.
	 */
	private void processResponse() throws IOException, RecordException {
		byte bytes[] = getData();
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		state = 6; // processing
		notifier.load(bis);
	}

	/** Retrieve a string that can be used to identify this instance
	 * of a Task, often used to report status information.
	 * @return a string that identifies the particular instance of a
	 * Task
	 */
	public final String getName() {
		return "LoginTask";
	}
}
