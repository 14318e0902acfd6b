package com.selmezo.ics.client;

import com.selmezo.ics.client.message.ICSClientOffer;
import com.selmezo.ics.client.message.ICSClientRequest;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.TestIdentities;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import stubs.gateway.GatewayServer;

/**
 * Test helper: the gateway stand-in on a free local port with its keys in a new directory, and
 * client key directories holding a merchant's certificate and key and the server certificate.
 */
public class TestGateway {
    public final File serverKeys;
    public final GatewayServer server;

    public TestGateway() throws Exception {
        serverKeys = Files.createTempDirectory("gateway").toFile();
        server = new GatewayServer(serverKeys);
        server.start(0, null, null);
    }

    public Identity authority() throws Exception {
        return new Identity(GatewayServer.CA_NAME, file(serverKeys, "CyberSourceCertAuth.crt"), file(serverKeys, "CyberSourceCertAuth.pvt"), null);
    }

    private static byte[] file(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    /** A client keys directory for the merchant, its certificate issued by the given authority. */
    public File clientKeys(String merchant, Identity authority) throws Exception {
        File keys = Files.createTempDirectory("client").toFile();
        Identity id = TestIdentities.issue(merchant, authority);
        Files.write(new File(keys, merchant + ".crt").toPath(), id.getCertificate());
        Files.write(new File(keys, merchant + ".pvt").toPath(), id.getPrivateKey());
        Files.write(new File(serverKeys, "issued/" + id.getSerialNumber() + ".crt").toPath(), id.getCertificate());
        Files.copy(new File(serverKeys, "CyberSource_SJC_US.crt").toPath(), new File(keys, "CyberSource_SJC_US.crt").toPath());
        return keys;
    }

    /** Client properties for the merchant and keys directory, pointed at the stand-in. */
    public Properties clientProperties(String merchant, File keys) {
        Properties props = new Properties();
        props.setProperty("merchantID", merchant);
        props.setProperty("ics.keysPath", keys.getPath());
        props.setProperty("serverURL", "http://localhost:" + server.getPort() + "/");
        return props;
    }

    /** A request for two applications with one offer. */
    public static ICSClientRequest request(ICSClient client) throws Exception {
        ICSClientRequest request = new ICSClientRequest(client);
        request.setField("ics_applications", "ics_auth,ics_bill");
        request.setField("merchant_ref_number", "ref-7");
        request.setField("currency", "USD");
        ICSClientOffer offer = new ICSClientOffer();
        offer.setField("amount", "10.00");
        request.addOffer(offer);
        return request;
    }
}
