import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Purpose: send a question to the server and load the records it returns.
 */

public final class QuestionTask extends ConnectionTask {


  /*********************
      INSTANCE STATE
  *********************/

  /**
   * Reference to the output stream for the request. 
   */
  private OutputStream requestStream;

  /**
   * Contains the question to be asked. 
   */
  private String question;

  /*********************
         METHODS
  *********************/

  /**
   * Unsupported operation for this object.
   *
   * @param connection the HTTP connection.
   * @exception RecordException always.
   */

  public final void doGet(HttpConnection connection)
      throws RecordException {
    // GET is never supported here; any call fails with a RecordException naming this task.
    throw new RecordException
      (getName() + " does not implement GET requests");
  } // end doGet

  /**
   * Sets up POST headers for the question and writes the body.  The question
   * has already been encoded in the data array.
   *
   * @param connection the HTTP connection.
   * @param data raw data -- already URL encoded.
   * @exception RecordException if writing fails.
   */

  public final void doPost(HttpConnection connection,
			   byte[] data)
      throws RecordException {

    try {

      // prefix is "do="...
      String doKey = "do=";

      // Use POST to make the HTTP request.
      connection.setRequestMethod(HttpConnection.POST);

      // content-length is the data, plus the "do=" and "&sid=" prefixes
      // and the session id.

      int contentLength = doKey.length() + data.length +
	"&sid=".length() + MojoWorld.sessionId.length();

      // Set up the headers.
      setCommonHeaders(connection, HttpConnectionHelper.userAgent);
      connection.setRequestProperty("Accept", "text/plain");
      // The declared length counts characters, so it equals the bytes written only while the sid
      // is single-byte text. For example, 10 data bytes and a 6-character sid give 3 + 10 + 5 + 6
      // = 24.
      connection.setRequestProperty("Content-Length",
          Integer.toString(contentLength));

      connection.setRequestProperty("Connection", "close");

      // The text respond type is added only when the task has not chosen its own.
      if (!customRespondType)
	connection.setRequestProperty("X-Respond-Type", "text");

      // The bytes must go out in exactly this order ("do=", data, "&sid=", sid) to add up to the
      // Content-Length above.
      requestStream = connection.openOutputStream();

      // Send as key=data
      requestStream.write(doKey.getBytes());
      requestStream.write(data);

      requestStream.write("&sid=".getBytes());

      requestStream.write(MojoWorld.sessionId.getBytes());

      requestStream.close();
      // Nulled after closing so the finally block in sendRequest and reset() do not close it
      // again.
      requestStream = null;

    } catch (java.io.IOException e) {
      // On failure requestStream may still be open; the finally block in sendRequest closes it.
      throw new RecordException(e);
    } // end catch

  } // end doPost

  /** 
   * Constructor.
   *
   * The question task never sends the task name to the server.
   */

  public QuestionTask(MojoWorld sessman,
		      Notifier notify, String question) {
    super(sessman, notify);
    this.question = question;
    sendTaskName = false;
  } // end QuestionTask.

  /**
   * Free up resources.
   */

  public final void reset() {
    super.reset();
    question = null;
    requestStream = null;
  } // end reset.

  /**
   * Returns true while the world does not allow a connection, false
   * otherwise.
   */

  public final boolean isBlocked() {

    // The task stays pending for as long as connectionAllowed(true) returns false.
    if (world.connectionAllowed(true))
      return false;
    else
      return true;

  } // end isBlocked


  /**
   * Get a URL to send the question to.  The host and port may be
   * overridden by the task.
   */

  private String buildUrl() {

    // Set up a URL
    String serverAddress = world.getAppProperty
      ("MojoWorld-host");
    String serverPort = world.getAppProperty
      ("MojoWorld-port");
    String questionAddress = world.getAppProperty
      ("MojoWorld-question-url");

    if (serverAddress == null || serverAddress.length() == 0)
      serverAddress = "http://server.example";
    if (serverPort == null || serverPort.length() == 0)
      serverPort = "80";
    if (questionAddress == null || questionAddress.length() == 0)
      questionAddress = "/world/mojava/c/main";

    String finalServerAddress = serverAddress;
    String finalServerPort = serverPort;

    // Overrides are applied after the defaults, so they win even over configured properties. The
    // URL is host + ":" + port + path, e.g. "h", "8080", "/q" give "h:8080/q".
    if (hostOverride != null)
      finalServerAddress = hostOverride;

    if (portOverride != null)
      finalServerPort = portOverride;

    String questionlUrl =
      finalServerAddress + ":" + finalServerPort
      + questionAddress;

    return questionlUrl;

  } // end buildUrl

