/*
 * Sends one ICS request and returns the parsed reply. send fills in missing merchant, sender, host
 * and request IDs, resolves the server URL and copies default HTTP headers into the request.
 * sendMessage then gets an SCMP context (from the shared cache or newly built), signs and composes
 * the request body, and posts it through either the JDK connection or the package's own Handler
 * connection. The reply is read as raw bytes and parsed as cleartext or as an SCMP message. The
 * request field is set by send and read by sendHttp, so send must run before the message is sent;
 * the SSL socket factory is static and shared by every instance.
 */
package com.selmezo.ics.client;

import com.selmezo.ics.base.message.ICSMessageParseException;
import com.selmezo.ics.client.http.Handler;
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
import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;
import com.selmezo.security.message.scmp.SCMPContext;
import com.selmezo.security.message.scmp.SCMPDecomposedMessage;
import com.selmezo.security.message.scmp.SCMPDecomposedSignature;
import com.selmezo.security.message.scmp.SCMPJavaContext;
import com.selmezo.security.message.scmp.SCMPMessaging;
import com.selmezo.security.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The Message Manager handles all communication with the ICS server.
 * Sending a request message to the server, and receiving the reply.
 */
class ICSClientMessageManager
{
  /**
   * Read at each call rather than copied, so a later setDefaults changes merchant, host, URL,
   * cache and SSL choices for following sends.
   */
  private Defaults defaults = new Defaults();
  /**
   * Held in seconds and multiplied by 1000 when a connection is opened, so setTimeout affects only
   * connections opened afterwards.
   */
  private int timeoutSec = Defaults.DEFAULT_TIMEOUT;
  /**
   * Shared cache of context holders keyed by sender and recipient name; getContext locks on it
   * while looking up and inserting.
   */
  private final SCMPContextCache ctxcache;

  /**
   * Used to encode the outgoing request text and as the reply charset when the reply itself gives
   * none.
   */
  private static final String REQUEST_CHAR_ENC = "UTF-8";

  /**
   * Package-visible and null until getIdentityLoader first builds it from the defaults current at
   * that moment; setDefaults does not rebuild it.
   */
  IdentityLoader identityLoader = null;

  /**
   * Static, so one factory is built once and used by all instances; volatile makes the
   * double-checked read in initSSLSocketFactory see a fully built object.
   */
  private static volatile SSLSocketFactory sslSocketFactory;

  /**
   * The request most recently passed to send; sendHttp takes the HTTP headers for the connection
   * from this field, not from a parameter.
   */
  private ICSClientRequest request;

  /**
   * Create the message manager
   */
  public ICSClientMessageManager(SCMPContextCache ctxcache)
  {
    this.ctxcache = ctxcache;
  }


