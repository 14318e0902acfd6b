package com.selmezo.ics.client.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;

/**
 * HTTP URL connection support.
 */
public class HttpURLConnection extends java.net.HttpURLConnection {
	// Holds HTTP headers to send
	private MessageHeader requestHeader = null;
	// Holds HTTP headers received in response
	private MessageHeader responseHeader = null;
	private HttpClient httpClient = null;
	private InputStream inputStream = null;
	private String proxyHost = null; // per-connection proxy
	private Integer proxyPort = null; // per-connection proxy
	private ByteArrayOutputStream postingBuffer = null;
	protected int timeout;
	private PrintStream debugStream = null;

	/**
	 * Constructs a HttpURLConnection for a URL.
	 * 
	 * @param url
	 *            The URL to connect to
	 */
	protected HttpURLConnection(URL url) {
		super(url);
		requestHeader = new MessageHeader();
		// Index 0 holds the request line as a key with a null value; sendRequest rewrites it with
		// the final method and path.
		requestHeader.add( method + " " + getURLFilename() + " HTTP/1.0", null );
		responseHeader = new MessageHeader();
	}

	public boolean usingProxy() {
		if (httpClient == null) {
			return false;
		}
		return httpClient.usingProxy();
	}

	/**
	 * Returns the response as an InputStream.  
	 * 
	 * @return InputStream object containing response to request.
	 */
	public InputStream getInputStream() throws IOException {
		if (!doInput) {
			throw new ProtocolException(
					"Input for this URLConnection not enabled. Call setDoInput(true) first.");
		}

		// The response stream is cached, so later calls return it without sending the request
		// again.
		if (inputStream != null) {
			return inputStream;
		}
		
		try {
			connect();
			sendRequest();
			responseHeader = httpClient.parseHttp();
			inputStream = httpClient.getInputStream();
		} 
		catch(RuntimeException e ) {
			disconnect();
			throw e;
		}
		catch( IOException e ) {
			disconnect();
			throw e;
		}
		
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		if (!doOutput) {
			throw new ProtocolException(
					"Output for this URLConnecion not enabled. Call doOutput(true) first.");
		}

		// Writing a body turns a GET into a POST; the body is buffered in memory and sent only
		// when input is requested.
		if ("GET".equals(getRequestMethod())) {
			setRequestMethod("POST");
		}

		if (postingBuffer == null) {
			postingBuffer = new ByteArrayOutputStream();
		}
		return postingBuffer;
	}

	/**
	 * Connect to URL.
	 */
	public void connect() throws IOException {
		if ( connected ) {
			return;
		}

		// With a per-connection proxy host and a null port, HttpClient falls back to the system
		// proxy port properties.
		if ( proxyHost != null ) {
			httpClient = new HttpClient(url, proxyHost, proxyPort );
		} else {
			httpClient = new HttpClient(url);
		}
		httpClient.setDebugStream(debugStream);
		httpClient.openConnection();
		connected = true;
		
		// Make sure the timeout is initialized in the new httpClient object.
		// If the client set a timeout before connecting, there was no
		// open socket to apply it to at that time.
		this.setTimeout(timeout);
	}

	/**
	 * Disconnect from URL.
	 */
	public void disconnect() {
		try {
			if ( httpClient != null ) {
				httpClient.closeConnection();
			}
		}
		catch (IOException e) {}
		// The buffered body is discarded too, so after a failure it must be written again.
		connected = false;
		httpClient = null;
		inputStream = null;
		postingBuffer = null;
	}

	/**
	 * Returns the filename portion of the URL which we request from the HTTP
	 * server.
	 * 
	 * @return String containing the filename portion of the URL.
	 */
	private String getURLFilename() {
		String filename = null;

		// Check usingProxy() rather than getProxyHost() here,
		// Because we don't know if we are using a proxy yet
		if (usingProxy()) {
			String h = url.getHost();
			int p = url.getPort();
			filename = "http://" + h + ((p != -1 && p != 80) ? ":" + p : "") + url.getFile();
		} else {
			filename = url.getFile();
		}
		return filename;
	}

