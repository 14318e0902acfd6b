package com.selmezo.ics.base.message;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *  A HashTable based Ics message.  This is implemented as a
 *  collection of Name/Value pairs representing a message exchanged
 *  with the Ics gateway server.  This message is string based due to
 *  the nature of the messages.
 */
public abstract class ICSMessage implements Serializable{
    /**
     *  The Hashtable used to store the name/value pairs.
     */
    protected Hashtable hash = null;    

    /**
     * ICSMessage.toString joins fields with these; subclasses declare their own separators with
     * the same text.
     */
    static public final String RECORD_SEPARATOR = "\n";
    static public final String VALUE_SEPARATOR  = "=";
    /**
     *  Creates a new empty ICS Message
     */
    public ICSMessage(){
        hash = new Hashtable();
    }

    public ICSMessage(Hashtable newHashtable){
        // Adopts the table without copying it. Keys must already be lower-case for getField and
        // containsField to find them.
        hash = newHashtable;
    }

    /**
     *  Returns the value corresponding to the name passed in.
     */
    public String getField(String name){
        // Names are stored lower-cased, so lookup ignores case; a null name throws
        // NullPointerException.
        return (String)hash.get(name.toLowerCase());
    }

    public boolean containsField(String name){
        return hash.containsKey(name.toLowerCase());
    }
    
    public boolean isFieldEmpty(String name){
        name = name.toLowerCase();
        String value = (String) hash.get(name);

        // A value of only whitespace counts as empty, the same as a missing field.
        if (value == null || value.trim().length() == 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     *  Sets the name/value pair in the message.
     */
    public void setField(String name, String value){
        if (name == null)
            return;
        // A null value removes the field instead, since Hashtable does not accept null values.
        if (value == null){
            removeField(name);
        }
        else{
            // Interned lower-case keys match both string constants and parsed keys.
            hash.put(name.toLowerCase().intern(), value);        
        }
    }

    public void removeField(String name){
        hash.remove(name.toLowerCase());
    }

    public Hashtable getHashtable(){
        return hash;
    }

    public void setHashtable(Hashtable newHash){
        hash = newHash;
    }

    /**
     *  Parses the messageString into a new Hashtable.
     *  It extracts the name/value pairs and stores them in the returned Hashtable.
     *
     *  @param messageString - string containing the message.
     *  @param recordDelimiter - delimiter separating each name/value pair.
     *  @param fieldDelimiter - delimiter separating name and value.
     */
    static public Hashtable parseICSMessage(String messageString, String recordDelimiter, String fieldDelimiter)
        throws ICSMessageParseException{
        Hashtable ht = new Hashtable();
        // Each character of recordDelimiter is a separator, and empty records are skipped, so
        // blank lines produce no fields.
        StringTokenizer st = new StringTokenizer(messageString,recordDelimiter);
                
        while (st.hasMoreTokens()){
            String record = st.nextToken();
            // strip, unlike trim, keeps NUL characters, so NUL records are still skipped below
            record = record.strip();
            //Ignore Comment line
            if(record.startsWith("#")){
                continue;
            }
            
            // Only the first delimiter splits, so "a=b=c" gives name "a" and value "b=c".
            int i = record.indexOf(fieldDelimiter);
            if(i == -1){
            	// Records without a delimiter are stored with an empty value;
            	// records starting with a NUL character are skipped.
            	if (!record.startsWith("\0")) {
                  ht.put(record.toLowerCase().intern(),"");             		
            	}
            }
            else{
                String name = (record.substring(0,i)).trim();
                String value = (record.substring(i+1)).trim();
                // Intern the string so if the user interns the key or uses a
                // a string constant for the key the hashtable lookup works.
                // Also needed because incoming strings are not interned into
                // the VM's string pool.
                ht.put(name.toLowerCase().intern(), value);
            }
        }
        return ht;
    }

    /**
     *  Returns a string representation of all the fields in the ICSMessage.
     */
    public String toString(){

        // 1500 is only the starting capacity; the buffer grows as needed.
        StringBuffer sb = new StringBuffer(1500);
        
        // Hashtable key order is unspecified, so field order in the output can vary between runs.
        for (Enumeration e = hash.keys(); e.hasMoreElements();) {
            // protect against non-string keys
            Object nextKey = e.nextElement();
            if (nextKey instanceof String) {            
                String name = (String) nextKey;
                String value = (String)hash.get(name);
                sb.append(name);
                // check to protect against null values
                if (value != null) {
                    sb.append(VALUE_SEPARATOR);
                    sb.append(value);
                }
                if (e.hasMoreElements())
                    sb.append(RECORD_SEPARATOR);
            }
        }
        return sb.toString();
        
    }
}