  /**
   * Send a question to the server.
   *
   */

  public final void sendRequest() throws
    java.io.IOException, RecordException {
    connection = null;
    inputStream = null;
    dataStream = null;
    data = null;

    try {

      try {
        state = 2;

        connection = HttpConnectionHelper.openConnection
          (buildUrl(), HttpConnection.POST, this,
           question.getBytes());

      } catch (IOException e) {
        // flushOutput runs before the exception reaches the caller; the finally block still closes
        // whatever was opened.
        flushOutput();
        throw e;

      } catch (RecordException e) {
        flushOutput();
        throw e;
      } // end catch

      // A cancel during connecting ends with state 8; the finally block closes the connection.
      if (aborted) {
	state = 8;
	return;
      }

      // If no exceptions and no connection, something is wrong.
      if (connection == null)
	throw new RecordException(getName() +
				"sendRequest(); HttpConnectionHelper " +
				"returned null connection");

      // If all went well, read the response.
      state = 3;

      int responseCode = connection.getResponseCode();

      // Any status other than 200 fails and carries the code.
      if (responseCode != HttpConnection.HTTP_OK) {
	throw new RecordException("Unexpected return code: " +
				  responseCode, responseCode);
      }

      try {

	inputStream = connection.openInputStream();
	dataStream = new DataInputStream(inputStream);

	long length = connection.getLength();
	// The body is read by exact length, so a response without a length cannot be read.
	if (-1 == length)
	  throw new RecordException("Content-Length header missing");
	// readBody takes an int, so the length must fit before the cast.
	if (length < 0 || length > Integer.MAX_VALUE)
	  throw new RecordException("Invalid Content-Length: " + length);

	String serverSid = connection.getHeaderField("X-SID");

        boolean sid = true;
        if (serverSid == null || serverSid.length() == 0)
            sid = false;

        // A missing local sid fails even when the server sends none.
        if (MojoWorld.sessionId == null || MojoWorld.sessionId.length() == 0)
            throw new RecordException("X-SID not previoulsy saved!");

        // A response carrying another session id fails.
        if (sid) {
            if (serverSid.compareTo(MojoWorld.sessionId) != 0)
              throw new RecordException("X-SID does not match the saved one!");
        } // end serverSid

        // Stores the response Content-Type in contentType.
        contentType = connection.getHeaderField("Content-Type");

	state = 4;
	data = readBody(dataStream, (int) length);

	// Nulled so the finally block does not close it twice.
	dataStream.close(); dataStream = null;

      } catch (IOException e) {
	flushOutput();
	throw e;
      } // end catch

      // A cancel while reading skips loading the records.
      if (aborted) {
	state = 8;
	return;
      }

      processData();
      state = 7;

    } finally {

      // Streams are closed before the connection. An exception thrown here replaces any exception
      // already leaving the try block.
      try {

	if (dataStream != null)
	  dataStream.close();

	if (inputStream != null)
	  inputStream.close();

	if (requestStream != null)
	  requestStream.close();

	if (connection != null)
	  connection.close();

      } catch (Exception e) {
	flushOutput();
	throw new RecordException(e);		
      } // end catch

    } // end finally

  } // end sendRequest

  /*
   * Reads exactly length bytes from the stream, growing the buffer as
   * the data arrives.
   */

  private static byte[] readBody(DataInputStream in, int length)
      throws IOException {
    // The starting capacity is capped at 4096. A length of 0 returns an empty array without
    // reading.
    ByteArrayOutputStream out =
      new ByteArrayOutputStream(Math.min(length, 4096));
    byte[] buf = new byte[4096];
    int remaining = length;
    while (remaining > 0) {
      // Short reads just loop; e.g. 10000 bytes take at least three reads of 4096, 4096 and 1808.
      int n = in.read(buf, 0, Math.min(buf.length, remaining));
      // A stream that ends early fails instead of returning a partial body.
      if (n < 0)
        throw new EOFException();
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  } // end readBody

  /*
   * After the response has been read, the data must be processed
   * into records.  This is a helper called by sendRequest();
   */

  private void processData() throws java.io.IOException, RecordException {

    // read the data into a stream.
    byte inputData[] = getData();
    ByteArrayInputStream memoryStream = new
      ByteArrayInputStream(inputData);

    // State 6 is set before the records are loaded, so a load failure leaves it at 6.
    state = 6;

    // load the records.
    notifier.load(memoryStream);

  } // end processData

  /** 
   * Return name of this class.  Used for debugging.
   *
   * @return name of this class.
   */

  public final String getName() { return "QuestionTask"; }

} // end QuestionTask class
