package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.SCMPCybsIdExpiredException;
import com.selmezo.security.exception.SCMPCybsIdNotFoundException;
import com.selmezo.security.exception.SCMPEnvelopeNotValidException;
import com.selmezo.security.exception.SCMPMerchantIdExpiredException;
import com.selmezo.security.exception.SCMPMerchantIdNotFoundException;
import com.selmezo.security.exception.SCMPSignatureNotValidException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

class SCMPNullProvider implements SCMPProvider {

    byte[] clearInput = null;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public byte[] composePKCS7Envelope
    (SCMPContext cctx, byte[] input, Identity id)
    throws
    SecuritySystemException,
    SCMPMerchantIdNotFoundException
    {
        // return the raw invoice as a 'legal' SCMP message
        return input;

    }

    // No real signature is made: the input is kept in clearInput
    // and returned unchanged.
    public byte[] composePKCS7Signature
    (SCMPContext cctx, byte[] input, Identity id, String digestAlgorithm)
    throws
    SecuritySystemException,
    SCMPCybsIdNotFoundException
    {

        // return the raw invoice as a 'legal' SCMP message
        clearInput = input;
        return clearInput;
    }

    // Returns the input unchanged together with an empty identity.
    public SCMPDecomposedEnvelope decomposePKCS7Envelope
    (SCMPContext cctx, byte[] input)
    throws
    SecuritySystemException,
    SCMPEnvelopeNotValidException,
    SCMPCybsIdNotFoundException,
    SCMPCybsIdExpiredException
    {
        return new SCMPDecomposedEnvelope(input, new Identity());
    }

    // Returns the input unchanged together with an identity built
    // from the name/value fields found in the message.
    public SCMPDecomposedSignature decomposePKCS7Signature
    (SCMPContext cctx, byte[] input)
    throws
    SecuritySystemException,
    SCMPSignatureNotValidException,
    SCMPMerchantIdNotFoundException,
    SCMPMerchantIdExpiredException
    {
        // read the name/value fields out of the text message
        Map<String, String> msg = parseMessage(input);

        // put together an empty identity
        Identity id = new Identity();

        // populate the id from the parsed fields
        String idname = msg.get("sender_id");
        if (idname == null) {
            idname = "id_not_found_in_msg";
        }
        id.setName(idname);

        String serial = msg.get("merchant_serial_number");
        if (serial == null) {
            serial = "XXXXXXXXXXXXXXXXXXXXXXXXX";
        }
        id.setSerialNumber(serial);

        String dateStr = msg.get("merchant_expiration_date");
        if (dateStr != null) {
            try { // an unparsable date leaves the expiration date unset
                Date date = new SimpleDateFormat(DATE_FORMAT).parse(dateStr);
                id.setExpirationDate(date);
            } catch (ParseException e) {
            }
        }

        return new SCMPDecomposedSignature(input, id);

    }

    // Parses newline-delimited name=value pairs into a map.
    protected Map<String, String> parseMessage(byte[] input) {
        Map<String, String> map = new HashMap<String, String>();
        String msg = new String(input);
        // Break the retrieved string into a series of
        // newline-delimited keyword/value pairs:
        StringTokenizer stringTokenizer = new StringTokenizer(msg, "\n");
        while (stringTokenizer.hasMoreTokens()) {
            String line = stringTokenizer.nextToken();
            String name = line;
            String value = "";
            // check for an optional equals sign
            int i = line.indexOf("=");
            if (i != -1) {
                name = line.substring(0, i);
                value = line.substring(i + 1);
            }
            name = name.trim();
            value = value.trim();
            map.put(name, value);

        }
        return map;

    }

    public void setDebug(boolean isOn) {

    }

}