  /**
   * Send an ICS client request message to the server.
   * A requestId is generated if the request does not have one yet.
   * @param request the client request
   * @return the client reply message
   * @throws ICSMessageParseException if there is a parsing error
   * @throws CertKeyException if there is a certificate or key error
   * @throws RequestEncryptionException  if there is a request encryption error
   * @throws RequestComposeException if there is an error composing the request
   * @throws RequestConnectException if there is an error connecting to the server
   * @throws RequestSendException if there is an error sending to the server
   * @throws ReplyReadException  if there is an error while reading the server reply
   * @throws ReplyDecryptionException  if there is an error parsing the server reply
   */
  public ICSClientReply send(ICSClientRequest request)
    throws RequestInvalidDataException, ICSMessageParseException,
           CertKeyException, RequestEncryptionException, RequestComposeException, RequestConnectException, RequestSendException,
           ReplyReadException, ReplyDecryptionException, InterruptedIOException
  {
    Logger.debugLog(1, "ICSClientMessageManager.send(ICSClientRequest)");
    // Assigned before the null check, so even a null request replaces the previously held one.
    this.request = request;

    if (request==null)
      throw new RequestInvalidDataException("Request is null");

    // The merchant ID comes from the defaults only when the request has none; if both are null,
    // the next check rejects the request.
    if (request.getMerchantID() == null)
      request.setMerchantID(defaults.getMerchantID());
    if (request.getMerchantID() == null)
      throw new RequestInvalidDataException("merchant_id", "Required field is null: merchant_id");

    // Fallback order for the sender is request sender, then request merchant, and by that point
    // the merchant ID is never null.
    if (request.getSenderID() == null)
      request.setSenderID(request.getMerchantID()); // use merchantID if senderID is missing

    request.setDefaultHostID(defaults.getHostID());

    // A request ID is generated only when absent, so a request that is sent again keeps its
    // original ID.
    if (request.getRequestID() == null)
      assignRequestID(request);
    // Written into the request fields so the ID becomes part of the serialized body that
    // sendMessage signs.
    request.setField("request_id", request.getRequestID());

    URL url = getServerURL(request);
    // getServerURL returns null when no host is set and the default URL is missing or malformed.
    if (url == null)
      throw new RequestInvalidDataException("server_host", "Required field is missing and no default property provided: server_host");

    // Defaults go into the request's header map, which sendHttp later applies to the connection.
    setDefaultHeaders(request);

    ICSClientReply reply = sendMessage(request, url);


    // Copy request id from request, if reply does not include one.
    String serverRequestID = reply.getRequestID();
    // The reply keeps a server-supplied request ID; otherwise it takes the ID sent with the
    // request.
    if (serverRequestID == null)
    {
      Logger.debugLog(5, "setting requestID");
      reply.setRequestID(request.getRequestID());
      Logger.debugLog(5, "set requestID to " + request.getRequestID());
    }
    else
    {
      Logger.debugLog(5, "serverRequestID = " + serverRequestID);
    }

    return reply;
  }


  /**
   * Copies every default header by name onto the request through setHttpHeader.
   */
  private void setDefaultHeaders(ICSClientRequest request)
  {
    Map<String,String> httpHeaders = defaults.getHttpHeaders();
    for (String name : httpHeaders.keySet())
    {
      String value = httpHeaders.get(name);
      request.setHttpHeader(name, value);
    }
  }


  /**
   * setRequestID can throw UnknownHostException, which is wrapped here so callers see it as a
   * compose failure.
   */
  private void assignRequestID(ICSClientRequest request) throws RequestComposeException
  {
    try
    {
      request.setRequestID();
      Logger.debugLog(1, "request_id = "+request.getRequestID());
    }
    catch (UnknownHostException e)
    {
      throw new RequestComposeException("Unable to generate requestID.  Caught UnknownHostException: " + e.getMessage(), e);
    }
  }


  /**
   * Extract the URL from the request.  If one was not provided then try to get it from the defaults.
   * @param request The request message
   * @return A URL suitable for connecting to the ICS server.  Returns null if one cannot be extracted.
   */
  private URL getServerURL(ICSClientRequest request)
  {
    URL url = null;
    // A host on the request takes precedence over the default URL, and for such a host the scheme
    // is always http; the default URL string is used as given.
    String host = request.getServerHost();

    try
    {
      if (host != null)
      {
        String port = request.getServerPort();
        if (port != null)
        {
          try
          {
            url = new URL("http", host, Integer.parseInt(port), "/");
          }
          catch (NumberFormatException e)
          {
            // if port is malformed, just use host
            url = new URL("http", host, "/");
          }
        }
        else
        {
          url = new URL("http", host, "/");
        }
      }
      else
      {
        // nothing from the request, go to defaults
        url = new URL(defaults.getServerURL());
      }
    }
    catch (MalformedURLException e)
    {
      // keeping url null
    }

    return url;
  }

