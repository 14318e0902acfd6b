/*
 * Serves merchant certificate operations over HTTP. A POST takes a base64 certificate request and
 * fulfils it with a CA identity read from remote configuration. It then stores the new merchant
 * certificate and returns it, base64 encoded, together with the server and CA certificates. A GET
 * lists stored certificates or deactivates one. Every operation first authenticates the login,
 * either as a merchant through the remote Authenticate bean or, failing that, as a reseller
 * through a directory userPassword check. Only a reseller may name a merchant other than its own
 * login. init configures logging before opening the LDAP connection held in a field, and destroy
 * closes that connection.
 */
package com.selmezo.security.identity;

import com.selmezo.ejb.config.MerchantConfigException;
import com.selmezo.ejb.config.SecurityConfig;
import com.selmezo.ejb.config.interfaces.ConfigManager;
import com.selmezo.ejb.config.interfaces.ConfigManagerHome;
import com.selmezo.ejb.security.interfaces.Authenticate;
import com.selmezo.ejb.security.interfaces.AuthenticateHome;
import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.FactoryConfigurationError;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class CertGenServlet extends HttpServlet
{
    /**
     * Stays null until initLogger runs from init, so any method that logs depends on init having
     * completed.
     */
    private Logger logger = null; // log4j logger
    /**
     * Name of the context parameter that gives the log4j XML resource path; initLogger falls back
     * to /WEB-INF/log4j.xml when the parameter is absent.
     */
    private static final String P_log4jConfig = "log4j-config";
    /**
     * A single connection serves every request this servlet instance handles. openLDAPConnection
     * connects it during init, authenticateLDAPUser searches through it, and closeLDAPConnection
     * disconnects it in destroy.
     */
    private LDAPConnection ld = new LDAPConnection();

    public void init(ServletConfig config) throws ServletException
    {
    	// Must run first, because initLogger and openLDAPConnection both read parameters through
    	// getServletContext, which relies on the stored config.
    	super.init(config);
        // Logging is set up before the connection is opened, so that the logger exists by the time
        // any later method writes to it.
        initLogger();
        // Throws ServletException when an LDAP parameter is missing or the connect fails, and that
        // exception fails init.
        openLDAPConnection();
    }

    /**
     * Reads context-wide init parameters, not the servlet's own, so the value it returns is never
     * null. A missing parameter becomes a ServletException that names the parameter.
     */
    private String getInitParamNotNull(String paramName) throws ServletException
    {
        String retval = getServletContext().getInitParameter(paramName);

        if (retval == null)
        {
            throw new ServletException(paramName + " init param missing");
        }

        return retval;
    }

    /**
     * Returns true for a reseller's login, which may act for other merchants; a merchant's login
     * acts for that merchant alone.
     */
    private boolean authenticate(String username, String password)
        throws ServletException, NamingException, CreateException, RemoteException, MerchantConfigException,
            SecuritySystemException, RemoveException
    {
        Authenticate authentication = null;
        InitialContext ctx = null;
        AuthenticateHome authenticateHome = null;
        String providerURL = null;
        Object ref = null;
        Properties properties = null;

        logger.info("authenticate: starting");
        
        // A null login or password skips authentication and raises SecuritySystemException; doGet
        // and doPost wrap that exception in ServletException.
        if (username != null && password != null) 
        {
            providerURL = getInitParamNotNull("merchantConfigURL");
            if (providerURL == null)
            {
                throw new ServletException("required servlet property, 'merchantConfigURL' not found");
            }
            
            properties = new Properties();

            // Builds a JNDI environment whose provider URL comes from the merchantConfigURL
            // context parameter. printAllMerchantCertificates, printMerchantCertificate,
            // deleteMerchantCertificate and doPost repeat the same setup.
            properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
            properties.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
            properties.setProperty(Context.PROVIDER_URL, providerURL);
            ctx = new InitialContext(properties);
            
            ref = ctx.lookup("ejb/security/1.5/Authenticate");
            // The remote reference is narrowed to the home interface before create can be called
            // on it.
            authenticateHome = (AuthenticateHome) PortableRemoteObject.narrow(ref, AuthenticateHome.class);
            authentication = authenticateHome.create();
            // The naming context is closed once the bean is created; the bean reference itself is
            // used and removed afterwards.
            ctx.close();
        
            logger.info("authenticate: ending");
            // The merchant check runs first. A login accepted by both stores is therefore treated
            // as a merchant, and the method returns false.
            if (authentication.authenticate(username, password, null) == true)
            {
                logger.info("authenticate: successful for merchant, '" + username + "'");
                authentication.remove();
                return false;
            }
            else if (authenticateLDAPUser(username, password) == true)
            {
                logger.info("authenticate: successful for reseller, '" + username + "'");
                authentication.remove();
                return true;
            }
            else
            {
                // The bean is removed before the failure is thrown, so that every outcome of the
                // check releases it.
                authentication.remove();
                logger.info("authenticate: failed for, '" + username + "'");
                throw new ServletException("authentication failed, check username and password");
            }
        }
        else
        {
            throw new SecuritySystemException("cannot authenticate, login and/or password is not present");
        }
    }

    /**
     * Dispatches on the action parameter (list or delete, matched case-insensitively). It
     * authenticates and checks authority before any certificate is read or changed, and the
     * merchant parameter, when present, overrides the login as the target merchant.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String username = null;
        String password = null;
        String merchantid = null;
        String action = null;
        String serialNumber = null;

        logger.info("doGet: starting");
        // This is set before any branch runs, so the delete path, which writes no body, still
        // carries text/plain.
        response.setContentType("text/plain");
        action = request.getParameter("action");
        serialNumber = request.getParameter("serial");
        username = request.getParameter("login");
        password = request.getParameter("password");
        merchantid = request.getParameter("merchant");
        
        try
        {
            // Any missing required parameter returns the usage text instead of an error status,
            // and no credentials are checked.
            if (action == null || username == null || password == null)
            {
                usage(response);
            }
            else if (action.equalsIgnoreCase("list") == true)
            {
                logger.info("doGet: action is list");
                // authenticate returns the reseller flag. checkMayActFor then rejects a merchant
                // login that names a different merchant, before anything is printed.
                checkMayActFor(authenticate(username, password), username, merchantid);
                if (serialNumber == null)
                {
                    // Without a merchant parameter, the login itself is used as the merchant id.
                    if (merchantid == null)
                    {
                        printAllMerchantCertificates(response, username);
                    }
                    else if (merchantid != null)
                    {
                        printAllMerchantCertificates(response, merchantid);
                    }
                }
                else
                {
                    if (merchantid == null)
                    {
                        printMerchantCertificate(response, username, serialNumber);
                    }
                    else if (merchantid != null)
                    {
                        printMerchantCertificate(response, merchantid, serialNumber);
                    }
                }
            }
            else if (action.equalsIgnoreCase("delete") == true)
            {
                logger.info("doGet: action is delete");
                // A delete without a serial number falls back to usage before authentication, so
                // the credentials are not checked in that case.
                if (serialNumber == null)
                {
                    usage(response);
                }
                else
                {
                    // Authority is checked only after the serial has been confirmed, and before
                    // the certificate is deactivated.
                    checkMayActFor(authenticate(username, password), username, merchantid);
                    if (merchantid == null)
                    {
                        // Nothing is written to the response body after a successful delete.
                        deleteMerchantCertificate(username, serialNumber);
                    }
                    else if (merchantid != null)
                    {
                        deleteMerchantCertificate(merchantid, serialNumber);
                    }
                }
            }
            else
            {
                // Any action other than list or delete, in any case, gets the usage text.
                usage(response);
            }
        }
        catch (NamingException e)
        {
            // Each checked remote, naming or configuration failure is wrapped in ServletException.
            // A ServletException thrown by authenticate or checkMayActFor passes through
            // unchanged.
            throw new ServletException(e);
        }
        catch (CreateException e)
        {
            throw new ServletException(e);
        }
        catch (RemoteException e)
        {
            throw new ServletException(e);
        }
        catch (MerchantConfigException e)
        {
            throw new ServletException(e);
        }
        catch (SecuritySystemException e)
        {
            throw new ServletException(e);
        }
        catch (RemoveException e)
        {
            throw new ServletException(e);
        }

        logger.info("doGet: ending");
    }

    /**
     * Allows resellers to act for anyone. It also allows a merchant login to act when the merchant
     * parameter is absent or equal to the login. For example, login m1 with merchant=m1 passes,
     * while login m1 with merchant=m2 throws unless m1 authenticated as a reseller.
     */
    private void checkMayActFor(boolean reseller, String username, String merchantid) throws ServletException
    {
        if (reseller == false && merchantid != null && merchantid.equals(username) == false)
        {
            throw new ServletException("login '" + username + "' may not act for merchant '" + merchantid + "'");
        }
    }

    /**
     * Writes one line per active certificate of the merchant: its serial number and expiration
     * date. The text is built in a buffer first so the exact content length can be set before the
     * body is sent.
     */
    private void printAllMerchantCertificates(HttpServletResponse response, String merchantid)
        throws ServletException, NamingException, CreateException, RemoteException, MerchantConfigException,
            RemoveException, IOException
    {
        InitialContext ctx = null;
        String providerURL = null;
        ConfigManagerHome configManagerHome = null;
        ConfigManager configManager = null;
        Object ref = null;
        Properties properties = null;
        SecurityConfig securityConfig[] = null;
        Identity identity = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        byte data[] = null;

        logger.info("printAllMerchantCertificates: starting");
        providerURL = getInitParamNotNull("merchantConfigURL");
        if (providerURL == null)
        {
            throw new ServletException("required servlet property, 'merchantConfigURL' not found");
        }
        
        properties = new Properties();

        properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        properties.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        properties.setProperty(Context.PROVIDER_URL, providerURL);
        ctx = new InitialContext(properties);
        
        ref = ctx.lookup("ejb/config/1.5/ConfigManager");
        configManagerHome = (ConfigManagerHome) PortableRemoteObject.narrow(ref, ConfigManagerHome.class);
        configManager = configManagerHome.create();
        byteArrayOutputStream = new ByteArrayOutputStream();

        // A null array from the config bean produces an empty body with content length 0.
        securityConfig = configManager.getSecurityConfig(merchantid);
        if (securityConfig != null)
        {
            for (int i=0; i < securityConfig.length; i++)
            {
                // Only records whose active flag is y or Y are listed; every other record is
                // skipped without output.
                if ("y".equalsIgnoreCase(securityConfig[i].getActiveFlag()) == true)
                {
                    // Builds an Identity from the stored certificate bytes so the serial number
                    // and expiration date can be read from it.
                    identity = new Identity(merchantid, securityConfig[i].getCertificate());
                    // The line is encoded with the platform default charset, and each record ends
                    // with a newline.
                    byteArrayOutputStream.write(
                        ("serial number='" + identity.getSerialNumber() + "', start date='" +
                            "null" + "', end date='" +
                            identity.getExpirationDate() + "'\n").getBytes());
                }
            }
        }

        // The bean is removed and the context closed before the response is written; the buffered
        // data no longer needs either of them.
        configManager.remove();
        ctx.close();
        
        // Content length is the byte count of the whole buffer, which is why output is buffered
        // rather than streamed.
        data = byteArrayOutputStream.toByteArray(); 
        response.setContentLength(data.length);
        response.setContentType("text/plain");
        outputStream = response.getOutputStream();
        outputStream.write(data);
        outputStream.close();
        logger.info("printAllMerchantCertificates: ending");
    }

    /**
     * Same output format as printAllMerchantCertificates, but for a single serial number. A record
     * that is missing or not active yields an empty body with content length 0.
     */
    private void printMerchantCertificate(HttpServletResponse response, String merchantid, String serialNumber)
        throws ServletException, NamingException, CreateException, RemoteException, MerchantConfigException,
            RemoveException, IOException
    {
        InitialContext ctx = null;
        String providerURL = null;
        ConfigManagerHome configManagerHome = null;
        ConfigManager configManager = null;
        Object ref = null;
        Properties properties = null;
        SecurityConfig securityConfig = null;
        Identity identity = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        byte data[] = null;

        logger.info("printMerchantCertificate: starting");
        providerURL = getInitParamNotNull("merchantConfigURL");
        if (providerURL == null)
        {
            throw new ServletException("required servlet property, 'merchantConfigURL' not found");
        }
        
        properties = new Properties();

        properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        properties.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        properties.setProperty(Context.PROVIDER_URL, providerURL);
        ctx = new InitialContext(properties);
        
        ref = ctx.lookup("ejb/config/1.5/ConfigManager");
        configManagerHome = (ConfigManagerHome) PortableRemoteObject.narrow(ref, ConfigManagerHome.class);
        configManager = configManagerHome.create();
        byteArrayOutputStream = new ByteArrayOutputStream();

        // Fetches one record keyed by merchant id and serial number, rather than the merchant's
        // whole array.
        securityConfig = configManager.getSecurityConfig(merchantid, serialNumber);
        if (securityConfig != null)
        {
            if ("y".equalsIgnoreCase(securityConfig.getActiveFlag()) == true)
            {
                identity = new Identity(merchantid, securityConfig.getCertificate());
                byteArrayOutputStream.write(
                    ("serial number='" + identity.getSerialNumber() + "', start date='" +
                        "null" + "', end date='" +
                        identity.getExpirationDate() + "'\n").getBytes());
            }
        }
        
        data = byteArrayOutputStream.toByteArray(); 
        response.setContentLength(data.length);
        response.setContentType("text/plain");
        outputStream = response.getOutputStream();
        outputStream.write(data);
        outputStream.close();
        configManager.remove();
        ctx.close();
        logger.info("printMerchantCertificate: ending");
    }

    /**
     * A delete request only calls deactivateCertificate for the merchant and serial number on the
     * config bean, and returns no data to the caller.
     */
    private void deleteMerchantCertificate(String merchantid, String serialNumber)
        throws ServletException, NamingException, CreateException, RemoteException, MerchantConfigException,
            RemoveException
    {
        InitialContext ctx = null;
        String providerURL = null;
        ConfigManagerHome configManagerHome = null;
        ConfigManager configManager = null;
        Object ref = null;
        Properties properties = null;

        logger.info("deleteMerchantCertificate: starting");
        providerURL = getInitParamNotNull("merchantConfigURL");
        if (providerURL == null)
        {
            throw new ServletException("required servlet property, 'merchantConfigURL' not found");
        }

        properties = new Properties();

        properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        properties.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        properties.setProperty(Context.PROVIDER_URL, providerURL);
        ctx = new InitialContext(properties);

        ref = ctx.lookup("ejb/config/1.5/ConfigManager");
        configManagerHome = (ConfigManagerHome) PortableRemoteObject.narrow(ref, ConfigManagerHome.class);
        configManager = configManagerHome.create();
        configManager.deactivateCertificate(merchantid, serialNumber);
        configManager.remove();
        ctx.close();

        logger.info("deleteMerchantCertificate: ending");
    }

    /**
     * Writes six fixed lines, each prefixed ERROR, that describe the accepted parameters. The
     * lines are sent as text/plain with an exact content length.
     */
    private void usage(HttpServletResponse response) throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        byte data[] = null;

        byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write("ERROR: URL must contain 'login' parameter with value of login\n".getBytes());
        byteArrayOutputStream.write("ERROR: URL must contain 'password' parameter with value of password\n".getBytes());
        byteArrayOutputStream.write("ERROR: URL must contain 'action' parameter with value of 'delete' or 'list'\n".getBytes());
        byteArrayOutputStream.write("ERROR: URL must contain 'serial' parameter for 'delete' operation with value of serial number\n".getBytes());
        byteArrayOutputStream.write("ERROR: URL may contain 'serial' parameter for 'list' operation with value of serial number\n".getBytes());
        byteArrayOutputStream.write("ERROR: URL may contain 'merchant' parameter with value of merchant id\n".getBytes());
        
        data = byteArrayOutputStream.toByteArray();
        response.setContentLength(data.length);
        response.setContentType("text/plain");
        outputStream = response.getOutputStream();
        outputStream.write(data);
        outputStream.close();
    }

    /**
     * Issues a merchant certificate. It loads the server and CA records by serial number,
     * authenticates the login, and base64-decodes the request parameter. It then fulfils the
     * request with the CA identity, checks that the caller may act for the resulting merchant
     * name, stores the new certificate, and returns all three certificates as base64.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        InitialContext ctx = null;
        String providerURL = null;
        ConfigManagerHome configManagerHome = null;
        ConfigManager configManager = null;

        logger.info("doPost: starting");

        // These three arrays stay null unless the try block runs to its end; the null checks after
        // the try rely on that.
        byte[] arrayMerchantCET = null;
        byte[] arrayServerCET = null;
        byte[] arrayCA1CET = null;
        Identity merchantIdentity = null;
        SecurityConfig securityConfigMerchantService = null;
        SecurityConfig securityConfigServer = null;
        SecurityConfig securityConfigCA1 = null;

        try
        {
            providerURL = getInitParamNotNull("merchantConfigURL");
            if (providerURL == null)
            {
                throw new SecuritySystemException("required servlet property, 'merchantConfigURL' not found");
            }
            
            Properties properties = new Properties();

            properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
            properties.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
            properties.setProperty(Context.PROVIDER_URL, providerURL);
            ctx = new InitialContext(properties);
            
            Object ref = ctx.lookup("ejb/config/1.5/ConfigManager");
            configManagerHome = (ConfigManagerHome) PortableRemoteObject.narrow(ref, ConfigManagerHome.class);
            configManager = configManagerHome.create();

            // Serial numbers of the server and CA records come from context parameters, which are
            // read only after the config bean has been created.
            String serverSerial = getInitParamNotNull("serverSerial");
            String caSerial = getInitParamNotNull("caSerial");

            if (serverSerial == null)
            {
                configManager.remove();
                throw new SecuritySystemException("required servlet property, 'serverSerial' not found");
            }

            if (caSerial == null)
            {
                configManager.remove();
                throw new SecuritySystemException("required servlet property, 'caSerial' not found");
            }

            // Both records are looked up under fixed owner ids, so these serials must belong to
            // those owners.
            securityConfigServer = configManager.getSecurityConfig("CyberSource_SJC_US", serverSerial);
            securityConfigCA1 = configManager.getSecurityConfig("CyberSourceCertAuth", caSerial);

            if (securityConfigServer == null)
            {
                configManager.remove();
                throw new SecuritySystemException("required identity, '" + serverSerial + "' not found");
            }

            if (securityConfigCA1 == null)
            {
                configManager.remove();
                throw new SecuritySystemException("required identity, '" + caSerial + "' not found");
            }
            // Authentication comes after the server and CA records load, so a missing record fails
            // the request before any credentials are checked.
            boolean reseller = authenticate(request.getParameter("login"), request.getParameter("password"));

            // The request parameter holds the base64-encoded certificate request; when it is
            // absent, the config bean is removed and a SecuritySystemException is thrown.
            String certRequest = request.getParameter("request");
            logger.info("certificate request: " + certRequest);
            if (certRequest == null)
            {
                configManager.remove();
                throw new SecuritySystemException("certificate request is not in proper format, not http post format");
            }

            // The CA identity is built from the stored certificate and private key. The private
            // key is checked right after, and a missing key stops the request before fulfilment.
            Identity caIdentity = new Identity("CyberSourceCertAuth", securityConfigCA1.getCertificate(), securityConfigCA1.getPrivateKey(), null);
            logger.info("ca identity: " + caIdentity.toString());
            if (caIdentity.getPrivateKey() == null)
            {
                configManager.remove();
                throw new SecuritySystemException("required private key, '" + caSerial + "' not found");
            }
            // The server identity is only logged; the response later re-encodes the server
            // certificate straight from its stored record.
            Identity serverIdentity = new Identity("CyberSource_SJC_US", securityConfigServer.getCertificate(), securityConfigServer.getPrivateKey(), null);
            logger.info("server identity: " + serverIdentity.toString());
            

            // A null decode result is treated as input that is not base64, and the request fails
            // before fulfilment.
            byte[] decodedRequest = Base64.base64Decode(certRequest);
            if (decodedRequest == null)
            {
                configManager.remove();
                throw new SecuritySystemException("certificate request is not in proper format, not base64 encoded");
            }
            // The merchant name becomes known only from the fulfilled identity, so the authority
            // check has to wait until this step.
            merchantIdentity = CertificateRequest.fulfillCertificateRequest(decodedRequest, caIdentity);

            //
            // ensure merchantIdentity is not null
            //
            if (merchantIdentity != null)
            {
                logger.info("merchant identity: " + merchantIdentity.toString());
            }
            else
            {
                configManager.remove();
                throw new SecuritySystemException("certificate generation failed, unknown error");
            }
            // A merchant login may obtain certificates only for its own name. On a mismatch the
            // request fails before createSecurityConfig, so nothing is stored.
            if (reseller == false && merchantIdentity.getName().equals(request.getParameter("login")) == false)
            {
                configManager.remove();
                throw new SecuritySystemException("login '" + request.getParameter("login") + "' may not act for merchant '" + merchantIdentity.getName() + "'");
            }

            //
            // Save merchant identity into merchantconfig db
            //
            securityConfigMerchantService = new SecurityConfig();
            // The certificate's serial number is used as the security id of the stored record.
            // This ties the record to the serial that GET's list and delete use.
            securityConfigMerchantService.setSecurityID(merchantIdentity.getSerialNumber());
            securityConfigMerchantService.setCertificate(merchantIdentity.getCertificate());
            // Converts the expiration time to a java.sql.Date through its millisecond value, as
            // SecurityConfig expects.
            securityConfigMerchantService.setExpirationDate(new Date(merchantIdentity.getExpirationDate().getTime()));
            // Stores the record under the merchant name taken from the certificate, which may
            // differ from the login when the caller is a reseller.
            configManager.createSecurityConfig(merchantIdentity.getName(), securityConfigMerchantService);
            // Encoding without newlines keeps each certificate on a single key=value line of the
            // response.
            arrayMerchantCET = Base64.base64EncodeNoNewline(merchantIdentity.getCertificate());
            arrayServerCET = Base64.base64EncodeNoNewline(securityConfigServer.getCertificate());
            arrayCA1CET = Base64.base64EncodeNoNewline(securityConfigCA1.getCertificate());
            // On this path the bean is removed and the context closed before the response is
            // built; the encoded arrays are all the response needs.
            configManager.remove();
            ctx.close();
        }
        catch (Base64InstantiationException e)
        {
            // Each checked Base64, security, naming, create, configuration and remove failure is
            // wrapped in ServletException. An IOException from encoding is not caught here and
            // leaves doPost directly.
            throw new ServletException(e);
        }
        catch (Base64EncodingException e)
        {
            throw new ServletException(e);
        }
        catch (Base64DecodingException e)
        {
            throw new ServletException(e);
        }
        catch (SecuritySystemException e)
        {
            throw new ServletException(e);
        }
        catch (NamingException e)
        {
            throw new ServletException(e);
        }
        catch (CreateException e)
        {
            throw new ServletException(e);
        }
        catch (MerchantConfigException e)
        {
            throw new ServletException(e);
        }
        catch (RemoveException e)
        {
            throw new ServletException(e);
        }

        // These checks turn any null array into a named ServletException instead of a failure
        // while writing.
        if (arrayMerchantCET == null)
        {
            throw new ServletException("certificate generation returned errors");
        }
        if (arrayServerCET == null)
        {
            throw new ServletException("server certificate not found for return");
        }
        if (arrayCA1CET == null)
        {
            throw new ServletException("ca certificate not found for return");
        }
        // The body has three lines, merchantcert=, servercert= and cacert=, each followed by
        // base64. No newline follows the last line.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byteArrayOutputStream.write("merchantcert=".getBytes());
        byteArrayOutputStream.write(arrayMerchantCET);
        byteArrayOutputStream.write("\nservercert=".getBytes());
        byteArrayOutputStream.write(arrayServerCET);
        byteArrayOutputStream.write("\ncacert=".getBytes());
        byteArrayOutputStream.write(arrayCA1CET);
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
        // content.
        byteArrayOutputStream.close();

        byte data[] = byteArrayOutputStream.toByteArray();
        // The content length is the exact byte count of the assembled body.
        response.setContentLength(data.length);
        response.setContentType("text/plain");

        OutputStream outputStream = response.getOutputStream();
        outputStream.write(data);
        outputStream.close();

        logger.info("doPost: ending");
    }

    /**
     * Loads the log4j XML configuration from a web-app resource into the global log4j repository,
     * then obtains this class's logger. Any failure here fails init.
     */
    private void initLogger() throws ServletException
    {
        String log4jconfig = null;

        try
        {
            // A missing parameter is not an error here: the caught ServletException just selects
            // the default path.
            log4jconfig = getContextParamNotNull(P_log4jConfig);
        }
        catch (ServletException e)
        {
            log4jconfig = "/WEB-INF/log4j.xml";
        }
        try
        {
            DOMConfigurator configurator = new DOMConfigurator();
            // The path is resolved relative to the web application root. A null stream means no
            // such resource exists.
            InputStream in = getServletContext().getResourceAsStream(log4jconfig);
            if (in == null)
            {
                // This ServletException is not caught by the FactoryConfigurationError handler
                // below, so it leaves the method and fails init.
                throw new ServletException("Can't open log4j config file, " + log4jconfig);
            }
            // Configures the shared logger repository, so the settings affect every logger in that
            // repository, not only this servlet's.
            configurator.doConfigure(in, LogManager.getLoggerRepository());
        }
        catch (FactoryConfigurationError e)
        {
            throw new ServletException("Could not load log4j config file," + log4jconfig, e);
        }
        // The logger is obtained only after configuration, so it picks up the loaded appenders and
        // levels.
        logger = Logger.getLogger(getClass());
        logger.info("log4j initialized");
    }

    /**
     * Behaves like getInitParamNotNull with a different message, and being protected it can also
     * be called by subclasses.
     */
    protected String getContextParamNotNull(String name) throws ServletException
    {
        String value = getServletContext().getInitParameter(name);

        if (value == null)
        {
            throw new ServletException("Servlet context param '" + name + "' is missing");
        }

        return value;
    }
    

    /**
     * Reads the server, port, bind name and bind password from context parameters, then connects
     * the shared connection with them. Each parameter is required.
     */
    private void openLDAPConnection() throws ServletException
    {
        String server = null;
        String strPort = null;
        String userName = null;
        String password = null;
        int port = 0;

        try
        {
            server = getInitParamNotNull("ldapServer");
            if (server == null)
            {
                throw new ServletException("required servlet property, 'ldapServer' not found");
            }
    
            strPort = getInitParamNotNull("ldapPort");
            if (strPort == null)
            {
                throw new ServletException("required servlet property, 'ldapPort' not found");
            }
    
            userName = getInitParamNotNull("ldapUsername");
            if (userName == null)
            {
                throw new ServletException("required servlet property, 'ldapUsername' not found");
            }
            
            password = getInitParamNotNull("ldapPassword");
            if (password == null)
            {
                throw new ServletException("required servlet property, 'ldapPassword' not found");
            }

            // A non-numeric port raises NumberFormatException, which is not among the caught
            // exceptions and therefore escapes init.
            port = new Integer(strPort).intValue();
            // Connects and binds in a single call; an LDAPException is wrapped so that init fails.
            ld.connect(server, port, userName, password);
        }
        catch (LDAPException e)
        {
            throw new ServletException(e);
        }
    }

    // escapes the characters that are special inside an LDAP search filter value
    private static String escapeFilterValue(String value)
    {
        // Replaces each special character with a backslash and its two hex digits, and copies
        // every other character unchanged. For example, a*b(c) becomes a\2ab\28c\29. A null value
        // throws NullPointerException, so callers pass only non-null usernames; authenticate
        // already checks for null.
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private boolean authenticateLDAPUser(String username, String password) throws ServletException
    {
        LDAPEntry ldapEntry = null;
        LDAPSearchConstraints constraints = null;
        LDAPSearchResults searchResult = null;
        LDAPAttribute ldapAttribute = null;
        Enumeration attributes = null;
        Enumeration values = null;
        String base = "o=cybersource.com";
        // The username is escaped, so a login containing * or parentheses cannot widen or reshape
        // the uid filter.
        String filter = "uid=" + escapeFilterValue(username);
        int scope = LDAPConnection.SCOPE_SUB;

        logger.info("authenticateLDAPUser: starting");

        try
        {
            constraints = ld.getSearchConstraints();
            // A batch size of 1 makes results arrive one at a time as the loop asks for them.
            constraints.setBatchSize(1);
            // Searches the whole subtree under the base. A null attribute list with attrsOnly
            // false asks for every attribute together with its values.
            searchResult = ld.search(base, scope, filter, null, false, constraints);

            while (searchResult.hasMoreElements())
            {
                Object ref = null;
                try
                {
        	        // A referral or per-entry error is logged and skipped, so the remaining
        	        // entries are still tried.
        	        ref = searchResult.next();
        	    }
                catch (LDAPReferralException e)
                {
        	        logger.error("LDAP search user Error:" + e.getMessage());
        	        continue;
        	    }
                catch (LDAPException e)
                {
        	        logger.error("LDAP search user Error:" + e.getMessage());
        	        continue;
        	    }

                ldapEntry = (LDAPEntry) ref;
                attributes = (ldapEntry.getAttributeSet()).getAttributes();

                while (attributes.hasMoreElements())
                {
                    ldapAttribute = (LDAPAttribute) attributes.nextElement();
                    // The attribute name is compared case-insensitively, and every value of
                    // userPassword is tried in turn.
                    if (ldapAttribute.getName().equalsIgnoreCase("userPassword") == true)
                    {
                        values = ldapAttribute.getStringValues();
                        if (values != null)
                        {
                            while (values.hasMoreElements())
                            {
                                // The first stored value that verifies returns true right away,
                                // and the remaining entries are not examined.
                                if (verifyPassword(password, (String) values.nextElement()) == true)
                                {
                                    logger.info("authenticateLDAPUser: authentication sucessful, '" + username + "'");
                                    return (true);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (LDAPException e)
        {
            // Search and verification failures are wrapped in ServletException, which passes
            // through authenticate to the request handler.
            throw new ServletException(e);
        }
        catch (IOException e)
        {
            throw new ServletException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new ServletException(e);
        }
        catch (Base64InstantiationException e)
        {
            throw new ServletException(e);
        }
        catch (Base64DecodingException e)
        {
            throw new ServletException(e);
        }

        logger.info("authenticateLDAPUser: authentication unsucessful, '" + username + "'");

        // Reached when no entry matched or no password value verified; authenticate then reports
        // the login as failed.
        return (false);
    }

    /**
     * Compares a plain password with one stored userPassword value. The value's scheme prefix
     * chooses between Unix crypt and salted or unsalted SHA-1.
     */
    private boolean verifyPassword(String strPass, String userPass)
        throws IOException, NoSuchAlgorithmException, Base64InstantiationException, Base64DecodingException
    {
        boolean result = false;
        byte[][] hashSalt = null;
        byte[] hash = null;
        byte[] salt = null;
        String encoding = null;
        MessageDigest sha = null;
        String goodPasswd = null;

        // Only all-lower or all-upper prefixes set the encoding; only the crypt result is used
        // below.
        if (((userPass != null) && userPass.startsWith("{crypt}")) || userPass.startsWith("{CRYPT}"))
        {
            encoding = "crypt";
        }
        else if (((userPass != null) && userPass.startsWith("{sha}")) || userPass.startsWith("{SHA}"))
        {
            encoding = "sha";
        }
        else if (((userPass != null) && userPass.startsWith("{ssha}")) || userPass.startsWith("{SSHA}"))
        {
            encoding = "ssha";
        }

        // The crypt path applies only to a {crypt} or {CRYPT} prefix; every other value goes to
        // the SHA-1 branch.
        if (encoding != null && encoding.equalsIgnoreCase("crypt"))
        {
            // Strips the seven-character {crypt} prefix and passes the rest to UnixCrypt as the
            // stored form.
            String unencoded = userPass.substring(7); // Remove key string
            boolean authenticated = UnixCrypt.matches(unencoded, strPass);
            if (authenticated)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        else
        {
            // Initialize the digest
            sha = MessageDigest.getInstance("SHA-1");

            // A value with no recognized prefix is still handled here as base64 SHA-1 data.
            goodPasswd = userPass;

            // Remove the key string if it exists
            if (goodPasswd.regionMatches(true, 0, "{SHA}", 0, 5))
            {
                // Five is the length of {SHA}; regionMatches with ignoreCase true also accepts
                // mixed case such as {Sha}.
                goodPasswd = goodPasswd.substring(5);// Remove it
            }
            else if (goodPasswd.regionMatches(true, 0, "{SSHA}", 0, 6))
            {
                // Six is the length of {SSHA}; this branch is reached only when the value does not
                // start with {SHA}.
                goodPasswd = goodPasswd.substring(6);// Remove it
            }

            // the first 20 bytes are the SHA-1 hash, the rest is the salt
            hashSalt = split(Base64.base64Decode(goodPasswd), 20);
            // Example: a {SHA} value decodes to 20 bytes, so the salt is empty and the digest
            // covers the password alone. An {SSHA} value with a 4-byte salt decodes to 24 bytes,
            // split into 20 bytes of hash and 4 bytes of salt.
            hash = hashSalt[0];
            salt = hashSalt[1];

            sha.reset();
            // The password is hashed with the platform default charset and then the salt, which
            // matches hash-then-salt storage of SHA-1(password + salt).
            sha.update(strPass.getBytes());
            sha.update(salt);

            // MessageDigest.isEqual compares both length and content, so a stored hash shorter
            // than 20 bytes never matches.
            if (MessageDigest.isEqual(hash, sha.digest()) == false)
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        return (result);
    }

    /**
     * Splits an array at pos into a head and a tail. For example, 24 bytes with pos 20 gives 20
     * and 4 bytes, while 15 bytes gives the same 15-byte array and an empty tail.
     */
    private static byte[][] split(byte b[], int pos)
    {
        byte b1[];
        byte b2[];
        if (b.length <= pos)
        {
            // When the array is no longer than pos, the input array itself is returned as the
            // head, not a copy.
            b1 = b;
            b2 = new byte[0];
        }
        else
        {
            b1 = new byte[pos];
            b2 = new byte[b.length - pos];
            System.arraycopy(b, 0, b1, 0, b1.length);
            System.arraycopy(b, b1.length, b2, 0, b2.length);
        }
        return (new byte[][] { b1, b2 });
    }


    /**
     * Disconnects only an open connection, so a failed init or a repeated call does nothing here.
     */
    private void closeLDAPConnection() throws ServletException
    {
        if ((ld != null) && (ld.isConnected() == true))
        {
            try
            {
                ld.disconnect();
            }
            catch (LDAPException e)
            {
                throw new ServletException(e);
            }
        }
    }

    /**
     * If disconnect throws, the exception is discarded and LogManager.shutdown is not reached,
     * because both calls share the same try block.
     */
    public void destroy()
    {
        try
        {
            closeLDAPConnection();
            LogManager.shutdown();
        }
        catch (ServletException e)
        {
        }
    }
}
