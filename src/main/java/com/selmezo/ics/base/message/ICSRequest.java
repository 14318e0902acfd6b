package com.selmezo.ics.base.message;

import com.selmezo.ics.base.exception.ICSI18NException;
import com.selmezo.ics.base.exception.ICSI18NMessages;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  A HashTable based Ics request message.  This is implemented as a
 *  collection of Name/Value pairs representing an Request Message to be
 *  sent to the Ics gateway server.  This message is string based due to
 *  the nature of the Request Message.
 */
public class ICSRequest extends ICSMessage implements Cloneable{
    /**
     * These hide the ICSMessage constants. parseICSRequest and toString here read these, while
     * ICSMessage.toString reads its own.
     */
    public static String RECORD_SEPARATOR = "\n";
    public static String VALUE_SEPARATOR  = "=";
    /**
     *  A Vector containing ICSOffers.
     */
    protected Vector offers = null;

    /**
     *  Creates a new empty ICS Request
     */
    public ICSRequest()
    {
        super();
        offers = new Vector();
    }

    public ICSRequest(Hashtable newRequest)
    {
        super(newRequest);
        offers = new Vector();
    }

    /**
     * Keeps the given Vector itself, so offers added later also show up in the caller's Vector.
     */
    public ICSRequest(Hashtable newRequest, Vector newOffers){
        super(newRequest);
        offers = newOffers;
    }

    public Object clone()
    {
        // The offers Vector is copied, but the ICSOffer objects in it are shared with the
        // original.
        return new ICSRequest((Hashtable) hash.clone(), (Vector) offers.clone());
    }

    public Vector getAllOffers()
    {
        return offers;
    }

    public ICSOffer getOffer(int i)
    {
        // An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
        return (ICSOffer)offers.elementAt(i);
    }

    public void setField(String name, String value)
    {
        // Interpret any offer params as offers
        try {
            // Names starting with "offer" (case-sensitive) are parsed and appended to the offer
            // list instead of being stored as fields; a null value removes the field.
            if (name.startsWith("offer") && value != null) {
                addOffer(ICSOffer.parseICSOffer(value.getBytes()));
                return;
            }
        } catch (ICSMessageParseException e) {
            super.setField(name, value);
        }
        super.setField(name, value);
    }

    public void addOffer(ICSOffer offer)
    {
        offers.addElement(offer);
    }

    /**
     * Set the offer at the given index (0-based).  The offer will be ignored if 
     * there is not an offer object at the given index.  
     * @param offer   The offer to set.
     * @param i   The index (0-based) of the offer.
     */
    public void setOffer(ICSOffer offer, int i)
    {
        if (i >= 0 && i < offers.size()) {
            offers.setElementAt(offer, i);
        }
    }
    
    public void setAllOffers(Vector newOffers)
    {
        offers = newOffers;
    }

    public void removeOffer(int i){
        if(i >= 0 && i < offers.size())
            offers.removeElementAt(i);
    }

    public int getNumOffers(){
        return offers.size();
    }
    
    // for internationalization debugging.
    private static boolean i18nDebug = false;
    
    /**
     * Creates an ICSRequest instance given a set of byte[].
     */
    public static ICSRequest parseICSRequest(byte[] requestBytes)
        throws ICSMessageParseException
    {
        // Bytes are decoded with the platform default charset; the overload below takes a charset
        // name.
        return parseICSRequest(new String(requestBytes));
    }

    /**
     * parseICSRequest through specified character encoding
     * @param b - byte array.
     * @param enc - name of character encoding.
     * @exception ICSI18NException - if the specified character encoding is
     *    unsupported.
     */
    public static ICSRequest parseICSRequest(byte[] b, String enc)
        throws ICSMessageParseException, ICSI18NException{

        try{
            // Stays off unless i18nDebug is changed; nothing in this class sets it.
            if(i18nDebug) {
                System.out.println("DEBUG: inside parseICSRequest");
                System.out.println("Byte array b is : "+b);
                System.out.println("Encoding is : "+enc);
            }

            return parseICSRequest(new String(b, enc));
        }
        catch (UnsupportedEncodingException uee){
            // An unknown charset name becomes the unchecked ICSI18NException carrying the UENC
            // text.
            throw new ICSI18NException(ICSI18NMessages.UENC);
        }

    }

    /**
     * Creates an ICSRequest instance given a string of delimited name/value pairs.     
     */
    public static ICSRequest parseICSRequest(String messageString)
        throws ICSMessageParseException
    {

        ICSRequest request = new ICSRequest(ICSMessage.parseICSMessage
                                            (messageString,
                                             RECORD_SEPARATOR,
                                             VALUE_SEPARATOR));

        String value;
        // Offers are read from offer0, offer1 and so on, stopping at the first missing index, so
        // offer2 without offer1 stays a plain field.
        for (int i = 0; (value = request.getField("offer" + i)) != null;i++) {
            ICSOffer offer = ICSOffer.parseICSOffer(value);
            // Removed so toString does not write the offer out a second time as a plain field.
            request.removeField("offer" + i);
            request.addOffer(offer);
        }
        return request;
    }

    public String toString(){

        StringBuffer sb = new StringBuffer(super.toString());

        for(int i = 0; i < offers.size(); i++){
            // Offers are numbered from 0 by list position, so parsing this output rebuilds the
            // same list in the same order.
            sb.append(RECORD_SEPARATOR + "offer" + i + VALUE_SEPARATOR + offers.elementAt(i));
        }
        return sb.toString();

    }

}
