package com.selmezo.ics.client.message;

import com.selmezo.ics.base.exception.ICSException;
import com.selmezo.ics.base.message.ICSRequest;
import com.selmezo.ics.client.ICSClient;
import com.selmezo.ics.client.Logger;
import com.selmezo.ics.client.util.Hash2String;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Instances are serializable, but the client reference is transient and is null after
 * deserialization.
 */
public class ICSClientRequest extends ICSBaseClientRequest implements Serializable {
    protected String requestID = null;
    protected String defaultHostID = null;
    private HashMap<String, String> httpHeaders = new HashMap<String, String>();
    protected transient ICSClient client = null;

    /**
     * Client library version, built from the Java vendor and version and the operating system name and version.
     */
    public static final String clientVersion = System.getProperty("java.vendor") + "/"
            + System.getProperty("java.version") + "/" + System.getProperty("os.name") + "/"
            + System.getProperty("os.version") + "/-/Java/5.4.0";

    /**
     * Constructor for ICS Client Request
     * 
     * @param client An instance of ICSClient
     * @throws ICSException If an error occurred while creating this ICSClientRequest
     */
    public ICSClientRequest(ICSClient client) throws ICSException {
        // Runs the no-argument constructor first, then attaches the client.
        this();
        this.client = client;
    }

    /**
     * Constructor for ICS Client Request
     * 
     * @throws ICSException If an error occurred while creating this ICSClientRequest
     */
    public ICSClientRequest() throws ICSException {
    }

