package com.selmezo.ics.client;

import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Package private holder for the client default values and configuration
 * properties.
 */
class Defaults
{
    /**
     * Starting timeout, kept when no "timeout" property is given; setTimeout documents the unit as
     * seconds.
     */
    public static final int DEFAULT_TIMEOUT = 110;
    /**
     * The default ICS server's URL
     */
    private static final String DEFAULT_URL = "http://ics-test.example:80/";
    /**
     * The default CA name
     */
    private static final String DEFAULT_SERVER_NAME = "CyberSource_SJC_US";
    /**
     * The name of the property that is used to specify a file in which to
     * write some additional security debugging information.
     */
    static final String SYS_PROP_SECURITY_DEBUG_FILE = "ics.security.debug.file";
    private String merchantName = null;
    private byte[] merchantCert = null;
    private byte[] merchantPrivateKey = null;
    /**
     * Kept when the serverName property is absent.
     */
    private String serverName = DEFAULT_SERVER_NAME;
    private byte[] serverCert = null;
    /**
     * Only a default for the no-argument constructor; loadProperties sets serverURL from its
     * property, which may be null.
     */
    private String serverURL = DEFAULT_URL;
    private int debugLevel = 0;
    private String debugFilename = null;
    private int timeCheckLevel = 0;
    private String timeCheckFilename = null;
    private String keysPath = null;
    private int timeout = DEFAULT_TIMEOUT;
    /**
     * Kept when the retryStart property is absent.
     */
    private int retryStart = 30;
    private boolean retryEnabled = false;
    private boolean debugSecurity = false;
    private String scmpContextType = "Java";
    private String securityDebugFile = null; // file for security debugging output
    private boolean useScmpContextCache = false;
    private boolean presetRequestID = false;
    private String hostID = null;
    private boolean useJdkUrlConnection = false;
    private String sslKeyStore;
    private String sslKeyStorePassword;
    private String sslTrustStore;
    private String sslTrustStorePassword;
    private boolean sslTrustAllHostNames;
    private boolean sslManaged = false;
    /**
     * Filled by readHttpHeadersProperty. getHttpHeaders returns this same map, so callers can
     * change it.
     */
    private Map<String, String> httpHeaders = new HashMap<String, String>();

    /**
     * Leaves every field at its declared default; no properties are read.
     */
    public Defaults()
    {}

    /**
     * the config properties for the defaults
     */
    public Defaults(Properties configProps)
        throws ICSConfigException
    {
        loadProperties(configProps);
    }

    /**
     * @param configProps - the properties for the default values
     * @exception ICSConfigException - failure accessing resources
     */
    private void loadProperties(Properties configProps)
        throws ICSConfigException
    {
        // Each int setting falls back to the current field value, so an absent property keeps the
        // declared default, while a non-integer one stops the whole load with ICSConfigException.
        setDebugLevel(parseIntProp(configProps, "debugLevel", getDebugLevel()));
        setTimeCheckLevel(parseIntProp(configProps, "timeCheck", getTimeCheckLevel()));
        setRetryStart(parseIntProp(configProps, "retryStart", getRetryStart()));
        setTimeout(parseIntProp(configProps, "timeout", getTimeout()));
        setServerURL(configProps.getProperty("serverURL"));
        // Only "true" in any case enables retries; an absent or other value disables them.
        String retryEnabledValue = configProps.getProperty("retryEnabled");
        setRetryEnabled(("true".equalsIgnoreCase(retryEnabledValue)));
        // Falls back to the names "debug.log" and "time.log" when not configured.
        setDebugFilename(configProps.getProperty("debugFile","debug.log"));
        setTimeCheckFilename(configProps.getProperty("timeFile","time.log"));
        setMerchantID(configProps.getProperty("merchantID"));
        setKeysPath(configProps.getProperty("ics.keysPath")); // sets the certificate base path to the given path
        // For each cert or key, inline Base64 data takes precedence over a file name.
        setMerchantCert(readCertKeyData(configProps, "myCertData", "myCert"));
        setMerchantPrivateKey(readCertKeyData(configProps, "myPrivateKeyData", "myPrivateKey"));
        setServerName(configProps.getProperty("serverName",getServerName()));
        setServerCert(readCertKeyData(configProps, "serverCertData", "serverCert"));
        // These flags need exactly lower-case "true"; "TRUE" leaves them off, unlike retryEnabled.
        setDebugSecurity("true".equals(configProps.getProperty("ics.security.debug", "false")));
        // Falls back to the current field, which is null unless set earlier.
        setSecurityDebugFile(configProps.getProperty(SYS_PROP_SECURITY_DEBUG_FILE, securityDebugFile));
        setScmpContextType(configProps.getProperty("security.context.type", scmpContextType));
        setUseScmpContextCache("true".equals(configProps.getProperty("ics.cacheContext", "false")));
        setPresetRequestID("true".equals(configProps.getProperty("ics.allowPresetRequestID", "false")));
        setHostID(configProps.getProperty("ics.hostID")); // we leave this to be null by default
        setUseJdkUrlConnection("true".equals(configProps.getProperty("useJdkUrlConnection", String.valueOf(useJdkUrlConnection))));
        setSSLTrustAllHostNames("true".equals(configProps.getProperty("ssl.trustAllHostNames", "false")));
        setSSLKeyStore(configProps.getProperty("ssl.keyStore")); // we leave this to be null by default
        setSSLKeyStorePassword(configProps.getProperty("ssl.keyStorePassword")); // we leave this to be null by default
        setSSLTrustStore(configProps.getProperty("ssl.trustStore")); // we leave this to be null by default
        setSSLTrustStorePassword(configProps.getProperty("ssl.trustStorePassword")); // we leave this to be null by default
        setSSLManaged("true".equals(configProps.getProperty("ssl.managed", "false")));
        // Read last, after all other settings.
        readHttpHeadersProperty(configProps);
    }