  /**
   * Connect to the given url and exchange a message with ICS.
   * @param request the client request
   * @param url the URL to connect to
   * @return the client reply message
   * @throws ICSMessageParseException if there is a parsing error
   * @throws CertKeyException if there is a certificate or key error
   * @throws RequestEncryptionException  if there is a request encryption error
   * @throws RequestComposeException if there is an error composing the request
   * @throws RequestConnectException if there is an error connecting to the server
   * @throws RequestSendException if there is an error sending to the server
   * @throws ReplyReadException  if there is an error while reading the server reply
   * @throws ReplyDecryptionException  if there is an error parsing the server reply
   */
  protected ICSClientReply sendMessage(ICSClientRequest request, URL url)
    throws ICSMessageParseException,
           CertKeyException, RequestEncryptionException, 
           RequestComposeException, RequestConnectException, RequestSendException, ReplyReadException, 
           ReplyDecryptionException, InterruptedIOException
  {

    // encrypt
    Logger.debugLog(5, "encrypting");
    // The recipient name always comes from the defaults, and the sender name is the request's
    // sender ID that send has already filled in.
    String senderName = request.getSenderID();
    String recipientName = defaults.getServerName();
    SCMPContextHolder ctxholder = getContext(senderName,recipientName,request);
    // Called on every send, including for a cached context, so the context trusts the recipient
    // identity held in this holder.
    setTrustedIdentity(ctxholder.getRecipientID(), ctxholder.getSCMPContext());
    SCMPMessaging scmpMessage = new SCMPMessaging(ctxholder.getSCMPContext());

    // The proxy credentials are captured here and stripped from the fields so they are not
    // serialized into the signed message body; they are put back after composing.
    String proxyUsername = request.getHTTPProxyUsername(); 
    String proxyPassword = request.getHTTPProxyPassword(); 

    // remove proxy auth information from the request
    request.removeField("http_proxy_username");
    request.removeField("http_proxy_password");

    byte[] mimeMessage=null;
    Logger.timeLog(1, "Before Encryption and Signature");

    Logger.debugLog(5,String.format("Request sender: %s",ctxholder.getSenderID()));
    Logger.debugLog(5,String.format("Request recipient: %s",ctxholder.getRecipientID()));

    try
    {
      // The request text is encoded as UTF-8 and signed with the SHA-2 digest, and the request ID
      // and charset name are passed along into the SCMP message.
      mimeMessage = scmpMessage.composeSCMPMessage(request.toString().getBytes(REQUEST_CHAR_ENC),
                                                   request.getSenderID(), 
                                                   ctxholder.getRecipientID(),
                                                   ctxholder.getSenderID(),
                                                   request.getRequestID(), REQUEST_CHAR_ENC, SCMPMessaging.DIGEST_ALGORITHM_SHA2);
    }
    catch (SecurityBaseException e)
    {
      throw new RequestComposeException("Cannot build the SCMP message. " + e.getMessage(), e);
    }
    catch (UnsupportedEncodingException e)
    {
      Logger.debugLog(1, "UTF-8 not supported.Using default char encoding. ");
      Logger.debugLog(1, e.getMessage());
      
      try
      {
        mimeMessage = scmpMessage.composeSCMPMessage(request.toString().getBytes(),
                                                      request.getSenderID(), 
                                                      ctxholder.getRecipientID(), 
                                                      ctxholder.getSenderID(),
                                                      request.getRequestID(),
                                                      null, SCMPMessaging.DIGEST_ALGORITHM_SHA2);
      }
      catch (SecurityBaseException ee)
      {
        throw new RequestComposeException("Cannot build the SCMP message. " + ee.getMessage(), ee);
      }
    }
    Logger.timeLog(1, "After Encryption and Signature");
    // put the proxy auth information back, for a retry of this request
    request.setHTTPProxyUsername(proxyUsername);
    request.setHTTPProxyPassword(proxyPassword);
    // get proxy information
    String proxyHost = request.getField("http_proxy_host");
    String proxyPortStr = request.getField("http_proxy_port");
    Integer proxyPort = null;
    // A missing port string also raises NumberFormatException in the Integer constructor, so both
    // a missing and a malformed port leave proxyPort null.
    try
    {
      proxyPort = new Integer(proxyPortStr); 
    }
    catch (NumberFormatException e)
    {
      // ProxyPort is not mandatory.
    }
    
    // The proxy host and port reach only the Handler connection path, while the credentials become
    // a Proxy-Authorization header on either path.
    byte[] respBytes = sendHttp(mimeMessage,
                                url,
                                proxyHost,
                                proxyPort,
                                proxyUsername,
                                proxyPassword);

    Logger.debugLog(5, "after sendHttp");


    // The same SCMPMessaging, and therefore the same context, is used to decompose the reply.
    return parseReply(scmpMessage, respBytes);
  }


