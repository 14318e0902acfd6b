package com.selmezo.ics.client;

import com.selmezo.ics.base.exception.ICSException;
import com.selmezo.ics.base.message.ICSMessageParseException;
import com.selmezo.ics.base.message.ICSReply;
import com.selmezo.ics.base.message.ICSRequest;
import com.selmezo.ics.client.message.CertKeyException;
import com.selmezo.ics.client.message.ICSClientReply;
import com.selmezo.ics.client.message.ICSClientRequest;
import com.selmezo.ics.client.message.ReplyDecryptionException;
import com.selmezo.ics.client.message.ReplyReadException;
import com.selmezo.ics.client.message.RequestComposeException;
import com.selmezo.ics.client.message.RequestConnectException;
import com.selmezo.ics.client.message.RequestEncryptionException;
import com.selmezo.ics.client.message.RequestInvalidDataException;
import com.selmezo.ics.client.message.RequestSendException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * <p>ICSClient is the main class to access the ICS system.  To use the ICS system you
 * need to make one or more ICSClientRequest instances with the fields appropriately
 * filled out for the service you are using.  Then you need to create a client as 
 * follows:
 * <pre>
 * ICSClient client = new ICSClient("keys.properties");
 * </pre>
 * <p>This creates an ICSClient with the given file as the configuration file.  Finally 
 * you can send your request and get a reply as follows:
 * <pre>
 * ICSClientRequest request = ...;
 * ICSReply reply = client.send(request);
 * </pre>
 * <p>The reply will contain the reply from the server or some error information if the
 * send failed.  See the main() method for a complete example.
 * @see ICSClientRequest ICSClientReply
 */