    private void readHttpHeadersProperty(Properties configProps)
    {
        // Headers are read from http.header.0 upward, stopping at the first missing index, so a
        // gap hides every later header.
        for(int h = 0; true; h++)
        {
            final String propName = "http.header." + h;
            final String header = configProps.getProperty(propName);

            if(header == null)  break;

            // Splits at the first colon only, so "X-A: b:c" gives name "X-A" and value "b:c"; text
            // with no colon becomes a header with an empty value.
            String[] pair = header.split(":", 2);
            // A repeated name overwrites the earlier entry.
            if(pair.length > 1)
                httpHeaders.put(pair[0].trim(), pair[1].trim());
            else
                httpHeaders.put(pair[0].trim(), "");

        }
    }

    /**
     * @param configProps - the properties for the default values
     * @param intPropName - the name of the int parameter
     * @param defValue - the default value for the int parameter
     * @return the value of the property
     * @exception ICSConfigException - failure accessing resources
     */
    private int parseIntProp(Properties configProps, String intPropName, int defValue)
        throws ICSConfigException
    {
        // An absent property returns defValue.
        int value = defValue;
        String text = configProps.getProperty(intPropName);
        try
        {
            if (text != null)
                value = Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            throw new ICSConfigException("Property '" + intPropName + "' must be an integer. " + e.getMessage());
        }
        return value;
    }

    /**
     * @param configProps - the properties for the default values
     * @param encDataProp - the encoded property
     * @param filenameProp - the file name property if the encoded property is not present
     * @return the decoded or loaded bytes, or null if neither property is set
     * @exception ICSConfigException - failure accessing resources
     */
    private byte[] readCertKeyData(Properties configProps, String encDataProp, String filenameProp)
        throws ICSConfigException
    {
        // Stays null when neither property is set, leaving that cert or key unset.
        byte[] fileBytes = null;
        //look for encoded cert/private key first
        String encStr = configProps.getProperty(encDataProp);
        try
        {
            // When the encoded property is present, the file property is not read at all.
            if (encStr != null) //loaded encoded data
                fileBytes = Base64.base64Decode(encStr);
            else
            {
                //load a file
                String fileName = configProps.getProperty(filenameProp);
                if (fileName != null)
                {
                    fileBytes = FileUtils.loadFileBytes(fileName);
                }
            }
        }
        catch (Base64InstantiationException e)
        {
            // Both Base64 failures give the same message, which names only the data property.
            throw new ICSConfigException("Data specified by property " + encDataProp + " cannot be Base-64 decoded.");
        }
        catch (Base64DecodingException e)
        {
            throw new ICSConfigException("Data specified by property " + encDataProp + " cannot be Base-64 decoded.");
        }
        catch (IOException e)
        {
            // Only file loading reaches here, so the message names the file property and the IO
            // error text.
            throw new ICSConfigException("File name specified by property " + filenameProp + " cannot be loaded. " + e.getMessage());
        }
        return fileBytes;
    }

    /**
     * @param filename - the merchantCert file name
     * @exception ICSConfigException - failure accessing resources
     */
    public void loadMerchantCert(String filename)
        throws ICSConfigException
    {
        setMerchantCert(loadAFile(filename, "Merchant Cert"));
    }

    /**
     * @param filename - the merchantPrivateKey file name
     * @exception ICSConfigException - failure accessing resources
     */
    public void loadMerchantPrivateKey(String filename)
        throws ICSConfigException
    {
        setMerchantPrivateKey(loadAFile(filename, "Merchant Private Key"));
    }