  protected ICSClientReply parseReply(SCMPMessaging scmpMessage,
                                      byte[] respBytes) 
    throws ICSMessageParseException, ReplyDecryptionException
  {
    ICSClientReply reply;

    // The marker v2.0, searched for in bytes decoded with the platform charset, decides whether
    // the reply is treated as SCMP or as cleartext.
    String respString = new String(respBytes);
    if (!respString.contains("v2.0"))
    {
      // A cleartext reply is accepted only when the context type is NULLCTX; with encryption
      // enabled it is rejected.
      if (isEncryptedSCMP())
      {
        throw new ReplyDecryptionException("Reply is not a signed SCMP message");
      }
      Logger.debugLog(1, "Warning:  Cleartext response, no encryption");

      reply = ICSClientReply.parseICSClientReply(respBytes, REQUEST_CHAR_ENC);
    }
    else
    {
      try
      {
        // One-element array used as an out parameter so decryptMessage can return the reply
        // charset along with the bytes.
        String[] outCharenc = new String[1];
        Logger.debugLog(5, "decrypting SCMP message");
        respBytes = decryptMessage(respBytes, scmpMessage, outCharenc);
        Logger.debugLog(5, "after decryptMessage");
        Logger.debugLog(5, "raw reply:[" + new String(respBytes) + "]");
        if (outCharenc[0] == null)
        {
          outCharenc[0] = REQUEST_CHAR_ENC; // assume the default request character encoding, if not otherwise known
        }

        reply = ICSClientReply.parseICSClientReply(respBytes, outCharenc[0]);
        Logger.timeLog(1, "after parseICSClientReply");
        Logger.debugLog(5, "reply:[" + reply.toMaskedString() + "]");
      }
      catch (SecurityBaseException e)
      {
        // initCause is used because this exception is built from a message only; the cast restores
        // the specific type that initCause loses.
        throw (ReplyDecryptionException) new ReplyDecryptionException(
                "Could not decrypt reply. " + e.getMessage()).initCause(e);
      }
    }

    return reply;
  }

  private void setTrustedIdentity(Identity id, SCMPContext ctx)
      throws CertKeyException{


    // Only a Java SCMP context receives the trusted identity; other context types pass through
    // unchanged.
    if (ctx instanceof SCMPJavaContext)
    {
      try
      {
        Logger.debugLog(5, String.format("trustedIdentity=%s", id.getSerialNumber()));
        SCMPJavaContext jctx=(SCMPJavaContext)ctx;
        jctx.setTrustedIdentity(id);
      }
      catch (SecurityBaseException e)
      {
        throw (CertKeyException) new CertKeyException("Failed to add trusted identity").initCause(e);
      }
    }

  }

