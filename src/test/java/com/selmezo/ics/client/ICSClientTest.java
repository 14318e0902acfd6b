package com.selmezo.ics.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmezo.ics.base.message.ICSReply;
import com.selmezo.ics.client.message.CertKeyException;
import com.selmezo.ics.client.message.ReplyReadException;
import com.selmezo.security.identity.TestIdentities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ICSClientTest {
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

    @Test
    public void commandLineSendsTheRequestFileSignedAndEnvelopedAndPrintsTheReply() throws Exception {
        File requestFile = File.createTempFile("request", ".txt");
        // A request for two applications with one offer, written as name=value lines.
        Files.write(requestFile.toPath(), "ics_applications=ics_auth,ics_bill\nmerchant_ref_number=ref-7\noffer0=amount:10.00^quantity:1\n".getBytes());
        File propsFile = File.createTempFile("ICSClient", ".props");
        try (OutputStream out = new FileOutputStream(propsFile)) {
            // The command line takes its properties from a file, so the test writes them out
            // first.
            gateway.clientProperties("m1", keys).store(out, null);
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // main prints to System.out, which is captured here and restored in finally even if main
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ICSClient.main(new String[] { requestFile.getPath(), propsFile.getPath() });
        } finally {
            System.setOut(stdout);
        }

        // The printout has the request before the marker and the reply after it.
        String[] parts = printed.toString().split("-- response --");
        assertTrue(parts[0], parts[0].contains("merchant_ref_number=ref-7") && parts[0].contains("offer0=amount:10.00^quantity:1"));
        assertTrue(parts[1], parts[1].contains("ics_rcode=1") && parts[1].contains("ics_bill_rcode=1") && parts[1].contains("merchant_ref_number=ref-7"));
        // The reply holds a request_id made only of digits.
        assertTrue(parts[1], parts[1].matches("(?s).*request_id=\\d+.*"));
    }

    @Test
    public void cleartextRequestGetsACleartextReply() throws Exception {
        Properties props = gateway.clientProperties("m1", keys);
        props.setProperty("security.context.type", "Null");
        ICSClient client = new ICSClient(props);
        ICSReply reply = client.send(TestGateway.request(client));
        // A cleartext request is still answered per application, here with ics_auth's own result
        // code.
        assertEquals("1", reply.getField("ics_auth_rcode"));
    }

    @Test
    public void nativeContextRequestGetsTheServersReply() throws Exception {
        Properties props = gateway.clientProperties("m1", keys);
        props.setProperty("security.context.type", "Native");
        ICSClient client = new ICSClient(props);
        ICSReply reply = client.send(TestGateway.request(client));
        assertEquals("1", reply.getField("ics_rcode"));
        assertEquals("ref-7", reply.getField("merchant_ref_number"));
    }

    @Test
    public void missingMerchantGivesADMissingFieldReply() throws Exception {
        Properties props = gateway.clientProperties("m1", keys);
        // Without merchantID the client still gets a reply, result code 0 with DMISSINGFIELD, and
        // no exception.
        props.remove("merchantID");
        ICSClient client = new ICSClient(props);
        ICSReply reply = client.send(TestGateway.request(client));
        assertEquals("0", reply.getField("ics_rcode"));
        assertEquals("DMISSINGFIELD", reply.getField("ics_rflag"));
    }

    @Test
    public void missingCertificateFileIsReportedAsNotFound() throws Exception {
        // An empty keys directory holds no m1 certificate, so send throws CertKeyException naming
        // the missing merchant certificate.
        File emptyKeys = Files.createTempDirectory("client").toFile();
        ICSClient client = new ICSClient(gateway.clientProperties("m1", emptyKeys));
        try {
            client.send(TestGateway.request(client));
            fail("sent without the merchant certificate");
        } catch (CertKeyException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("File for merchant certificate not found."));
        }
    }

    @Test
    public void merchantFromAnotherAuthorityIsRefused() throws Exception {
        File otherKeys = gateway.clientKeys("m2", TestIdentities.makeCA("CyberSourceCertAuth"));
        ICSClient client = new ICSClient(gateway.clientProperties("m2", otherKeys));
        try {
            client.send(TestGateway.request(client));
            fail("the stand-in accepted a merchant from another authority");
        } catch (ReplyReadException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("400"));
        }
    }
}
