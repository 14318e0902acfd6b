/*
 * Represents an offer as lowercase-keyed name/value fields, read from and written to a compact
 * form where "^" separates records and ":" separates a name from its value.
 */
package com.selmezo.ics.base.message;

import java.util.Enumeration;
import java.util.Hashtable;

public class ICSOffer extends ICSMessage implements Cloneable{
    public static final String OFFER_RECORD_SEPARATOR = "^";
    public static final String OFFER_VALUE_SEPARATOR  = ":";    

    public ICSOffer(){
        super();        
    }

    public ICSOffer(Hashtable newRequest){
        super(newRequest);
    }


    public Object clone(){
        // The field table is copied, so adding or removing fields on the clone leaves the original
        // unchanged.
        return new ICSOffer((Hashtable)hash.clone());
    }

    /**
     * Creates an instance given a set of byte[]. 
     */
    public static ICSOffer parseICSOffer(byte[] messageBytes)
        throws ICSMessageParseException{
        return parseICSOffer(new String(messageBytes));
    }
    
    /**
     * Creates an instance given a string of delimited name/value pairs. 
     */
    public static ICSOffer parseICSOffer(String messageString)
        throws ICSMessageParseException{
        // For example, "Amount:5^Sku:x" yields keys "amount" and "sku"; records starting with "#"
        // are skipped.
        Hashtable ht = ICSOffer.parseICSMessage(messageString,
                                                OFFER_RECORD_SEPARATOR,
                                                OFFER_VALUE_SEPARATOR);
        return new ICSOffer(ht);
    }

    public String toString(){
        String s = "";
        
        Enumeration e = hash.keys();        

        while(e.hasMoreElements()){
            String name = (String) e.nextElement();
            String value = (String)hash.get(name);
            
            // Pairs come out in the table's enumeration order, so field order is not kept between
            // parse and print.
            s += (name+OFFER_VALUE_SEPARATOR+value);
            if(e.hasMoreElements())
                s+= OFFER_RECORD_SEPARATOR;            
        }
        return s;

    }
}