public class ICSClient implements Serializable {
	/**
	 * Holds default values for configuration parameters loaded from the config 
	 * file or given by the user.
	 */
	private Defaults defaults = new Defaults();
	/**
	 * Context cache handed to the message manager for each send.
	 */
	private final SCMPContextCache ctxcache = 
			new SCMPContextCache();
	/**
	 * Deprecated placeholder URL; requests are not sent to it.
	 */
	URL url = null;
	
	
	/**
	 * Creates an ICSClient instance with no configuration information (no certs, 
	 * keys or server name).
	 */
	public ICSClient() throws ICSConfigException{
		try {
			// The literal is well formed, so the empty catch is never reached.
			url = new URL("http://deprecated.do.not.use/");
		} catch (MalformedURLException e) {}
		setUpLogger();
	}		
	/**
	 * Creates an ICSClient instance with the default configuration 
	 * given in the properties file.
	 * @param propsFilename Java properties file for configuration properties.
	 * @throws ICSConfigException if there is a problem with 
	 * 	loading the default configuration properties file.
	 */
	public ICSClient(String propsFilename) throws ICSConfigException {
		// this() has already set up logging from empty defaults; it is set up again below once the
		// file is loaded.
		this();
		try {
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(new File(propsFilename))) {
				props.load(in);
			}
			// Replaces the defaults wholesale, so nothing set by this() survives except the URL.
			defaults = new Defaults(props);
			setUpLogger();
		} catch (IOException e) {
			throw new ICSConfigException("Unable to open properties file: " 
					+ propsFilename + "\n" + e);
		}
	}		
	/**
	 * Loads default properties from a Properties object which was created 
	 * elsewhere (normally it's loaded from a properties file).
	 * @param properties Properties object with default properties specified.
	 * @throws ICSConfigException if there is a problem with the given properties.
	 */
	public ICSClient(Properties properties) throws ICSConfigException {
		// Logging is configured twice: once by this() from empty defaults and again after the
		// given properties are applied.
		this();
		defaults = new Defaults(properties);
		setUpLogger();
	}
	/**
	 * This constructor allows settings the most important configuration 
	 * parameters from within Java.
	 * @param merchantID	your Merchant ID
	 * @param privateKeyFile file (.pem) containing your private key.
	 * @param myCertFile	file (.cert) containing your certificate.
	 * @param serverID		server's hostname (without protocol or path 
	 * 		information).
	 * @param serverCertFile	file (.cert) containing server's certificate.
	 * @param serverURL		URL (with protocol and path) to which 
	 * 		transaction requests are sent.
	 * @throws ICSConfigException if there is a problem with the configuration 
	 * 		parameters.
	 */
	public ICSClient(String merchantID, String privateKeyFile, 
			String myCertFile, String serverID, String serverCertFile, 
			URL serverURL) throws ICSConfigException {
		this();
		defaults.setMerchantID(merchantID);
		defaults.loadMerchantCert(myCertFile);
		defaults.loadMerchantPrivateKey(privateKeyFile);
		defaults.loadServerCert(serverCertFile);
		defaults.setServerName(serverID);
		// serverURL must not be null, or toString() throws NullPointerException.
		defaults.setServerURL(serverURL.toString());
		setUpLogger();
	}
	/**
	 * This constructor allows settings the most important configuration 
	 * parameters from within Java.
	 * @param merchantID	your Merchant ID
	 * @param privateKeyBytes bytes of your private key (.pem).
	 * @param myCertBytes	bytes of your certificate
	 * @param serverID		server's hostname (without protocol or path 
	 * 		information).
	 * @param serverCertBytes	bytes of server's certificate.
	 * @param serverURL		URL (with protocol and path) to which 
	 * 		transaction requests are sent.
	 * @throws ICSConfigException if there is a problem with the configuration 
	 * 		parameters.
	 */
	public ICSClient(String merchantID, byte[] privateKeyBytes, 
			byte[] myCertBytes, String serverID, byte[] serverCertBytes, 
			URL serverURL) throws ICSConfigException {
		this();
		defaults.setMerchantID(merchantID);
		defaults.setMerchantCert(myCertBytes);
		defaults.setMerchantPrivateKey(privateKeyBytes);
		defaults.setServerCert(serverCertBytes);
		defaults.setServerName(serverID);
		defaults.setServerURL(serverURL.toString());
		setUpLogger();
	}
	/**
	 * Level is set before the file for each log; a file that cannot be written becomes an
	 * ICSConfigException naming the file.
	 */
	private void setUpLogger() throws ICSConfigException {
		Logger.setDebugLevel(defaults.getDebugLevel());
		try {
			Logger.setDebugFilename(defaults.getDebugFilename());
		} catch (IOException e) {
			throw new ICSConfigException(
					"Cannot write to debug log file " 
					+ defaults.getDebugFilename());
		}
		Logger.setTimeCheckLevel(defaults.getTimeCheckLevel());
		try {
			Logger.setTimeCheckFilename(defaults.getTimeCheckFilename());
		} catch (IOException e) {
			throw new ICSConfigException(
					"Cannot write to time check file " 
					+ defaults.getTimeCheckFilename());
		}		
	}
	/**
	 * Composes, encrypts and sends a transaction as specified in the 
	 * ICSClientRequest to the server and returns the reply.
	 * @param request the request to be sent.
	 * @return the reply from the server.
	 * @throws RequestInvalidDataException
	 * @throws ICSMessageParseException
	 * @throws CertKeyException
	 * @throws RequestComposeException
	 * @throws RequestEncryptionException
	 * @throws RequestConnectException
	 * @throws RequestSendException
	 * @throws ReplyReadException
	 * @throws ReplyDecryptionException
	 */
	public ICSReply send(ICSClientRequest request) 
			throws RequestInvalidDataException, ICSMessageParseException, 
			CertKeyException, RequestComposeException, RequestEncryptionException, 
			RequestConnectException, RequestSendException, ReplyReadException, 
			ReplyDecryptionException {
		debugLog(5, "java.class.path=" + System.getProperty("java.class.path"));
		debugLog(5, "java.library.path=" + System.getProperty("java.library.path"));

		ICSReply reply = null;
		debugLog(3, "send:\n" + request.toMaskedString());
		// Restarts the time-check clock so timings are measured from the start of this send.
		Logger.resetInitTime();
		Logger.timeLog(1, "before initializing ICSClientMessageManager");
		// A new message manager per send, but every send of this client shares one context cache.
		ICSClientMessageManager mm = new ICSClientMessageManager(ctxcache);
		mm.setDefaults(defaults);
		int timeout;
		boolean retryEnabled;
    int retryStart;
    int reqTimeout;
		try {
	    RetryCalculator retryCalc = new RetryCalculator(defaults);
	    // Each value feeds the next: retryStart needs retryEnabled, and the request timeout needs
	    // all three before they are validated together.
	    timeout = retryCalc.getTimeout(request);
	    retryEnabled = retryCalc.getRetryEnabled(request);
	    retryStart = retryCalc.getRetryStart(request, retryEnabled);
	    reqTimeout = retryCalc.getRequestTimeout(request, timeout, retryEnabled, retryStart);
	    RetryCalculator.validateRetryParams(request, retryEnabled, timeout, retryStart);
	    if (retryEnabled) {
	    	// Set before the first send so that attempt goes out flagged "enabled".
	    	request.setRetryRequest("enabled");
	    }
		} catch (RequestInvalidDataException e) {
		  // Bad timeout or retry settings return an ESYSTEM reply with code -1 and nothing is
		  // sent.
		  return new ICSClientReply(-1, "ESYSTEM", 
		  		"Request field contains invalid data: " + e.getFieldName() + ". " + e.getMessage());
		}
		// Runs once per attempt: at most twice, and only when the first attempt timed out with
		// retry enabled.
		for (;;) {
			debugLog(5, "setting timeout to " + reqTimeout + " seconds");
			mm.setTimeout(reqTimeout);
			try {
	  		reply = mm.send(request);
	  		debugLog(5, "returned from ICSClientMessageManager");
			} catch (RequestInvalidDataException e) {
			  // A missing or invalid field found while composing comes back as a DMISSINGFIELD
			  // reply with code 0 instead of an exception.
			  return new ICSClientReply(0, "DMISSINGFIELD", e.getMessage());
			} catch (InterruptedIOException e) {
		  	debugLog(5, "request timed out");
		  	if (retryEnabled) {
		  		// loop again to send the retry request
		  		retryEnabled = false;
		  		// Marks the resent request as a retry, where the first attempt carried "enabled".
		  		request.setRetryRequest("yes");
		  		// The retry gets only what is left of the overall timeout, e.g. timeout 110 and
		  		// retryStart 30 leave 80 seconds. Clearing retryEnabled first limits the loop to
		  		// one retry; a second timeout ends in ETIMEOUT.
		  		reqTimeout = timeout - retryStart; // remaining time
		  		
		  		debugLog(5, "sending retry request");
		  		continue;
		  	} else {
		    	reply = new ICSClientReply(-1, "ETIMEOUT", 
		    			"Client timed out while waiting for reply.");
		    	
            // The ETIMEOUT reply gets the client's request ID when it has none, so the caller can
            // still match it to the request that timed out.
            String serverRequestID = reply.getField("request_id");
            if (serverRequestID == null) {
              reply.setField("request_id", request.getRequestID());
            }
		  	}
			} catch (IOException e) {
	  		// Other I/O failures are not retried; they return an ESYSTEM reply with code 0.
	  		return new ICSClientReply(0, "ESYSTEM", e.getMessage());
			}
			// A reply or a final ETIMEOUT ends the loop; only the retry path above continues.
			break;
		}
		debugLog(5, "returning reply from ICSClient.send");
		return reply;
	}
	/**
	 * Loads the bytes of the file with the given name.
	 * @param filename
	 * @throws IOException
	 */
	public static byte[] loadFileBytes(String filename) throws IOException {
		return FileUtils.loadFileBytes(filename);
	}
	/**
	 * Gets the ID of the merchant for which requests are 
	 * being launched, as configured for this ICSClient.
	 */
	public String getMerchantID() {
		return defaults.getMerchantID();
	}
  /**
   * Logs the given message to the debug log at the current 
   * debug level.
   * @param s String to write to the debug log.
   */
  public static void debugLog(String s) {
  	Logger.debugLog(Logger.getDebugLevel(), s);
  }
  
  /**
  * Logs the given message bytes to the debug log at the current 
  * debug level.
  * @param b Bytes to write to the debug log.
  */
  public static void debugLog(byte[] b) {
  	// Bytes are decoded with the platform default charset.
  	Logger.debugLog(Logger.getDebugLevel(), new String (b));
  }
  
  /**
  * Logs the given message to the time check log at the current 
  * time check level.
  * @param s String to write to the time check log.
  */
  public static void timeLog(String s) {
  	Logger.timeLog(Logger.getTimeCheckLevel(), s);
  }
  
  /**
  * Logs the given message bytes to the time check log at the 
  * current time check level.
  * @param b Bytes to write to the time check log.
  */
  public static void timeLog(byte [] b) {
  	Logger.timeLog(Logger.getTimeCheckLevel(), new String(b));
  }

	public static void debugLog(int minDebugLevel, String msg) {
  	Logger.debugLog(minDebugLevel, msg);
  }
	
	public static void timeLog(int minTimeCheckLevel, String msg) {
		Logger.timeLog(minTimeCheckLevel, msg);
	}
  
  /**
   * This provides example usage of the client software.
	 * @param args 	request filename (use - for stdin), optionally followed 
	 * 		by a properties filename
	 * @throws IOException
	 * @throws ICSException 
	 */
	public static void main(String args[]) throws IOException, ICSException {
		String reqfn = null;
		String propsfn = null;
		// The first argument is the request file and the second the properties file; further
		// arguments are ignored.
		for (int i=0; i<args.length; i++) {
			if (reqfn == null) {
				reqfn = args[i];
			} else if (propsfn == null) {
				propsfn = args[i]; 
			}
		}

		InputStream is;
		// With no arguments, or "-", the request is read from standard input.
		if (reqfn == null || "-".equals(reqfn)) {
		  is = System.in;
		} else {
		  is = new BufferedInputStream(new FileInputStream(new File(reqfn)));
		}

		// read in serialized request
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b = 0;
		// Reads one byte at a time until end of stream; the whole request is held in memory.
		while ((b=is.read()) != -1) {
			buf.write(b);
		}
		
		// send transaction
		ICSClient client;
		if (propsfn != null) {
			client = new ICSClient(propsfn);
		} else {
			// Without a properties file the client has no merchant, keys or server configured.
			client = new ICSClient();
		}
		ICSClientRequest request = new ICSClientRequest(client);
		// Offers and fields are copied from the parsed request into a request bound to this
		// client.
		ICSRequest req = ICSRequest.parseICSRequest(buf.toByteArray());
		request.setAllOffers(req.getAllOffers());
		request.setHashtable(req.getHashtable());
		System.out.println("-- request --");
		System.out.println(request);
		System.out.println("-- response --");
		ICSReply reply = client.send(request);

		// print results
		System.out.println(reply);
	}
}