	/**
	 * Send an HTTP Request.
	 *  
	 * @throws IOException
	 */
	private void sendRequest( ) throws IOException {
		String filename = getURLFilename();
		String firstLine = getRequestMethod() + " " + filename + " HTTP/1.0"; 
		debugMsg(firstLine);
		// Replaces the constructor's placeholder so later method or proxy changes reach the wire.
		requestHeader.set(0, firstLine, null );
		synchronized (requestHeader) {
			// HTTP/1.0 with Connection: close means the response body ends when the server closes
			// the socket.
			requestHeader.set("Connection", "close");
			// An explicit port is always appended, even 80; e.g. "h:80".
			requestHeader.set("Host", url.getHost() + (url.getPort() != -1 ? ":" + Integer.toString(url.getPort()) : ""));
			requestHeader.set("User-Agent", "CyberSource Java Http Client");
		}
		if ( postingBuffer != null ) {
			synchronized (requestHeader) {
				// Length is the buffered byte count; these replace any caller-set values of the
				// same names, ignoring case.
				requestHeader.set("Content-length", Integer.toString(postingBuffer.size()));
				requestHeader.set("Content-type", "application/x-www-form-urlencoded");			
			}
		}
		httpClient.writeRequest(requestHeader);
		OutputStream out = httpClient.getOutputStream();
		// The empty line ends the header block; the flush below sends it together with the body.
		new PrintStream(out).print("\r\n"); // blank line after header
		if ( postingBuffer != null ) {
			postingBuffer.writeTo(out);
		}
		out.flush(); 
	}

	/**
	 * Return the headerField name.
	 * 
	 * @param field
	 *            Field number to return
	 * @return String containing header fields
	 */
	public String getHeaderFieldKey(int field) {
		return responseHeader.getKey(field);
	}

	/**
	 * Return a headerField value.
	 * 
	 * @param field
	 *            Field number to return
	 * @return String containing header field value
	 */
	public String getHeaderField(int field) {
		return responseHeader.getValue(field);
	}

	/**
	 * Return a header response string given a field.
	 * 
	 * @param field
	 *            Field name to return
	 * @return String containing header field value
	 */
	public String getHeaderField(String field) {
		return responseHeader.getValue(field);		
	}

	/**
	 * Add or replace a HTTP Request header.
	 */
	public void setRequestProperty(String key, String value) {
		if ( connected ) {
			// Headers are fixed once connected, since the request may already be on the wire.
			throw new IllegalAccessError("Already connected");
		}
		requestHeader.set(key, value);
	}

	/**
	 * Set a read timeout value.
	 * 
	 * @param timeout
	 *            Time in milliseconds for read operations.
	 * @throws SocketException Occurs only if connected prior to setting timeout.
	 */
	public void setTimeout(int timeout) throws SocketException {
		this.timeout = timeout;
		if (connected) {
			httpClient.setTimeout(timeout);
		}
	}

	/**
	 * Get a read timeout value.
	 * 
	 * @return Time in milliseconds.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Set debug output stream.
	 * 
	 * @param s
	 *            a stream to receive debug output.
	 */
	public void setDebugStream(PrintStream s) {
		debugStream = s;
		if (httpClient != null) {
			httpClient.setDebugStream(debugStream);
		}
	}

	/**
	 * Output a debug message if a debug stream was set.
	 * 
	 * @param m
	 *            a string containing the message to be output.
	 */
	protected void debugMsg(String m) {
		if (debugStream != null)
			debugStream.println(m);
	}

	/**
	 * Return the response code.
	 * 						
	 * @return int response code
	 */
	public int getResponseCode() throws IOException {
		// Cached once parsed; -1 means not yet parsed or parsing failed.
		if (responseCode != -1)
			return responseCode;

		getInputStream();

		// E.g. "HTTP/1.0 404 Not Found": first space at 8, i becomes 9, code "404", message "Not
		// Found".
		String resp = getHeaderField(0).trim();
		int i = resp.indexOf(' ');
		while (resp.charAt(i) == ' ')
			i++;
		try {
			responseCode = Integer.parseInt(resp.substring(i, i + 3));
			responseMessage = resp.substring(i + 4).trim();
		} catch (Exception e) {
		}
		return responseCode;
	}

	/**
	 * Return the response message associated with the response.
	 * 
	 * @return String containing the response message string.
	 */
	public String getResponseMessage() throws IOException {
		if (responseCode == -1)
			getResponseCode();
		return responseMessage;
	}

	/**
	 * Assign a per-connection proxy host.
	 * 
	 * @param proxyHost Proxy host.
	 */
	public void setProxyHost( String proxyHost ) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Assign a per-connection proxy port.
	 * 
	 * @param proxyPort Proxy port.
	 */
	public void setProxyPort( Integer proxyPort ) {
		this.proxyPort = proxyPort;
	}
}
