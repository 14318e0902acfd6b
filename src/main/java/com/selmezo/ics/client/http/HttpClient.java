package com.selmezo.ics.client.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * A core HTTP protocol client, handling the socket connection, proxies, and
 * basic response handling.  A helper class for HttpURLConnection.
 */
class HttpClient {

	// Socket connection to the Http server
	protected Socket socket;
	protected URL url;
	private BufferedInputStream inputStream;
	private PrintStream outputStream;
	protected boolean connected = false;
	private boolean usingProxy = false;
	private int timeout = 0;
	private static final int defaultHttpPort = 80;
	private static final int defaultHttpProxyPort = 80;
	private PrintStream debugStream = null;
	private String _proxyHost = null; // per-connection proxy
	private Integer _proxyPort = null; // per-connection proxy

	/**
	 * Constructor for HttpClient.
	 * 
	 * @param url
	 *            URL to connect to.
	 */
	public HttpClient(URL url) {
		this.url = url;
	}

	/**
	 * Constructor for HttpClient with a per-connection proxy.
	 * 
	 * @param url
	 *            URL to connect to.
	 * @param proxyHost
	 *            per-connection proxy host.
	 * @param proxyPort
	 *            per-connection proxy port.
	 */
	public HttpClient(URL url, String proxyHost, Integer proxyPort) {
		this(url);
		_proxyHost = proxyHost;
		_proxyPort = proxyPort;
	}

	/**
	 * Open a connection to the host.
	 * 
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public void openConnection() throws IOException, UnknownHostException {
		// Reopening drops any earlier socket first, so one client never holds two sockets.
		if (socket != null) {
			closeConnection();
		}
		connect();
		socket.setTcpNoDelay(true);
		// Applies the stored read timeout to each new socket; 0 means reads block without limit.
		socket.setSoTimeout(timeout);
		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = new PrintStream(new BufferedOutputStream(socket
				.getOutputStream()));
		connected = true;
	}

	/**
	 * Establish an HTTP connection.
	 * 
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	private void connect() throws IOException {
		String proxyHost = getProxyHost();
		String host = getConnectHost();
		// Hosts listed in http.nonProxyHosts skip the proxy even when one is configured.
		if (proxyHost != null && proxyAllowed(host)) {
			try {
				int proxyPort = getProxyPort();
				debugMsg("trying proxy " + proxyHost + ":" + proxyPort);
				socket = new Socket(proxyHost, proxyPort);
				usingProxy = true;
				return;
			} catch (IOException e) {
				// if we can't connect through a proxy then try normally
			}
		}
		debugMsg("connecting to " + host + ":" + getConnectPort());
		socket = new Socket(host, getConnectPort());
		usingProxy = false;
	}

	/**
	 * Returns the host part of the URL.
	 * 
	 * @return Host part of the URL.
	 */
	private String getConnectHost() {
		return url.getHost();
	}

	/**
	 * Returns the port part of the URL.
	 * 
	 * @return Port part of the URL.
	 */
	private int getConnectPort() {
		int port = url.getPort();
		if (port != -1) {
			return port;
		}

		// A URL without an explicit port connects to 80.
		return defaultHttpPort;
	}

	void closeConnection() throws IOException {
		if (socket != null) {
			socket.close();
		}
		socket = null;
		inputStream = null;
		outputStream = null;
	}

	InputStream getInputStream() throws IOException {
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	void setTimeout(int timeout) throws SocketException {
		this.timeout = timeout;
		// Before a socket exists, the value is only stored and applied later by openConnection.
		if (connected) {
			socket.setSoTimeout(timeout);
		}
	}

	int getTimeout() {
		return timeout;
	}

	/**
	 * Writes an HTTP request.
	 * 
	 * @param requestHeader
	 *            Headers request from client.
	 */
	public void writeRequest(MessageHeader requestHeader) {
		requestHeader.print(outputStream);
		outputStream.flush();
	}

	/**
	 * Parses/validates response HTTP headers.
	 * 
	 * @return MessageHeader containing response headers.
	 */
	MessageHeader parseHttp() throws IOException {
		MessageHeader responseHeader = new MessageHeader();
		String lookfor = "HTTP/1.";

		// Peek at the start of the response to check it is an HTTP status line
		final int wanted = lookfor.length();
		// The pushback buffer is sized to the prefix, so every peeked byte can be returned and
		// parseHeader still sees the whole status line.
		PushbackInputStream pbs = new PushbackInputStream(inputStream, wanted);
		byte[] bytes = new byte[wanted];
		int r = 0, i = 0;
		// Reads may return fewer bytes than asked; loops until 7 bytes arrive or the stream ends.
		do {
			while (i < wanted && (r = pbs.read(bytes, i, wanted - i)) != -1)
				i += r;
		} while (r != -1 && i < wanted);
		pbs.unread(bytes, 0, i);
		if (i != wanted) {
			throw new SocketException("Unexpected end of input");
		}

		// Only an exact "HTTP/1." prefix is accepted, so HTTP/2 or other status lines are
		// rejected.
		if (!lookfor.equals(new String(bytes)))
			throw new ProtocolException("Invalid HTTP response");

		responseHeader.parseHeader(pbs);
		return responseHeader;
	}

	/**
	 * Are we using a proxy for this URL.
	 * 
	 * @return true if using proxy.
	 */
	public boolean usingProxy() {
		return usingProxy;
	}

	/**
	 * Returns the proxy host, if defined.
	 * 
	 * @return Proxy host.
	 */
	public String getProxyHost() {
		// A per-connection proxy overrides the system properties.
		if ( _proxyHost != null ) {
			return _proxyHost;
		}

		String proxyHost = null;
		// http.proxyHost takes precedence over proxyHost; an empty value means no proxy.
		proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost == null) {
			proxyHost = System.getProperty("proxyHost");
		}
		if (proxyHost != null && proxyHost.length() == 0) {
			proxyHost = null;
		}
		return proxyHost;
	}

	/**
	 * Returns the proxy port, if defined.
	 * 
	 * @return Proxy port.
	 */
	public int getProxyPort() {
		
		int port;
		
		if ( _proxyPort != null ) { 
			return _proxyPort;
		}

		// The default port 80 applies only when http.proxyPort is absent and proxyPort is unset.
		if (null != System.getProperty("http.proxyPort")) {
			port = Integer.getInteger("http.proxyPort");
		} else {
			port = Integer.getInteger("proxyPort", defaultHttpProxyPort);
		}

		return port;
	}

	/**
	 * Returns true if we are allowed to use a proxy for this URL
	 * 
	 * @param host
	 *            URL host name
	 * @return true if allowed to use a proxy
	 */
	public boolean proxyAllowed(String host) {

		String nph = System.getProperty("http.nonProxyHosts");
		if (nph == null)
			return true;
		// Each '|'-separated entry must equal the host ignoring case; entries are not treated as
		// patterns.
		StringTokenizer stk = new StringTokenizer(nph, "|", false);

		while (stk.hasMoreTokens()) {
			String s = stk.nextToken();
			if (s.equalsIgnoreCase(host))
				return false;
		}
		return true;
	}

	public void setDebugStream(PrintStream s) {
		debugStream = s;
	}

	protected void debugMsg(String m) {
		if (debugStream != null)
			debugStream.println(m);
	}
}
