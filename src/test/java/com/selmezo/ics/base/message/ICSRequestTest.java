/*
 * Checks that parsing request text yields its fields and offers, and that the text from toString
 * parses back to the same values.
 */
package com.selmezo.ics.base.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ICSRequestTest {
    @Test
    public void parsesFieldsAndOffersAndWritesThemBack() throws Exception {
        ICSRequest request = ICSRequest.parseICSRequest(
                "# a comment\nics_applications=ics_auth\nMerchant_Ref_Number = ref=1\n"
                + "offer0=amount:1.00^quantity:2\noffer1=amount:5.00\noffer3=skipped\n");

        assertEquals("ics_auth", request.getField("ics_applications"));
        // The key is found in lower case, and the value keeps its second equals sign and loses the
        // spaces around the first.
        assertEquals("ref=1", request.getField("merchant_ref_number"));
        // Offer fields split at ^ and name from value at the colon; offer0 and offer1 become
        // offers and leave the plain fields, while offer3, with no offer2 before it, stays a plain
        // field.
        assertEquals(2, request.getNumOffers());
        assertEquals("2", request.getOffer(0).getField("quantity"));
        assertEquals("skipped", request.getField("offer3"));
        assertFalse(request.containsField("offer0"));

        ICSRequest again = ICSRequest.parseICSRequest(request.toString());
        assertEquals(2, again.getNumOffers());
        assertEquals("5.00", again.getOffer(1).getField("amount"));
        assertEquals("ref=1", again.getField("merchant_ref_number"));
    }
}