  private SCMPContextHolder getContext(String senderName, String recipientName, ICSClientRequest request)
    throws RequestEncryptionException, CertKeyException
  {
    Logger.debugLog(5,  "defaults.useCache: " + defaults.getUseScmpContextCache());
    try
    {
      // With caching disabled, every call builds and returns a fresh context holder.
      if (! defaults.getUseScmpContextCache())
      {
        // caching is disabled, give back a new context
        Logger.debugLog(5, "Not looking up context");
        return createSCMPContext(senderName, recipientName, request);
      }
      
      // Locking the cache makes lookup, creation and insertion a single step, so concurrent sends
      // for the same sender and recipient pair build the context only once; it also serializes
      // creation for all pairs.
      synchronized (ctxcache)
      {
        SCMPContextHolder ctxholder = ctxcache.get(senderName, recipientName);
        Logger.debugLog(5,  "Looked up context for " + senderName + ", " + recipientName + ": " + ctxholder);
        if (ctxholder == null)
        {
          ctxholder = createSCMPContext(senderName, recipientName, request);
          Logger.debugLog(5,  "put context holder: " + ctxholder);
          ctxcache.put(senderName,recipientName, ctxholder);
        }
        else
        {
          Logger.debugLog(5,  "Using cached context");
        }
        return ctxholder;
      }
    }
    catch (SecurityBaseException e)
    {
      // Security failures from both the uncached and the cached path become
      // RequestEncryptionException.
      throw new RequestEncryptionException("Cannot get SCMP context  for encryption. " + e.getMessage(), e);
    }
  }

  SCMPContext getSCMPContext()
    throws RequestEncryptionException
  {
    // Context creation is single threaded; the lock is on the class object
    // so it is shared by all instances.
    synchronized(getClass())
    {
      // The context is built from the configured context type and the identity loader acting as
      // fetcher; the last three arguments are always null, null and 0.
      SCMPContext scmpContext = null;
      try
      {
        IdentityFetcher fetcher = getIdentityLoader();
        Logger.debugLog(5, "Get instance of SCMPContext");
        Logger.timeLog(1, "Before get scmp context instance.");
        scmpContext = SCMPContext.getInstance(defaults.getScmpContextType(), fetcher, null, null, 0);
        Logger.debugLog(5, "After get instance of SCMPContext");
        Logger.timeLog(1, "After get scmp context instance.");
      }
      catch (SecurityBaseException e)
      {
        throw new RequestEncryptionException("Cannot get SCMP context  for encryption. " + e.getMessage(), e);
      }
  
      return scmpContext;
    }
  }

  private IdentityLoader getIdentityLoader()
  {
    // Built on first use from the defaults current at that moment, then reused by this instance.
    if(identityLoader==null)
      identityLoader = new IdentityLoader(defaults);
    return identityLoader;
  }

  private SCMPContextHolder createSCMPContext(String senderName, String recipientName, ICSClientRequest request)
    throws SecurityBaseException, CertKeyException, RequestEncryptionException
  {
    Identity meId;
    Identity serverId;
    // For the NULLCTX type no identities are loaded or validated, and empty Identity objects stand
    // in for both ends.
    if (!SCMPContext.NULLCTX.equals(defaults.getScmpContextType()))
    {
      IdentityLoader idloader = getIdentityLoader();
      meId = idloader.getSenderIdentity(senderName, request);
      serverId = idloader.getServerIdentity(recipientName, request);
      // The server identity is validated before the sender identity, and either check can throw to
      // abort context creation.
      idloader.validateServerIdentity(serverId);
      idloader.validateSenderIdentity(meId);
    }
    else
    {
      meId = new Identity();
      serverId = new Identity();
    }
    
    // Pairs the two identities with a newly built SCMP context; cached holders keep these same
    // identities for later sends.
    return new SCMPContextHolder(meId,serverId,getSCMPContext());
  }

