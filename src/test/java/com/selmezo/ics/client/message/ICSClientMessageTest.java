/*
 * Tests the client message types: a request's comma-separated application list, the client library
 * version string, reading the payment transaction id from a parsed reply, and printing a parsed
 * HTTP header. Each test builds its own objects, so no state passes between them.
 */
package com.selmezo.ics.client.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmezo.ics.client.http.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ICSClientMessageTest {
    @Test
    public void applicationsAreAddedAndRemovedAsWholeEntries() throws Exception {
        ICSClientRequest request = new ICSClientRequest();
        // "ics_auth" is a prefix of "ics_auth_reversal", and adding it the first time still
        // appends it, so entries are matched as whole names; the second add of "ics_auth" is
        // dropped as a duplicate.
        request.addApplication("ics_auth_reversal");
        request.addApplication("ics_auth");
        request.addApplication("ics_auth");
        assertEquals("ics_auth_reversal,ics_auth", request.getApplicationList());

        // Removing "ics_auth" must leave "ics_auth_reversal" intact even though that entry starts
        // with the same text.
        assertTrue(request.removeApplication("ics_auth"));
        assertEquals("ics_auth_reversal", request.getApplicationList());
    }

    @Test
    public void versionAndTransactionIdReadBackWhatWasSet() throws Exception {
        ICSClientRequest request = new ICSClientRequest();
        request.setClientLibraryVersion("MyClient/1.0.5");
        // The getter returns the value that was set, then a slash, then the library's own
        // clientVersion constant.
        assertEquals("MyClient/1.0.5/" + ICSClientRequest.clientVersion, request.getClientLibraryVersion());

        // The reply body is newline-separated key=value lines, read in UTF-8.
        ICSClientReply reply = ICSClientReply.parseICSClientReply("ics_rcode=1\nbill_payment_trans_id=T-9\n".getBytes(), "UTF-8");
        assertEquals("T-9", reply.getPaymentTransID());
    }

    @Test
    public void parsedStatusLinePrintsWithoutAKey() throws Exception {
        MessageHeader header = new MessageHeader();
        // The status line has no "key: value" form, yet print must write it back unchanged, with
        // no key prefix; the blank line that ends the header is not printed.
        header.parseHeader(new ByteArrayInputStream("HTTP/1.0 200 OK\r\nContent-type: text/plain\r\n\r\n".getBytes()));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        header.print(new PrintStream(printed, true));
        assertEquals("HTTP/1.0 200 OK\r\nContent-type: text/plain\r\n", printed.toString());
    }
}
