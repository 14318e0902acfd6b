/*
 * Runs the certificate servlet from src/main/webapp in Jetty on a free port and drives it over
 * HTTP. A gateway key directory and an in-memory LDAP directory are set up once for the class and
 * shared by every test. A POST carrying a Base64 PKCS#10 request issues a merchant certificate,
 * and GET with action=list or action=delete manages certificates. Refusals show up as HTTP 500.
 * Logins come either from logins.properties or from the directory's users.
 */
package com.selmezo.security.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.gateway.GatewayServer;

/** The servlet in Jetty from src/main/webapp, with the EJB stand-in and an in-memory directory. */
public class CertGenServletTest {
    /**
     * Started before Jetty so that its actual port can be written into the override descriptor.
     */
    private static InMemoryDirectoryServer directory;
    private static Server jetty;
    private static File keys;

    @BeforeClass
    public static void start() throws Exception {
        // Holds the gateway's key files and logins.properties; the servlet reaches it through
        // merchantConfigURL.
        keys = Files.createTempDirectory("gateway").toFile();
        // Built over keys so its key files exist there before the servlet starts; the server
        // certificate checked later comes from here.
        new GatewayServer(keys);
        // The only file login: merchant m1 with password secret.
        Files.write(new File(keys, "logins.properties").toPath(), "m1=secret\n".getBytes());

        // Port 0 lets the listener pick a free port; the extra bind credentials let the servlet
        // bind as Directory Manager.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=cybersource.com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "password");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directory = new InMemoryDirectoryServer(config);
        // true clears the directory before the reseller entries in stubs/directory.ldif are
        // loaded.
        directory.importFromLDIF(true, "stubs/directory.ldif");
        directory.startListening();

        // The descriptor is laid over the webapp's own settings, replacing merchantConfigURL with
        // the key directory and ldapPort with the directory's real port.
        File override = File.createTempFile("override", ".xml");
        Files.write(override.toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
                + "<context-param><param-name>merchantConfigURL</param-name><param-value>file:" + keys.getPath() + "</param-value></context-param>"
                + "<context-param><param-name>ldapPort</param-name><param-value>" + directory.getListenPort() + "</param-value></context-param>"
                + "</web-app>").getBytes());
        // Port 0 picks a free port; call reads the actual one back from the first connector.
        jetty = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setOverrideDescriptor(override.getPath());
        // The webapp loads classes from the test class path first, so the servlet and the test use
        // the same classes.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        directory.shutDown(true);
    }

    /**
     * Opens a connection to /certgen plus the query. With a form, it writes the form as the body,
     * which makes the request a POST. The response is fetched only when a code or stream is read.
     */
    private static HttpURLConnection call(String query, String form) throws Exception {
        int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/certgen" + query).openConnection();
        if (form != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        return conn;
    }

    private static String text(HttpURLConnection conn) throws Exception {
        // getInputStream throws for an error status, so text is used only where success is
        // expected, and refusals are checked through getResponseCode.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    @Test
    public void postIssuesThenListAndDeleteManageTheCertificate() throws Exception {
        String request = Base64.getEncoder().encodeToString(
                CertificateRequest.generateCertificateRequest("m1", 2048).getCertificateRequest());
        String answer = text(call("", "login=m1&password=secret&request=" + URLEncoder.encode(request, "UTF-8")));
        String[] lines = answer.split("\n");
        // The reply has three lines, merchantcert=, servercert= and cacert=, each holding a Base64
        // DER certificate.
        assertEquals(3, lines.length);
        X509Certificate merchant = certificate(lines[0].substring("merchantcert=".length()));
        X509Certificate ca = certificate(lines[2].substring("cacert=".length()));
        // verify throws unless the issued certificate was signed by the returned CA's key.
        merchant.verify(ca.getPublicKey());
        assertEquals(GatewayServer.SERVER_SERIAL, new Identity("s", Base64.getDecoder().decode(lines[1].substring("servercert=".length()))).getSerialNumber());

        // The serial is formatted through Identity so it matches the text the servlet lists.
        String serial = new Identity("m1", merchant.getEncoded()).getSerialNumber();
        String list = text(call("?action=list&login=m1&password=secret", null));
        assertTrue(list, list.contains("serial number='" + serial + "'"));
        assertTrue(list, list.contains("end date='" + new Identity("m1", merchant.getEncoded()).getExpirationDate() + "'"));

        // After the delete, the next list must no longer mention the serial.
        text(call("?action=delete&login=m1&password=secret&serial=" + serial, null));
        assertFalse(text(call("?action=list&login=m1&password=secret", null)).contains(serial));
    }

    @Test
    public void merchantLoginActsForItselfAlone() throws Exception {
        // m1 naming another merchant in delete or list is refused with 500.
        String other = "&merchant=CyberSource_SJC_US&serial=" + GatewayServer.SERVER_SERIAL;
        assertEquals(500, call("?action=delete&login=m1&password=secret" + other, null).getResponseCode());
        assertEquals(500, call("?action=list&login=m1&password=secret" + other, null).getResponseCode());
        // A directory reseller login may list that other merchant's certificates.
        assertTrue(text(call("?action=list&login=reseller1&password=resellerpass" + other, null)).contains(GatewayServer.SERVER_SERIAL));

        String request = Base64.getEncoder().encodeToString(
                CertificateRequest.generateCertificateRequest("shop9", 2048).getCertificateRequest());
        // A request whose subject is shop9, posted while logged in as m1, is refused.
        assertEquals(500, call("", "login=m1&password=secret&request=" + URLEncoder.encode(request, "UTF-8")).getResponseCode());
    }

    @Test
    public void getWithoutActionPrintsUsage() throws Exception {
        // Without an action, the reply is usage text that begins with the login error line.
        assertTrue(text(call("?login=m1&password=secret", null)).startsWith("ERROR: URL must contain 'login' parameter"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertEquals(500, call("?action=list&login=m1&password=wrong", null).getResponseCode());
    }

    @Test
    public void directoryUsersAreAcceptedWhenAuthenticateSaysNo() throws Exception {
        // Three directory users that are not in logins.properties each list the server merchant's
        // certificate.
        for (String login : new String[] { "reseller1&password=resellerpass", "reseller2&password=cryptpass", "reseller3&password=shapass" }) {
            String list = text(call("?action=list&merchant=CyberSource_SJC_US&login=" + login, null));
            assertTrue(list, list.contains("serial number='" + GatewayServer.SERVER_SERIAL + "'"));
        }
        // A wrong password for a directory user is still refused.
        assertEquals(500, call("?action=list&login=reseller1&password=nope", null).getResponseCode());
        assertEquals(500, call("?action=list&login=reseller2&password=nope", null).getResponseCode());
    }
}