    /**
     * @param filename - the sever cert file name
     * @exception ICSConfigException - failure accessing resources
     */
    public void loadServerCert(String filename)
        throws ICSConfigException
    {
        setServerCert(loadAFile(filename, "Server Cert"));
    }

    /**
     * Load resource from a local file
     *
     * @param filename - name of the file
     * @param filedesc - description of the load resource
     * @return read data
     *
     * @exception ICSConfigException - failure
     */
    private byte[] loadAFile(String filename, String filedesc)
        throws ICSConfigException
    {
        try
        {
            // Wraps IOException so callers see only ICSConfigException, with the description and
            // file name in the message.
            return FileUtils.loadFileBytes(filename);
        }
        catch (IOException e)
        {
            throw new ICSConfigException(filedesc + ", " + filename + ", cannot be loaded. " + e.getMessage());
        }
    }

    /**
     * the merchant Id
     * @return the merchant id
     */
    public String getMerchantID()
    {
        return merchantName;
    }

    /**
     *
     * @param name - the merchant name
     */
    public void setMerchantID(final String name)
    {
        merchantName = name;
    }

    /**
     *
     * @return merchant certificate
     */
    public byte[] getMerchantCert()
    {
        return merchantCert;
    }

    /**
     * @param cert - the merchant certificate
     */
    public void setMerchantCert(final byte[] cert)
    {
        // Stores the array reference as given; getMerchantCert returns that same array.
        merchantCert = cert;
    }

    /**
     *
     * @return merchant private key
     */
    public byte[] getMerchantPrivateKey()
    {
        return merchantPrivateKey;
    }

    /**
     * @param key - the merchant private key
     */
    public void setMerchantPrivateKey(final byte[] key)
    {
        // Stores the array reference as given; getMerchantPrivateKey returns that same array.
        merchantPrivateKey = key;
    }

    /**
     * @return the server name
     */
    public String getServerName()
    {
        return serverName;
    }

    /**
     * @param name - the server name
     */
    public void setServerName(final String name)
    {
        serverName = name;
    }

    /**
     * @return the server certificate
     */
    public byte[] getServerCert()
    {
        return serverCert;
    }

    /**
     *
     * @param cert - the server certificate
     */
    public void setServerCert(final byte[] cert)
    {
        // Stores the array reference as given; getServerCert returns that same array.
        serverCert = cert;
    }

    /**
     * @return the server URL
     */
    public String getServerURL()
    {
        return serverURL;
    }

    /**
     * @param url - server url in string format.
     */
    public void setServerURL(final String url)
    {
        // Not checked; loadProperties passes the serverURL property through, including null.
        serverURL = url;
    }

    /**
     * @return timeout time
     */
    public int getTimeout()
    {
        return timeout;
    }

    /**
     *
     * @param timeout - timeout seconds in int.
     */
    public void setTimeout(final int timeout)
    {
        // Not range-checked; zero or negative values are stored as given.
        this.timeout = timeout;
    }

    /**
     *
     * @return the retry start value
     */
    public int getRetryStart()
    {
        return retryStart;
    }

    /**
     *
     * @param retryStart - retry start value.
     */
    public void setRetryStart(final int retryStart)
    {
        // Not range-checked; any int is stored as given.
        this.retryStart = retryStart;
    }

    /**
     * @return if retries is enabled
     */
    public boolean getRetryEnabled(){
        return retryEnabled;
    }

    /**
     * @param retryEnabled - set retries to enable or disabled.
     */
    public void setRetryEnabled(final boolean retryEnabled)
    {
        this.retryEnabled = retryEnabled;
    }

    /**
     * @return the keys store location path
     */
    public String getKeysPath()  {
        return keysPath;
    }

    /**
     *
     * @param keysPath - the keys store path location.
     */
    public void setKeysPath(final String keysPath)
    {
        this.keysPath = keysPath;
    }

    /**
     *
     * @return debug level
     */
    public int getDebugLevel(){
        return debugLevel;
    }

    /**
     * @param debugLevel - debug level indicator
     */
    public void setDebugLevel(final int debugLevel)
    {
        // Not range-checked; the value read from the "debugLevel" property is stored as given.
        this.debugLevel = debugLevel;
    }

    /**
     *
     * @return name of debug report file
     */
    public String getDebugFilename()
    {
        return debugFilename;
    }

    /**
     *
     * @param debugFilename - report filename
     */
    public void setDebugFilename(final String debugFilename)
    {
        this.debugFilename = debugFilename;
    }

    /**
    *
    * @return - time check level
    */
    public int getTimeCheckLevel(){
        return timeCheckLevel;
    }

    /**
     * @param timeCheckLevel - time check level indicator
     */
    public void setTimeCheckLevel(final int timeCheckLevel)
    {
        this.timeCheckLevel = timeCheckLevel;
    }