  private byte[] sendHttp(byte[] messageBody, 
                          URL                url,
                          String             proxyHost,
                          Integer            proxyPort,
                          String             proxyUsername,
                          String             proxyPassword)
    throws RequestComposeException, RequestConnectException, RequestSendException, ReplyReadException, InterruptedIOException
  {
    byte[] respBytes = null;

    Logger.debugLog(5, "sending");
    Logger.debugLog(5, "[\n" + new String(messageBody) + "\n]");
    
    if (url.getFile().length()==0)
    {
      try
      {
        // Add default if missing
        url = new URL(url.getProtocol(),url.getHost(),url.getPort(),"/");
      }
      catch (MalformedURLException e)
      {
      }
    }

    Logger.timeLog(1, "before open connection to "+ url.toString());
    Logger.debugLog(1, "open connection to "+ url.toString());

    HttpURLConnection conn = createHttpURLConnection(url,
                                                     proxyHost,
                                                     proxyPort);

    // The header is added only in cleartext mode over HTTPS.
    if(!isEncryptedSCMP() && isSSL(conn))
      conn.setRequestProperty("X-SCMP-Encrypted", "false");

    Logger.timeLog(1, "after open connection");

    // On the JDK connection, enabling output makes the request a POST.
    conn.setDoOutput(true);
    conn.setDoInput(true);

    // The headers come from the request held in the field set by send.
    setHttpHeaders(conn, request.getHttpHeaders());

    // set the standard Proxy-Authorization request header,
    // for http basic authentication for the proxy server
    if (proxyUsername != null && !proxyUsername.trim().equals("") &&
        proxyPassword != null && !proxyPassword.trim().equals(""))
    {
      try
      {
        String encodedPassword = Base64.base64EncodeString(proxyUsername + ":" + proxyPassword);
        conn.setRequestProperty("Proxy-Authorization", "Basic " +
                                                       encodedPassword);
      }
      catch (Base64InstantiationException e)
      {
        throw new RequestComposeException("Cannot encode the http auth string", e);
      }
      catch (Base64EncodingException e)
      {
        throw new RequestComposeException("Cannot encode the http auth string", e);
      }

    }


    Logger.timeLog(1, "before sending data");

    OutputStream os = null;
    BufferedInputStream instream = null;
    try
    {
      // The body is written first, and getInputStream then completes the exchange and waits for
      // the response, so timeouts surface here.
      os = conn.getOutputStream();
      os.write(messageBody);

      instream = new BufferedInputStream(conn.getInputStream());
    }
    catch (InterruptedIOException e)
    {
      Logger.debugLog(3, "Detected timeout in MM");
      throw e;
    }
    catch (UnknownHostException e)
    {
      throw (RequestSendException) new RequestSendException("Unknown host: " + e.getMessage()).initCause(e);
    }
    catch (IOException e)
    {
      throw (RequestSendException) new RequestSendException("IOException while sending request to server: " + e.getMessage()).initCause(e);
    }
    finally
    {
      // The output stream is closed only after the input stream has been obtained, or after the
      // failure that prevented it.
      if (os != null)
        try { os.close(); } catch (IOException e) {}
    }

    try
    {

      Logger.timeLog(1, "after getInputStream");


      // On the JDK connection, getInputStream already throws for statuses of 400 and above, so
      // this check mainly sees other non-200 statuses.
      String httpResponseMsg = "HTTP response: " + conn.getResponseCode() + " " + conn.getResponseMessage();
      Logger.debugLog(5, httpResponseMsg);
      if (conn.getResponseCode() != 200)
      {
        // The response body is logged before the status line is thrown as a ReplyReadException.
        logError(conn);

        throw new ReplyReadException(httpResponseMsg);
      }

      Logger.timeLog(1, "after getting http response");

      // A missing Content-Length gives -1, which makes read consume the stream until end of
      // stream.
      int contentLen = conn.getHeaderFieldInt("Content-Length", -1);
      Logger.debugLog(4, "Content-Length=" + contentLen);

      respBytes = read(instream,contentLen);
      Logger.debugLog(4,"Read "+respBytes.length+" bytes");

      if(Logger.getDebugLevel() >= 5)
        Logger.debugLog(5,"Raw response:\n" + new String(respBytes));

      Logger.timeLog(1, "after reading data");
    }
    catch (IOException e)
    {
      throw new ReplyReadException("Error while reading reply message: " + e.getMessage(), e);
    }
    finally
    {
      if (instream != null)
        try
        {
          Logger.debugLog(5, "closing inputStream");
          instream.close();
          Logger.debugLog(5, "inputStream closed");
        }
        catch (IOException ignored)
        {
          Logger.debugLog(5, "inputStream could not be closed: " + ignored.getMessage());
        }
    }

    return respBytes;
  }



