/*
 * Runs the certificate tool end to end against a local test gateway that is started once for the
 * class and shared by every test. One test first creates a new certificate for a merchant and then
 * updates it. After each step it checks the written key, certificates and properties by having an
 * ICSClient get a reply code of 1 from the gateway. Other tests check the exit code when no
 * merchant id is given and the exception thrown when nothing answers on the server port.
 */
package com.selmezo.ics.client.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmezo.ics.client.ICSClient;
import com.selmezo.ics.client.TestGateway;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ECertAppTest {
    /**
     * Shared by all tests; it is created before the first test and its server is stopped after the
     * last.
     */
    private static TestGateway gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new TestGateway();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.server.stop();
    }

    /**
     * Builds the common arguments: the gateway's port and key directory, and the output and
     * properties directories, both set to out. It then appends the test's own arguments, such as
     * the merchant id, and returns runMain's exit code.
     */
    private static int ecert(File out, String... more) throws Exception {
        String[] args = { "-noprompt", "-quiet", "-serverhost", "localhost", "-serverport", String.valueOf(gateway.server.getPort()),
                "-keydir", gateway.serverKeys.getPath(), "-outputdir", out.getPath(), "-propsdir", out.getPath() };
        // copyOf pads the array with nulls, and arraycopy then overwrites that tail with the extra
        // arguments.
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return new ECertApp().runMain(all);
    }

    /**
     * Loads the properties file the tool wrote, points serverURL at the gateway's actual port,
     * sends the gateway's sample request and returns the reply's ics_rcode.
     */
    private static String sendWith(File props) throws Exception {
        Properties properties = new Properties();
        properties.load(new FileInputStream(props));
        properties.setProperty("serverURL", "http://localhost:" + gateway.server.getPort() + "/");
        ICSClient client = new ICSClient(properties);
        return client.send(TestGateway.request(client)).getField("ics_rcode");
    }

    @Test
    public void newAndUpdatedCertificatesWorkForTheClient() throws Exception {
        File out = Files.createTempDirectory("ecert").toFile();
        // The template is placed in the directory given as -propsdir, and ICSClient.props is later
        // read from that same directory.
        Files.copy(new File("properties/ICSClient.props.template").toPath(), new File(out, "ICSClient.props.template").toPath());

        // Exit code 0 for a new merchant; the merchant's certificate, its private key and the
        // server certificate file must all be in out afterwards.
        assertEquals(0, ecert(out, "m1"));
        File props = new File(out, "ICSClient.props");
        byte[] firstCert = Files.readAllBytes(new File(out, "m1.crt").toPath());
        assertTrue(new File(out, "m1.pvt").exists());
        assertTrue(new File(out, "CyberSource_SJC_US.crt").exists());
        assertEquals("1", sendWith(props));

        // the update signs with the current key found through the props file's ics.keysPath
        String[] args = { "-noprompt", "-quiet", "-update", "-serverhost", "localhost", "-serverport",
                String.valueOf(gateway.server.getPort()), "-outputdir", out.getPath(), "-propsdir", out.getPath(), "m1" };
        // After the update a numbered copy, ICSClient.props.1, exists, and m1.crt holds a
        // different certificate that must still work through the same props file.
        assertEquals(0, new ECertApp().runMain(args));
        assertTrue(new File(out, "ICSClient.props.1").exists());
        assertFalse(Arrays.equals(firstCert, Files.readAllBytes(new File(out, "m1.crt").toPath())));
        assertEquals("1", sendWith(props));
    }

    @Test
    public void missingMerchantIdExitsWithOne() throws Exception {
        // With no merchant id among the arguments, runMain returns 1 instead of throwing.
        assertEquals(1, ecert(Files.createTempDirectory("ecert").toFile()));
    }

    @Test
    public void unreachableServerEndsInECertException() throws Exception {
        // Nothing answers on port 1, so the tool must throw ECertException rather than return an
        // exit code.
        String[] args = { "-noprompt", "-quiet", "-serverhost", "localhost", "-serverport", "1", "-keydir",
                gateway.serverKeys.getPath(), "-outputdir", Files.createTempDirectory("ecert").toString(), "m3" };
        try {
            new ECertApp().runMain(args);
            fail("no exception for an unreachable server");
        } catch (ECertException expected) {
        }
    }
}
