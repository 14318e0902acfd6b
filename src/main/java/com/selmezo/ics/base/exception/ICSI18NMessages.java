/*
 * Holds fixed, numbered message texts as shared constants; getMessage returns a text as is or with
 * its "%s" placeholders filled in from parts the caller supplies.
 */
package com.selmezo.ics.base.exception;

public class ICSI18NMessages {

     int msgNumber = 0;
     private String msgText = "";


    public final static ICSI18NMessages UENC = new ICSI18NMessages(1, "The server received an unsupported character encoding.");
    public final static ICSI18NMessages UFLD = new ICSI18NMessages(2, "The request contained Japanese characters in fields that do not support Japanese.");



     private ICSI18NMessages(int number, String text)
    {
        msgNumber = number;
        msgText	= text;
    }

    public String getMessage()
    {
        return msgText;
    }






    public String getMessage(String subMsg)
    {
        // Only the first "%s" is filled, e.g. "a %s b" with "x" gives "a x b"; without a
        // placeholder the text comes back unchanged.
        int pos = msgText.indexOf("%s");
	if (pos == -1)
	    return msgText;

	String pre = msgText.substring(0, pos);
	String post = msgText.substring(pos+2);
        return pre + subMsg + post;
    }

    public String getMessage(String[] subMsgs)
    {
        String msg = msgText;
	// Parts fill placeholders left to right; extra parts are dropped once no placeholder remains.
	for (int i = 0; i < subMsgs.length; i++) {
	    int pos = msg.indexOf("%s");
	    if (pos == -1)
		break;
	    String pre = msg.substring(0, pos);
	    String post = msg.substring(pos+2);
	    msg = pre + subMsgs[i] + post;
	}
        return msg;
    }




}