  /**
   * Reads the body one byte at a time; any IOException ends the read, and whatever was collected
   * is logged in the platform charset.
   */
  private void logError(HttpURLConnection conn)
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try
    {
      InputStream in = conn.getInputStream();
      try
      {
        int b;
        while (-1 != (b=in.read()))
          buf.write(b);
      }
      finally
      {
        try { in.close(); } catch (IOException e) {}
      }
    }
    catch (IOException e)
    {
    }

    Logger.debugLog(1, buf.toString());
  }


  protected HttpURLConnection createHttpURLConnection(URL url, String proxyHost, Integer proxyPort) 
    throws RequestConnectException
  {
    HttpURLConnection conn;
    try
    {
      // The defaults choose between the JDK URL connection and the package's own Handler
      // connection.
      if (defaults.getUseJdkUrlConnection())
      {
        Logger.debugLog(5, "Using java.net.HttpURLConnection");
        
        conn = (HttpURLConnection) url.openConnection();

        // A custom SSL socket factory applies only to HTTPS when SSL is not managed, and is built
        // only if a keystore or truststore is configured; otherwise the JDK default is used.
        if (isSSL(conn) && ! defaults.getSSLManaged())
        {
          // The socket factory is created once and shared by all instances.
          if (sslSocketFactory == null && (defaults.getSSLKeyStore() != null || defaults.getSSLTrustStore() != null))
          {
            initSSLSocketFactory();
          }

          if(sslSocketFactory != null)
          {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);

            // optionally trust all host names instead of using JSSE
            if (defaults.getSSLTrustAllHostNames())
            {
              // Host-name trust is changed only when a custom factory was installed.
              SSLManager.trustAllHostNames((HttpsURLConnection) conn);
            }
          }
        }
         

        // Seconds are converted to milliseconds, so the 110 second default gives 110000 for both
        // connect and read.
        conn.setConnectTimeout(timeoutSec*1000);
        conn.setReadTimeout(timeoutSec*1000);
      }
      else
      {
        // The Handler connection takes the proxy host and port and a single timeout, and at debug
        // level 5 it also gets a debug stream.
        com.selmezo.ics.client.http.HttpURLConnection cconn = (com.selmezo.ics.client.http.HttpURLConnection)new Handler().openConnection(url);
        conn = cconn;
        cconn.setTimeout(timeoutSec*1000);
        cconn.setProxyHost(proxyHost);
        cconn.setProxyPort(proxyPort);
        if(Logger.getDebugLevel() >= 5 && Logger.getOutputStream() != null)
        {
          cconn.setDebugStream(new PrintStream(Logger.getOutputStream()));
        }
      }
    }
    catch (IOException e)
    {
      throw (RequestConnectException) new RequestConnectException("Cannot connect to server: "+e.getMessage()).initCause(e);
    }

    return conn;
  }

  /**
   * Double-checked creation under the class lock: the keystore and truststore from the defaults of
   * the first instance that gets here fix the factory for all later instances.
   */
  private void initSSLSocketFactory()
    throws RequestConnectException
  {
    // ensure every thread has coherent object view by double-checking
    // on this volatile cache reference
    SSLSocketFactory factory = sslSocketFactory;
    if(factory == null)
    {
      synchronized (ICSClientMessageManager.class)
      {
        factory = sslSocketFactory;
        if(factory == null)
        {
          factory = new SSLManager().createSSLSocketFactory(defaults.getSSLKeyStore(),
                                                             defaults.getSSLKeyStorePassword(),
                                                             defaults.getSSLTrustStore(),
                                                             defaults.getSSLTrustStorePassword());
          sslSocketFactory = factory;
        }
      }
    }  
  }
  
  /**
   * A null map sets nothing; setRequestProperty replaces any earlier value for the same name, so
   * later entries win.
   */
  protected void setHttpHeaders(HttpURLConnection conn,
                               Map<String, String> httpHeaders)
  {

    if(httpHeaders != null)
    {
      for(Map.Entry<String, String> entry : httpHeaders.entrySet())
      {
        conn.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }

  }

  /**
   * With a known length the buffer is allocated at exactly contentLength and filled until that
   * many bytes arrive or the stream ends, so the returned array is always contentLength long.
   */
  private byte[] read(InputStream in, int contentLength) throws IOException
  {

    if(contentLength<0)
      return read(in);

    InputStream instream = new BufferedInputStream(in);
    byte[] buff = new byte[contentLength];

    int i,bytesRead=0;
    while(bytesRead<contentLength &&
          (i=instream.read(buff,bytesRead,contentLength-bytesRead))!=-1)
    {
      bytesRead += i;
    }

    return buff;
  }

  /**
   * With no length, the stream is read in chunks sized by available(), using at least 1 byte,
   * until read returns -1.
   */
  private byte[] read(InputStream in) throws IOException
  {
    InputStream instream = new BufferedInputStream(in);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    boolean more=true;
    while (more)
    {
      int avail = instream.available();
      if (avail==0)
        avail=1;

      byte[] buff = new byte[avail];
      if (-1 != instream.read(buff, 0, avail))
        baos.write(buff);
      else
        more=false;
    }

    return baos.toByteArray();
  }


  /**
   * Decomposes the signed reply, returns its plain text and, when outCharenc is not null, stores
   * the message charset in its first slot.
   */
  protected byte[] decryptMessage(byte[] respBytes, SCMPMessaging scmpMessage, String[] outCharenc) throws SecurityBaseException
  {
    Logger.timeLog(1, "before decrypting message");
    Logger.debugLog(5, "decompose scmp msg");
    SCMPDecomposedMessage msg = scmpMessage.decomposeSCMPMessage(respBytes);
    Logger.debugLog(5, "after decompose scmp msg");
    logDigestAlgorithm(msg);

    byte[] plainText = msg.getMessage();

    if (outCharenc!=null)
      outCharenc[0]=msg.getCharset();
    Logger.timeLog(1, "after get scmp message");
    Logger.debugLog(5, "reply.length=" + plainText.length);

    Logger.debugLog(5,String.format("Reply sender: %s",msg.getSenderIdentity()));
    Logger.debugLog(5,String.format("Reply recipient: %s",msg.getReceiverIdentity()));

    return plainText;
  }

  /**
   * Null-safe at each level: a missing message or signature logs the algorithm as null.
   */
  private void logDigestAlgorithm(SCMPDecomposedMessage msg)
  {
    String digestAlgorithm = null;

    if (msg != null)
    {
      SCMPDecomposedSignature decomposedSignature = msg.getDecomposedSignature();
      if (decomposedSignature != null)
      {
         digestAlgorithm = decomposedSignature.getDigestAlgorithm();
      }
    }

    Logger.debugLog(5, "reply message digest algorithm: " + digestAlgorithm);
  }

  /**
   * Set the read/write timeout for the client socket.
   * Defaults to 110.
   * @param t the timeout in seconds
   */
  public void setTimeout(int t)
  {
    // No range check is made; the value is used as given when later connections are opened.
    timeoutSec = t;
  }

  /**
   * Get the timeout value for the client socket
   * @return the timeout in seconds
   */
  public int getTimeout()
  {
    return timeoutSec;
  }
  /**
   * Replacing the defaults does not reset an identity loader that has already been built or the
   * static SSL factory.
   */
  public void setDefaults(Defaults defaults)
  {
    this.defaults = defaults;
  }
  
  /**
   * An https URL yields an HttpsURLConnection on the JDK path, which is what this test relies on.
   */
  private boolean isSSL(HttpURLConnection conn)
  {
    return conn instanceof HttpsURLConnection;
  }

  public boolean isEncryptedSCMP()
  {
    // Encryption counts as on whenever the context type is anything other than NULLCTX, compared
    // without regard to case.
    return !SCMPContext.NULLCTX.equalsIgnoreCase(defaults.getScmpContextType());
  }

}