    /**
     * Generates a Request ID for this request. The request ID is 22 characters, consisting of the following:
     * <Time in milliseconds, 12 digits> <IP address as a number, 10 digits>. Within a milliseconds window, the
     * request ID varies based on IP address. Up to 3 attempts are made.
     * <p>
     * The Calling class needs to catch this exception.
     * 
     * @see java.net.UnknownHostException
     */
    public void setRequestID() throws UnknownHostException {
        final int maxTries = 3;
        for (int tries = 1;; ++tries) {
            try {
                generateRequestID();
                if (tries > 1) {
                    Logger.debugLog(1, "setRequestID required " + tries + " tries");
                }
                return;
            } catch (UnknownHostException e) {
                if (tries >= maxTries) {
                    throw e;
                }
                /*
                 * Probably a transient DNS problem - sleep a bit and try again.
                 */
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) { /* eat it */
                }
            }
        }
    }

    private void generateRequestID() throws UnknownHostException {
        InetAddress addr;
        // A host_id field in the request takes precedence over the default host ID. If neither is
        // set, the local host address is used.
        String hostID = getHostID();
        if (hostID == null) {
            addr = InetAddress.getLocalHost();
        } else {
            addr = InetAddress.getByName(hostID);
            Logger.debugLog(5, "host_id = " + hostID);
        }
        validateIPAddress(addr);

        BigInteger ip = new BigInteger(1, addr.getAddress());
        String ipString = ip.toString();
        if (ipString.length() < 10) {
            // The substring supplies exactly 10 minus the length of leading zeros.
            ipString = "0000000000".substring(ipString.length()) + ipString;
        }
        if (ipString.length() > 10) {
            ipString = ipString.substring(ipString.length() - 10, ipString.length());
        }

        // A current millisecond tick has 13 digits, so only its last 12 digits are kept. The ID is
        // therefore always 22 characters.
        String timeString = String.valueOf(newTick());
        if (timeString.length() < 12) {
            timeString = "000000000000".substring(timeString.length()) + timeString;
        }
        if (timeString.length() > 12) {
            timeString = timeString.substring(timeString.length() - 12, timeString.length());
        }

        requestID = timeString + ipString;
    }

    /**
     * Static, so the increasing-tick rule holds across every request in the JVM.
     */
    private static long lastTick = System.currentTimeMillis();
    private static final Object lastTickLock = new Object();

    /**
     * Ensures that subsequent calls return values that are greater than the previous call
     * 
     * @return A tick guaranteed to be greater than the last tick returned
     */

    private static long newTick() {
        return newTick(System.currentTimeMillis());
    }

    /**
     * If the clock stalls or moves backwards, the result is the last tick plus one. Ticks can
     * therefore run ahead of the clock when many IDs are made within one millisecond.
     */
    private static long newTick(long currentTimeMillis) {
        synchronized (lastTickLock) {
            if (currentTimeMillis <= lastTick) {
                currentTimeMillis = lastTick + 1;
            }
            return (lastTick = currentTimeMillis);
        }
    }

    /**
     * Returns the request ID
     */
    public String getRequestID() {
        return requestID;
    }

    /**
     * Sets the client library version in the request This method will be called internally by the ICSClient.
     * <P>
     * Applications should set their own version with {@link #setClientLibraryVersion(String)}.
     */

    public void setClientLibraryVersion() {
        // Idempotent. A missing field gets the default version, and a value without the suffix
        // gets it appended. Once the suffix is present, nothing changes.
        String s = getField("client_lib_version");
        if (s == null) {
            setClientLibraryVersion(clientVersion);
        } else if (!s.endsWith(clientVersion)) {
            setClientLibraryVersion(s);
        }
    }

    /**
     * Method to set application client library version.
     * <P>
     * Since the client library version is hard-coded, you may want to be able to set your own client library version.
     * Set your version using what is expected in the HTTP User-Agent. For example: MyClient/1.0.5
     * 
     * @param s client library version
     */

    public void setClientLibraryVersion(String s) {
        if (s == null) {
            setField("client_lib_version", clientVersion);
        } else if (s.endsWith(clientVersion)) {
            setField("client_lib_version", s);
        } else {
            // "MyClient/1.0.5" becomes "MyClient/1.0.5/" followed by clientVersion, and
            // "MyClient/" gets no second slash.
            String slash = (s.endsWith("/") ? "" : "/");
            setField("client_lib_version", s + slash + clientVersion);
        }
    }

    /**
     * Returns the client library version value
     * <P>
     * This value is required in the client requests.
     */
    public String getClientLibraryVersion() {
        // Normalizes the stored field as a side effect and returns it; without a field the
        // return value is the constant clientVersion.
        String ver = getField("client_lib_version");
        if (ver != null) {
            setClientLibraryVersion();
        }
        return ver != null ? getField("client_lib_version") : clientVersion;
    }

    @Override
    public String toString() {
        // Mutates the request so the rendered text always carries the version suffix.
        setClientLibraryVersion();
        return super.toString();
    }

    /**
     * Method to return a masked string of the message
     * <P>
     * The typical use for this method is to display the message or store in the log file
     */

    public String toMaskedString() {
        setClientLibraryVersion();
        StringBuffer sb = new StringBuffer(Hash2String.convert(getHashtable()));
        Vector offers = getAllOffers();
        if (offers != null) {
            for (int i = 0; i < offers.size(); i++) {
                // Offers follow the field map as entries named offer0, offer1 and so on.
                sb.append(RECORD_SEPARATOR + "offer" + i + VALUE_SEPARATOR + offers.elementAt(i));
            }
        }

        return sb.toString();
    }

    public void parse(byte[] req, String enc) throws ICSException {
        ICSRequest icsRequest = ICSRequest.parseICSRequest(req, enc);
        Hashtable h = getHashtable();
        // Parsed fields overwrite existing keys with the same name, and other existing keys are
        // kept. The offers are replaced.
        h.putAll(icsRequest.getHashtable());
        setAllOffers(icsRequest.getAllOffers());
    }

    /**
     * Sets the default host ID used to construct the request ID. Overridden by the host_id field if the request
     * contains it.
     */
    public void setDefaultHostID(String hostID) {
        this.defaultHostID = hostID;
    }

    /**
     * Gets the host ID used to construct the request ID. Will either be the value of the host_id field in the request,
     * or the default host ID.
     */
    public String getHostID() {
        String hostID = getField("host_id");
        if (hostID == null) {
            hostID = defaultHostID;
        }
        return hostID;
    }

    private void validateIPAddress(InetAddress addr) throws UnknownHostException {
        if (addr.equals(InetAddress.getByName("127.0.0.1"))) {
            throw new UnknownHostException("127.0.0.1 is not allowed.  Use a different IP address or set host_id.");
        }
    }

    /**
     * Returns the mapping of HTTP headers to be used in the process of sending this request. Initially an empty
     * mapping, add elements to customize the HTTP headers being sent.
     */
    public Map<String, String> getHttpHeaders() {
        // Returns the live map, so changes made by the caller apply to this request.
        return httpHeaders;
    }

    /**
     * Set (append) an HTTP header for this request
     * 
     * @param name header name key
     * @param value header value
     */
    public void setHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

}
