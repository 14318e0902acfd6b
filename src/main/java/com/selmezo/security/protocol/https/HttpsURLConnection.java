package com.selmezo.security.protocol.https;

import com.selmezo.security.exception.SSLConnectionException;
import com.selmezo.security.exception.SecurityBaseException;
import com.rsa.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * This extends the URLConnection class so that SSL connections can be made
 */

public class HttpsURLConnection extends URLConnection {
    private HttpsURLStreamHandler handler = null;

    private InputStream in = null;

    private OutputStream out = null;

    private String requestMethod = "GET";

    private int timeout = 90;

    private int lingerTimeout = 70;

    private SSLSocket socket = null;

    private int responseCode = 0;

    private String responseMessage = "";

    private Hashtable headerFieldHash = new Hashtable();

    public HttpsURLConnection(URL url, HttpsURLStreamHandler handler) {
        super(url);
        this.handler = handler;
    }

    /**
     * connect
     * <p>
     * Make a connection to the server
     * 
     * @throws IOException
     */
    public void connect() throws IOException {
        if (out == null || in == null) {
            int port;
            if ((port = url.getPort()) < 0)
                port = 443;

            try {
                socket = new SSLSocket(url.getHost(), port, handler.sslParams);
            } catch (UnknownHostException UHE) {
                if (SecurityBaseException.DEBUG >= 3)
                    UHE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                SecurityBaseException.debugLog(1,"Unknown Host Exception");
                throw new IOException(" Error creating SSL socket. ");
            } catch (IOException IOE) {
                if (SecurityBaseException.DEBUG >= 3)
                    IOE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                SecurityBaseException.debugLog(1,"Unknown Host Exception");
                throw new IOException(" Error creating SSL socket. ");
            }
            socket.setSoTimeout(timeout * 1000);
            socket.setSoLinger(true, lingerTimeout);

            connected = true;
        }
    }

    /**
     * disconnect
     * <p>
     * If the input and output streams have already been created,
     * disconnect is called to close those streams and end the connection
     * between the client and server
     */
    public void disconnect() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                ;
            }
            out = null;
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                ;
            }
            in = null;
        }
        connected = false;
        headerFieldHash.clear();
    }

    /**
     * getInputStream
     * <p>
     * Connects to the server if no connection has been made yet and returns
     * the input stream of the socket.
     * 
     * @return the input stream, this is the stream of data that would be read
     *         by the client
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        if (!connected)
            connect();

        in = socket.getInputStream();
        return in;
    }

    /**
     * getOutputStream
     * <p>
     * This stream is used by the user to enter "messages" that would be
     * forwarded to the server.
     * 
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
        if (!connected)
            connect();

        out = socket.getOutputStream();

        return out;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setLingerTimeout(int linger) {
        this.lingerTimeout = linger;
    }

    public int getTimeout(int timeout) {
        return this.timeout;
    }

    public int getLingerTimeout(int linger) {
        return lingerTimeout;
    }

    public void setRequestMethod(String method) throws SSLConnectionException {
        if (!method.equals("GET") && !method.equals("POST")) {
            throw new SSLConnectionException("Unsupported Method");
        }
        this.requestMethod = method;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * sendRequest
     * <p>
     * Sends the https request to the receiver
     * 
     * @throws IOException
     */
    public void sendRequest() throws IOException {
        String urlFile = url.getFile();
        if (urlFile == null || urlFile.length() == 0) {
            urlFile = "/";
        }
        String request = getRequestMethod() + " " + urlFile + " HTTP/1.0\r\n";

        request += "\r\n";
        // write the request
        out.write(request.getBytes());

        out.flush();
    }

    /**
     * readResponseCode
     * <p>
     * Read the status line out of the incoming stream and store the response
     * code and response message.
     * 
     * @return the response code, or 0 if it cannot be parsed
     * @throws IOException
     */
    public int readResponseCode() throws IOException {
        String responseLine = readLine();

        int responseCodeIndex = responseLine.indexOf(" ");
        String responseCodeStr = responseLine.substring(
                responseCodeIndex + 1, responseCodeIndex + 4);
        try {
            responseCode = Integer.parseInt(responseCodeStr);
        } catch (NumberFormatException nfe) {
            responseCode = 0;
        }

        responseMessage = responseLine.substring(responseCodeIndex + 5).trim();
        return responseCode;
    }

    /**
     * getErrorResponseMessage
     * <p>
     * Reads the response code and returns the response message if the code
     * is not 200.
     * 
     * @return the response message, or null if the response code is 200
     * @throws IOException
     */
    public String getErrorResponseMessage() throws IOException {
        int code = readResponseCode();
        if (code != 200)
            return responseMessage;
        else
            return null;
    }

    /**
     * readLine
     * <p>
     * 
     * @return a string line that has been read from the incoming stream
     * @throws IOException
     */
    private String readLine() throws IOException {
        char ch;
        int read;
        StringBuffer line = new StringBuffer();

        if (in == null)
            this.getInputStream();

        while ((read = in.read()) != -1 && (ch = (char) read) != '\n') {
            if (ch != '\r')
                line.append(ch);
        }
        return line.toString();
    }

    /**
     * readResponseHeaders
     * <p>
     * Read the response String out of the incoming stream and store the
     * information in the correct containers.
     * 
     * @throws IOException
     */
    public void readResponseHeaders() throws IOException {
        String line;
        while (!(line = readLine()).equals("")) {
            int colPos = line.indexOf(":");
            String key = line.substring(0, colPos);
            String value = line.substring(colPos + 1).trim();

            headerFieldHash.put((key.toLowerCase()), value);
        }
    }

    /**
     * getHeaderField
     * <p>
     * Get the value from the response header for the given header key.
     * 
     * @param key -
     *            the header key
     * @return the value of the given header key
     */
    public String getHeaderField(String key) {
        return (String) headerFieldHash.get(key.toLowerCase());
    }

    /**
     * getHeaderFieldInt
     * <p>
     * Get the int value from the response header for the given header key. If
     * the value cannot be converted to an integer, then the value 0 is
     * returned.
     * 
     * @param key -
     *            the header key
     * @return the value of the given header key
     */
    public int getHeaderFieldInt(String key) {
        int value = 0;
        String field = getHeaderField(key.toLowerCase());
        if (field != null) {
            try {
                value = Integer.parseInt(field);
            } catch (NumberFormatException nfe) {
                value = 0;
            }
        } else
            value = 0;
        return value;
    }

    /**
     * getContentEncoding
     * <p>
     * Get the content encoding from the response header.
     * 
     * @return the value of the "content-encoding" header field.
     */
    public String getContentEncoding() {
        return getHeaderField("Content-Encoding");
    }

    /**
     * getContentLength
     * <p>
     * Get the content length from the response header.
     * 
     * @return the value of the "content-length" header field.
     */
    public int getContentLength() {
        return getHeaderFieldInt("Content-Length");
    }

    /**
     * getContentType
     * <p>
     * Get the content type from the response header.
     * 
     * @return the value of the "content-type" header field.
     */
    public String getContentType() {
        return getHeaderField("Content-Type");
    }
}
