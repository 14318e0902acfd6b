package com.selmezo.ics.base.message;

import com.selmezo.ics.base.exception.ICSException;

import java.util.Hashtable;

/**
 *  A HashTable based Ics reply message.  This is implemented as a
 *  collection of Name/Value pairs representing an Reply Message received
 *  from the Ics gateway server.  This message is string based due to
 *  the nature of the Reply Message.
 */
public class ICSReply extends ICSMessage implements Cloneable{

    /**
     * The record separator for the ICSReply.
     */    
    public static String RECORD_SEPARATOR = "\n";

    /**
     * The value separator for the ICSReply.
     */        
    public static String VALUE_SEPARATOR = "=";    

    /**
     *  Creates a new empty ICS Reply
     */
    public ICSReply(){
        super();
    }

    /**
     *  Creates an ICS Reply Object with the Hashtable passed in. 
     */    
    public ICSReply(Hashtable newReply){
        super(newReply);
    }

    /**
     * Copies the table, so changes to the clone do not reach the original reply.
     */
    public Object clone(){
        return new ICSReply((Hashtable)hash.clone());
    }

    /***
     * Get the reply code from the ics_rcode reply field.
     * This call may throw a ICSException. 
     */
    public int getReplyCode() throws ICSException{
        try{
            // A missing ics_rcode gives parseInt null, which also throws NumberFormatException, so
            // a missing code and a non-numeric one both become ICSException.
            return Integer.parseInt((String)hash.get("ics_rcode"));
        }catch(NumberFormatException e){
            throw new ICSException("No return code");
        }
    }
    
    /***
     * Get the error message from the ics_rmsg reply field.
     */    
    public String getErrorMessage(){
        // Returns null when the reply has no ics_rmsg field.
        return (String)hash.get("ics_rmsg");
    }

    // Static methods

    /**
     * Creates an ICSReply instance given a set of byte[].
     */
    public static ICSReply parseICSReply(byte[] messageBytes)
        throws ICSMessageParseException{
        // Bytes are decoded with the platform default charset.
        return parseICSReply(new String(messageBytes));
    }    
    
    /**
     * Creates an ICSReply instance given a string.
     */
    public static ICSReply parseICSReply(String messageString)
        throws ICSMessageParseException{

        // Uses ICSReply's separators; they are public and not final, so changing them affects
        // every later parse.
        return new ICSReply(parseICSMessage(messageString,
                             RECORD_SEPARATOR,
                             VALUE_SEPARATOR));
    }
}
