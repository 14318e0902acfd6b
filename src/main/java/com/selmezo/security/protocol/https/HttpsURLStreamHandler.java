package com.selmezo.security.protocol.https;

import com.rsa.ssl.SSLParams;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * This class extends the URLStreamHandler so that SSL connections can be made
 */

public class HttpsURLStreamHandler extends URLStreamHandler {
    protected SSLParams sslParams = null;

    public HttpsURLStreamHandler() {
        ;
    }

    public HttpsURLStreamHandler(SSLParams sslParams) {
        this.sslParams = sslParams;
    }

    /**
     * openConnection
     * <p>
     * Open a connection to a remote web server
     * 
     * @param url
     *            a URL element representing the receiving server and resource
     *            to access
     */
    public URLConnection openConnection(URL url) throws IOException {
        return new HttpsURLConnection(url, this);
    }
}
