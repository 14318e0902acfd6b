package com.selmezo.ics.client.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for HTTP URLs.
 */
public class Handler extends URLStreamHandler {

	/**
	 * Returns a URLConnection for the given URL.
	 * 
	 * @param url The URL to open a connection to
	 * @return The HttpURLConnection for the given URL
	 */
	public URLConnection openConnection(URL url) throws IOException {
		// Every URL routed through this handler gets this package's client rather than the
		// platform HTTP implementation.
		return new HttpURLConnection(url);
	}
}