    /**
     *
     * @return timeCheckFileName - report filename
     */
    public String getTimeCheckFilename()
    {
        return timeCheckFilename;
    }

    /**
     *
     * @param timeCheckFilename - report filename
     */
    public void setTimeCheckFilename(final String timeCheckFilename)
    {
        this.timeCheckFilename = timeCheckFilename;
    }

    /**
    * @return the debugSecurity
    */
    public boolean getDebugSecurity()
    {
        return debugSecurity;
    }

    /**
     * @param debugSecurity - security debug indicator
     */
    public void setDebugSecurity(final boolean debugSecurity)
    {
        this.debugSecurity = debugSecurity;
    }

    /**
     * @return the scmpContextType
     */
    public String getScmpContextType()
    {
        return scmpContextType;
    }

    /**
     * @param scmpContextType - context type string
     */
    public void setScmpContextType(final String scmpContextType)
    {
        this.scmpContextType = scmpContextType;
    }

    /**
     * @return the securityDebugFile
     */
    public String getSecurityDebugFile() {
        return securityDebugFile;
    }

    /**
     * @param securityDebugFile - security debug filename
     */
    public void setSecurityDebugFile(final String securityDebugFile) {
        this.securityDebugFile = securityDebugFile;
    }

    /**
     * @return the useScmpContextCache
     */
    public boolean getUseScmpContextCache() {
        return useScmpContextCache;
    }

    /**
     * @param useScmpContextCache - indicator
     */
    public void setUseScmpContextCache(final boolean useScmpContextCache) {
        this.useScmpContextCache = useScmpContextCache;
    }

    /**
     * @return the presetRequestID
     */
    public boolean getPresetRequestID() {
        return presetRequestID;
    }

    /**
     * @param presetRequestID - indicator
     */
    public void setPresetRequestID(final boolean presetRequestID) {
        this.presetRequestID = presetRequestID;
    }

    /**
     * @return the hostID
     */
    public String getHostID() {
        return hostID;
    }

    /**
     * @param hostID - the host ID
     */
    public void setHostID(final String hostID) {
        this.hostID = hostID;
    }

    /**
     * @return the useJdkUrlConnection
     */
    public boolean getUseJdkUrlConnection() {
        return useJdkUrlConnection;
    }

    /**
     * @param useJdkUrlConnection - indicator of jdk use
     */
    public void setUseJdkUrlConnection(final boolean useJdkUrlConnection) {
        this.useJdkUrlConnection = useJdkUrlConnection;
    }

    /**
     * @return the sslKeyStore
     */
    public String getSSLKeyStore() {
        return sslKeyStore;
    }

    /**
     * @param sslKeyStore - SSL key store
     */
    public void setSSLKeyStore(final String sslKeyStore) {
        this.sslKeyStore = sslKeyStore;
    }

    /**
     * @return the sslKeyStorePassword
     */
    public String getSSLKeyStorePassword() {
        return sslKeyStorePassword;
    }

    /**
     * @param sslKeyStorePassword - keystore password
     */
    public void setSSLKeyStorePassword(final String sslKeyStorePassword) {
        this.sslKeyStorePassword = sslKeyStorePassword;
    }

    /**
     * @return the sslTrustStore
     */
    public String getSSLTrustStore() {
        return sslTrustStore;
    }

    /**
     * @param sslTrustStore - SSL trust store
     */
    public void setSSLTrustStore(final String sslTrustStore) {
        this.sslTrustStore = sslTrustStore;
    }

    /**
     * @return the sslTrustStorePassword
     */
    public String getSSLTrustStorePassword() {
        return sslTrustStorePassword;
    }

    /**
     * @param sslTrustStorePassword - store password
     */
    public void setSSLTrustStorePassword(final String sslTrustStorePassword) {
        this.sslTrustStorePassword = sslTrustStorePassword;
    }

    /**
     * @return the httpHeaders
     */
    public Map<String, String> getHttpHeaders() {
        // Returns the live map, so the caller's changes change these defaults too.
        return httpHeaders;
    }

    /**
     * @return true if trusting all host names, false otherwise
     */
    public boolean getSSLTrustAllHostNames() {
        return sslTrustAllHostNames;
    }

    /**
     * @param sslTrustAllHostNames - trust indicator
     */
    public void setSSLTrustAllHostNames(final boolean sslTrustAllHostNames) {
        this.sslTrustAllHostNames = sslTrustAllHostNames;
    }

    /**
     * @return if the ssl managed is on
     */
    public boolean getSSLManaged() {
        return sslManaged;
    }

    /**
     *
     * @param sslManaged indicator of ssl management
     */
    public void setSSLManaged(final boolean sslManaged) {
        this.sslManaged = sslManaged;
    }
}
