package com.selmezo.ics.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmezo.ics.base.message.ICSReply;
import com.selmezo.ics.client.message.ICSClientRequest;
import com.selmezo.security.identity.CertificateRequest;
import com.selmezo.security.identity.CertificateRequestData;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.mime.MimeParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.gateway.GatewayServer;

public class ICSClientOptionsTest {
    private static TestGateway gateway;
    private static File keys;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new TestGateway();
        keys = gateway.clientKeys("m1", gateway.authority());
    }

    @AfterClass
    public static void stopGateway() {
        gateway.server.stop();
    }

    private static Properties cleartextTo(int port) {
        Properties props = gateway.clientProperties("m1", keys);
        // With the Null security context the request goes out readable, which the cleartext helper
        // below expects.
        props.setProperty("security.context.type", "Null");
        props.setProperty("serverURL", "http://localhost:" + port + "/");
        return props;
    }

    /** The request text inside a cleartext SCMP message. */
    private static String cleartext(String body) throws Exception {
        // The recorded body was kept as ISO-8859-1, so getBytes restores its exact bytes; it is
        // MIME-decoded twice, the second decode taking the first one's output, and the result is
        // read as UTF-8.
        return new String(new MimeParser().decode(new MimeParser().decode(body.getBytes("ISO-8859-1"))), "UTF-8");
    }

    @Test
    public void timedOutRequestIsRetriedOnceThenGivesETIMEOUT() throws Exception {
        // A forward port of 0 makes the recording server keep each request and never answer.
        RecordingServer silent = new RecordingServer(0);
        ICSClient client = new ICSClient(cleartextTo(silent.getPort()));
        ICSClientRequest request = TestGateway.request(client);
        request.setRetryEnabled("yes");
        request.setRetryStart("3");
        request.setField("timeout", "6");
        // With a timeout of 6 and a retry start of 3 the client sends exactly one retry: the first
        // body carries retry_request=enabled and the retry carries retry_request=yes.
        ICSReply reply = client.send(request);

        assertEquals("-1", reply.getField("ics_rcode"));
        assertEquals("ETIMEOUT", reply.getField("ics_rflag"));
        // The server never answers, so the client builds this timeout reply, and it still carries
        // the request's own id.
        assertEquals(request.getRequestID(), reply.getField("request_id"));
        assertEquals(2, silent.bodies.size());
        assertTrue(cleartext(silent.bodies.get(0)).contains("retry_request=enabled"));
        assertTrue(cleartext(silent.bodies.get(1)).contains("retry_request=yes"));
    }

    @Test
    public void badRetrySettingsGiveESYSTEMAndSendNothing() throws Exception {
        RecordingServer silent = new RecordingServer(0);
        ICSClient client = new ICSClient(cleartextTo(silent.getPort()));
        // Each pair is a timeout and a retry start; the pairs 5 and 3, 10 and 8, and 10 and 2 are
        // all refused, while 6 and 3 in the test above is accepted.
        for (String[] settings : new String[][] { { "5", "3" }, { "10", "8" }, { "10", "2" } }) {
            ICSClientRequest request = TestGateway.request(client);
            request.setRetryEnabled("yes");
            request.setField("timeout", settings[0]);
            request.setRetryStart(settings[1]);
            ICSReply reply = client.send(request);
            assertEquals("-1", reply.getField("ics_rcode"));
            assertEquals("ESYSTEM", reply.getField("ics_rflag"));
        }
        ICSClientRequest preset = TestGateway.request(client);
        // Setting retry_request on a request by hand is refused the same way.
        preset.setRetryRequest("yes");
        assertEquals("ESYSTEM", client.send(preset).getField("ics_rflag"));
        assertEquals(0, silent.bodies.size());
    }

    @Test
    public void proxyGetsBasicAuthorizationAndHeadersOnTheRetryButTheGatewayNotTheCredentials() throws Exception {
        RecordingServer proxy = new RecordingServer(gateway.server.getPort());
        proxy.unanswered = 1;
        Properties props = cleartextTo(gateway.server.getPort());
        props.setProperty("http.header.0", "X-Test-Header: yes");
        ICSClient client = new ICSClient(props);
        ICSClientRequest request = TestGateway.request(client);
        request.setField("http_proxy_host", "localhost");
        request.setField("http_proxy_port", String.valueOf(proxy.getPort()));
        request.setField("http_proxy_username", "user");
        request.setField("http_proxy_password", "pass");
        request.setRetryEnabled("yes");
        request.setRetryStart("3");
        request.setField("timeout", "6");
        ICSReply reply = client.send(request);

        assertEquals("1", reply.getField("ics_rcode"));
        assertEquals(2, proxy.headers.size());
        for (int i = 0; i < 2; i++) {
            String header = proxy.headers.get(i);
            assertTrue(header, header.startsWith("POST http://localhost:" + gateway.server.getPort() + "/ HTTP/1.0"));
            // Basic credentials are the Base64 of user:pass, and both attempts carry them.
            assertTrue(header, header.contains("Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes())));
            assertTrue(header, header.contains("X-Test-Header: yes"));
            String message = cleartext(proxy.bodies.get(i));
            // The proxy fields set on the request are kept out of the message body.
            assertFalse(message, message.contains("http_proxy_username") || message.contains("http_proxy_password"));
        }
    }

    @Test
    public void jdkConnectionWithCachedContextSendsTwice() throws Exception {
        Properties props = gateway.clientProperties("m1", keys);
        props.setProperty("useJdkUrlConnection", "true");
        // Two sends on one client check that a cached security context still serves the second
        // request.
        props.setProperty("ics.cacheContext", "true");
        ICSClient client = new ICSClient(props);
        assertEquals("1", client.send(TestGateway.request(client)).getField("ics_rcode"));
        assertEquals("1", client.send(TestGateway.request(client)).getField("ics_rcode"));
    }

    @Test
    public void httpsWithATrustStore() throws Exception {
        // a TLS identity for localhost, in a JKS key store for the stand-in and a trust store for the client
        CertificateRequestData tlsRequest = CertificateRequest.generateCertificateRequest("localhost", 2048);
        // The same generated private key signs the self-signed certificate and goes into the key
        // store, so the two match.
        byte[] tlsKey = tlsRequest.getIdentity().getPrivateKey();
        Identity tls = CertificateRequest.fulfillSelfSignedCertificateRequest(tlsRequest.getCertificateRequest(), tlsKey);
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(tls.getCertificate()));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(tlsKey)),
                "changeit".toCharArray(), new Certificate[] { cert });
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("tls", cert);
        File keyStoreFile = File.createTempFile("tls", ".jks");
        File trustStoreFile = File.createTempFile("trust", ".jks");
        keyStore.store(new FileOutputStream(keyStoreFile), "changeit".toCharArray());
        trustStore.store(new FileOutputStream(trustStoreFile), "changeit".toCharArray());

        GatewayServer https = new GatewayServer(gateway.serverKeys);
        https.start(0, keyStoreFile.getPath(), "changeit");
        try {
            Properties props = gateway.clientProperties("m1", keys);
            props.setProperty("serverURL", "https://localhost:" + https.getPort() + "/");
            props.setProperty("useJdkUrlConnection", "true");
            // The trust store holds only the self-signed certificate, so the client accepts this
            // server without any other authority.
            props.setProperty("ssl.trustStore", trustStoreFile.getPath());
            props.setProperty("ssl.trustStorePassword", "changeit");
            ICSClient client = new ICSClient(props);
            assertEquals("1", client.send(TestGateway.request(client)).getField("ics_rcode"));
        } finally {
            https.stop();
        }
    }
}
