/*
 * Holds the fields of a reply to an ICS request as named text values and gives typed access to
 * them. Each getter and setter maps one property to one key of the inherited field table, and the
 * keys are grouped by prefix into auth, bill, credit, tax, VAT, score, ediscreet and mcash. A
 * reply is built from explicit code, flag and message values, from an already parsed Hashtable, or
 * from raw message text that the static parse methods decode and split with the inherited
 * parseICSMessage. Amount getters turn text into floats and treat a missing value as 0, while
 * reply-code getters call Integer.parseInt with no such check.
 */
package com.selmezo.ics.client.message;

import com.selmezo.ics.base.message.ICSMessageParseException;
import com.selmezo.ics.base.message.ICSReply;
import com.selmezo.ics.client.util.Hash2String;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Hashtable;

/*
 *	An object of this class contains a record passed into a response
 *	from an ICS call.
 */

public class ICSClientReply extends ICSReply {
    /**
     * Builds a reply directly instead of by parsing. The int code goes through setReplyCode(int),
     * so 100 is stored as "100" under ics_rcode, next to the flag and message keys.
     */
    public ICSClientReply(int replyCode, String replyFlag, String replyMessage) {
        setReplyCode(replyCode);
        setReplyFlag(replyFlag);
        setReplyMessage(replyMessage);
    }

    /**
     * Wraps a field table that has already been parsed. The parse methods below all end in this
     * constructor.
     */
    public ICSClientReply(Hashtable h){super(h);}

    public void setRequestID(String requestID) { setField("request_id",requestID); }

    public String getRequestID(){return getField("request_id");}

    public void setReplyCode(String ICSRCode) {	setField("ics_rcode",ICSRCode);	}

    /**
     * Stores the code's decimal text, so setReplyCode(150) and setReplyCode("150") leave the same
     * value under ics_rcode.
     */
    public void setReplyCode(int code){ setField("ics_rcode", Integer.toString(code)); }

    public void setReplyMessage(String ICSRMsg) { setField("ics_rmsg",ICSRMsg); }

    public String getReplyMessage() { return getField("ics_rmsg"); }

    public void setReplyFlag(String replyFlag) { setField("ics_rflag",replyFlag); }

    public String getReplyFlag() { return getField("ics_rflag"); }

    /**
     * Formats with "#.00", so 25f becomes "25.00" and 0.25f becomes ".25". getAuthAmount can read
     * either form back, because Float.valueOf accepts a missing integer part.
     */
    public void setAuthAmount(float AuthAmount) {
	DecimalFormat df = new DecimalFormat("#.00");
	setField("auth_auth_amount",df.format(AuthAmount));
    }

    public void setAuthAmount(String AuthAmount) { setField("auth_auth_amount",AuthAmount); }

    /**
     * Returns 0.0f when auth_auth_amount is absent, so a missing amount and a zero amount look the
     * same to callers. A value that is present but not numeric makes Float.valueOf throw
     * NumberFormatException.
     */
    public float getAuthAmount() { 
	String amountString = getField("auth_auth_amount");
	//Check for a null amount, return it as 0
	if(amountString == null)
	    return 0.0f;
	
	// A float holds only about seven significant digits, so "12345678.99" reads back as
	// 12345679.0.
	return Float.valueOf(amountString).floatValue();
    }


    public void setAuthCode(String AuthCode) { setField("auth_auth_code",AuthCode); }

    public String getAuthCode() { return getField("auth_auth_code"); }

    public void setAuthTime(String AuthTime) { setField("auth_auth_time",AuthTime); }

    public String getAuthTime() { return getField("auth_auth_time"); }

    /**
     * The AVS results live under the auth_auth_ prefix with the other authorization fields, even
     * though the method name does not say so.
     */
    public void setAVSResults(String AVSResults) {setField("auth_auth_avs",AVSResults);}

    public String getAVSResults() {return getField("auth_auth_avs");}

    public void setBillRequestTime(String BillRequestTime) { setField("bill_bill_request_time",BillRequestTime); }

    public String getBillRequestTime() { return getField("bill_bill_request_time"); }

    /**
     * The tax_total_ keys hold per-jurisdiction totals as text. They are never parsed here, so
     * they keep whatever format the reply carried.
     */
    public void setCityTax(String CityTax) { setField("tax_total_city_tax",CityTax); }

    public String getCityTax() { return getField("tax_total_city_tax"); }

    public void setCountyTax(String CountyTax) { setField("tax_total_county_tax",CountyTax); }

    public String getCountyTax() { return getField("tax_total_county_tax"); }

    public void setCreditResult(String CreditResult) { setField("credit_credit_result",CreditResult); }

    public String getCreditResult() { return getField("credit_credit_result"); }

    public void setCreditRequestTime(String CreditRequestTime) { setField("credit_credit_request_time",CreditRequestTime); }

    public String getCreditRequestTime() { return getField("credit_credit_request_time"); }

    public void setCybercashKey(String CybercashKey) { setField("auth_cybercash_key",CybercashKey); }

    public String getCybercashKey() { return getField("auth_cybercash_key"); }

    public void setDistrictTax(String DistrictTax) { setField("tax_total_district_tax",DistrictTax); }

    public String getDistrictTax() { return getField("tax_total_district_tax"); }

    public void setELCCount(String ELCCount) { setField("elc_elc_count",ELCCount); }

    public String getELCCount() { return getField("elc_elc_count"); }

    public void setELCLicenseNumbers(String ELCLicenseNumbers) {setField("elc_elc_license_numbers",ELCLicenseNumbers); }

    public String getELCLicenseNumbers() { return getField("elc_elc_license_numbers"); }

    public void setFraudList(String FraudList) { setField("score_fraud_list",FraudList); }

    public String getFraudList() { return getField("score_fraud_list"); }

    public void setScoreResult(String ScoreResult) { setField("score_score_result",ScoreResult); }

    public String getScoreResult() { return getField("score_score_result"); }

    public void setStateTax(String StateTax) { setField("tax_total_state_tax",StateTax); }

    public String getStateTax() { return getField("tax_total_state_tax"); }

    /**
     * The VAT totals use vat_total_ keys, while the per-line values further down use line_ keys
     * with no service prefix.
     */
    public void setTotalNetAmount(String TotalNetAmount) { setField("vat_total_net_amount",TotalNetAmount); }

    public String getTotalNetAmount() { return getField("vat_total_net_amount"); }

    public void setTotalGrossAmount(String TotalGrossAmount) { setField("vat_total_gross_amount",TotalGrossAmount); }

    public String getTotalGrossAmount() { return getField("vat_total_gross_amount"); }

    public void setTotalTax(String TotalTax) { setField("tax_total_tax",TotalTax); }

    public String getTotalTax() { return getField("tax_total_tax"); }

    public void setTotalVATAmount(String TotalVATAmount) { setField("vat_total_vat_amount",TotalVATAmount); }

    public String getTotalVATAmount() { return getField("vat_total_vat_amount"); }

    public void setPaymentTransID(String PaymentTransID) { setField("bill_payment_trans_id",PaymentTransID); }

    public String getPaymentTransID() { return getField("bill_payment_trans_id"); }

    /**
     * The line_ percent and amount fields are plain text, stored and returned without formatting.
     */
    public void setLineGrossPercent(String LineGrossPercent) { setField("line_gross_percent", LineGrossPercent); }

    public String getLineGrossPercent() { return getField("line_gross_percent"); }

    public void setLineNetAmount(String LineNetAmount) { setField("line_net_amount",LineNetAmount); }

    public String getLineNetAmount() { return getField("line_net_amount"); }

    public void setLineVATAmount(String LineVATAmount) { setField("line_vat_amount",LineVATAmount); }

    public String getLineVATAmount() { return getField("line_vat_amount"); }

    public void setLineVATPercent(String LineVATPercent) { setField("line_vat_percent", LineVATPercent); }

    public String getLineVATPercent() {return getField("line_vat_percent"); }




    // ==================================
    // = EDISCREET AUTHORIZATION FIELDS =
    // ==================================

    public void setEdiscreetAuthReplyCode(String EdiscreetAuthReplyCode) { setField("ediscreet_auth_rcode",EdiscreetAuthReplyCode); }
    /**
     * Stores the code's decimal text under the same key the String overload writes.
     */
    public void setEdiscreetAuthReplyCode(int code) { setField("ediscreet_auth_rcode",Integer.toString(code)); }
    /**
     * Unlike the amount getters, this has no null check. A missing or non-numeric
     * ediscreet_auth_rcode makes Integer.parseInt throw NumberFormatException.
     */
    public int getEdiscreetAuthReplyCode() { return(Integer.parseInt(getField("ediscreet_auth_rcode"))); }

    public void setEdiscreetAuthReplyFlag(String EdiscreetAuthReplyFlag) { setField("ediscreet_auth_rflag",EdiscreetAuthReplyFlag); }
    public String getEdiscreetAuthReplyFlag() { return(getField("ediscreet_auth_rflag")); }

    public void setEdiscreetAuthReplyMessage(String EdiscreetAuthReplyMessage) { setField("ediscreet_auth_rmsg",EdiscreetAuthReplyMessage); }
    public String getEdiscreetAuthReplyMessage() { return(getField("ediscreet_auth_rmsg")); }

    /**
     * Uses the same "#.00" formatting as setAuthAmount(float), so 9f is stored as "9.00".
     */
    public void setEdiscreetAuthAmount(float EdiscreetAuthAmount) {
	DecimalFormat df = new DecimalFormat("#.00");
	setField("ediscreet_auth_amount",df.format(EdiscreetAuthAmount));
    }
    public void setEdiscreetAuthAmount(String EdiscreetAuthAmount) { setField("ediscreet_auth_amount",EdiscreetAuthAmount); }
    /**
     * Follows the same rule as getAuthAmount: an absent value gives 0.0f, and non-numeric text
     * throws NumberFormatException.
     */
    public float getEdiscreetAuthAmount() {
	    String amountString = getField("ediscreet_auth_amount");
	    //Check for a null amount, return it as 0
	    if(amountString == null)
	        return 0.0f;
	    
	    return Float.valueOf(amountString).floatValue();
    }
    
    public void setEdiscreetAuthCode(String EdiscreetAuthCode) { setField("ediscreet_auth_code",EdiscreetAuthCode); }
    public String getEdiscreetAuthCode() { return(getField("ediscreet_auth_code")); }

    public void setEdiscreetAuthTime(String EdiscreetAuthTime) { setField("ediscreet_auth_time",EdiscreetAuthTime); }
    public String getEdiscreetAuthTime() { return(getField("ediscreet_auth_time")); }

    public void setEdiscreetAuthReferenceNumber(String EdiscreetAuthReferenceNumber) { setField("ediscreet_auth_ref_num",EdiscreetAuthReferenceNumber); }
    public String getEdiscreetAuthReferenceNumber() { return(getField("ediscreet_auth_ref_num")); }

    // ================================
    // = EDISCREET BILLING FIELDS =
    // ================================

    public void setEdiscreetBillReplyCode(String EdiscreetBillReplyCode) { setField("ediscreet_bill_rcode",EdiscreetBillReplyCode); }
    public void setEdiscreetBillReplyCode(int code) { setField("ediscreet_bill_rcode",Integer.toString(code)); }
    /**
     * Parses with no null check, like getEdiscreetAuthReplyCode, so a missing billing code throws
     * NumberFormatException.
     */
    public int getEdiscreetBillReplyCode() { return(Integer.parseInt(getField("ediscreet_bill_rcode"))); }

    public void setEdiscreetBillReplyFlag(String EdiscreetBillReplyFlag) { setField("ediscreet_bill_rflag",EdiscreetBillReplyFlag); }
    public String getEdiscreetBillReplyFlag() { return(getField("ediscreet_bill_rflag")); }

    public void setEdiscreetBillReplyMessage(String EdiscreetBillReplyMessage) { setField("ediscreet_bill_rmsg",EdiscreetBillReplyMessage); }
    public String getEdiscreetBillReplyMessage() { return(getField("ediscreet_bill_rmsg")); }

    /**
     * Formats with "#.00", so 12.5f is stored as "12.50".
     */
    public void setEdiscreetBillAmount(float EdiscreetBillAmount) {
	DecimalFormat df = new DecimalFormat("#.00");
	setField("ediscreet_bill_amount",df.format(EdiscreetBillAmount));
    }
    public void setEdiscreetBillAmount(String EdiscreetBillAmount) { setField("ediscreet_bill_amount",EdiscreetBillAmount); }
    /**
     * Returns 0.0f when ediscreet_bill_amount is absent.
     */
    public float getEdiscreetBillAmount() { 
	    String amountString = getField("ediscreet_bill_amount");
	    //Check for a null amount, return it as 0
	    if(amountString == null)
	        return 0.0f;
	    
	    return Float.valueOf(amountString).floatValue();
    }

    public void setEdiscreetBillTime(String EdiscreetBillTime) { setField("ediscreet_bill_time",EdiscreetBillTime); }
    public String getEdiscreetBillTime() { return(getField("ediscreet_bill_time")); }

    public void setEdiscreetBillReferenceNumber(String EdiscreetBillReferenceNumber) { setField("ediscreet_bill_ref_num",EdiscreetBillReferenceNumber); }
    public String getEdiscreetBillReferenceNumber() { return(getField("ediscreet_bill_ref_num")); }

    // ================================
    // = EDISCREET CREDIT FIELDS =
    // ================================

    public void setEdiscreetCreditReplyCode(String EdiscreetCreditReplyCode) { setField("ediscreet_credit_rcode",EdiscreetCreditReplyCode); }
    public void setEdiscreetCreditReplyCode(int code) { setField("ediscreet_credit_rcode",Integer.toString(code)); }
    /**
     * Parses with no null check, like the other ediscreet reply-code getters.
     */
    public int getEdiscreetCreditReplyCode() { return(Integer.parseInt(getField("ediscreet_credit_rcode"))); }

    public void setEdiscreetCreditReplyFlag(String EdiscreetCreditReplyFlag) { setField("ediscreet_credit_rflag",EdiscreetCreditReplyFlag); }
    public String getEdiscreetCreditReplyFlag() { return(getField("ediscreet_credit_rflag")); }

    public void setEdiscreetCreditReplyMessage(String EdiscreetCreditReplyMessage) { setField("ediscreet_credit_rmsg",EdiscreetCreditReplyMessage); }
    public String getEdiscreetCreditReplyMessage() { return(getField("ediscreet_credit_rmsg")); }

    /**
     * Formats with "#.00", so 3f is stored as "3.00".
     */
    public void setEdiscreetCreditAmount(float EdiscreetCreditAmount) {
	DecimalFormat df = new DecimalFormat("#.00");
	setField("ediscreet_credit_amount",df.format(EdiscreetCreditAmount));
    }
    public void setEdiscreetCreditAmount(String EdiscreetCreditAmount) { setField("ediscreet_credit_amount",EdiscreetCreditAmount); }
    /**
     * Returns 0.0f when ediscreet_credit_amount is absent, and throws NumberFormatException on
     * non-numeric text.
     */
    public float getEdiscreetCreditAmount() { 
	    String amountString = getField("ediscreet_credit_amount");
	    //Check for a null amount, return it as 0
	    if(amountString == null)
	        return 0.0f;
	    
	    return Float.valueOf(amountString).floatValue();
    }

    public void setEdiscreetCreditTime(String EdiscreetCreditTime) { setField("ediscreet_credit_time",EdiscreetCreditTime); }
    public String getEdiscreetCreditTime() { return(getField("ediscreet_credit_time")); }

    public void setEdiscreetCreditReferenceNumber(String EdiscreetCreditReferenceNumber) { setField("ediscreet_credit_ref_num",EdiscreetCreditReferenceNumber); }
    public String getEdiscreetCreditReferenceNumber() { return(getField("ediscreet_credit_ref_num")); }

    /**
     * Decodes the bytes with the named charset. An unknown charset name raises
     * UnsupportedEncodingException, which is caught: its stack trace is printed and the bytes are
     * decoded again with the platform default, so parsing still goes ahead. An
     * ICSMessageParseException from the parse itself is not caught and reaches the caller.
     */
    public static ICSClientReply parseICSClientReply(byte[] parsestring, String charenc) throws ICSMessageParseException
    {
	try{
	    return parseICSClientReply(new String(parsestring, charenc));
	} catch(UnsupportedEncodingException e) {
	    e.printStackTrace();
	    // Fall back to the platform default charset
	    return parseICSClientReply(new String(parsestring));
	}
    }

    public static ICSClientReply parseICSClientReply(byte[] parsestring) throws ICSMessageParseException
    {
	// Decodes with the platform default charset, so the same bytes can yield different text on
	// machines with different defaults. The two-argument overload lets the caller name the
	// charset.
	return parseICSClientReply(new String(parsestring));
    }    

    public static ICSClientReply parseICSClientReply(String parsestring) throws ICSMessageParseException
    {
	// parseICSMessage splits the text with the separator constants this class inherits, and the
	// field table it returns is handed to the Hashtable constructor.
	return new ICSClientReply(parseICSMessage(parsestring,RECORD_SEPARATOR,VALUE_SEPARATOR));
    }



//=========== MCASH fields==================

    public String getMcashAuthMessageResult(){return getField("mcash_auth_mcash_msg_result");}
    /**
     * This class defines no setters for the mcash accessors, so their values come from the field
     * table the reply was built with.
     */
    public String getMcashBillMessageResult(){return getField("mcash_bill_mcash_msg_result");}
    public String getMcashCreditMessageResult(){return getField("mcash_credit_mcash_msg_result");}

    public String getMcashAuthReplyMessage(){return getField("mcash_auth_rmsg");}
    /**
     * Parses with no null check, so a missing or non-numeric mcash_auth_rcode throws
     * NumberFormatException.
     */
    public int getMcashAuthReplyCode(){return Integer.parseInt(getField("mcash_auth_rcode"));}
    public String getMcashAuthReplyFlag(){return getField("mcash_auth_rflag");}

    public String getMcashTransID(){return getField("mcash_trans_id");}
    public String getMcashTransSequence(){return getField("mcash_trans_seq");}

    public String getMcashBillReplyMessage(){return getField("mcash_bill_rmsg");}
    /**
     * Parses with no null check, like getMcashAuthReplyCode.
     */
    public int getMcashBillReplyCode(){return Integer.parseInt(getField("mcash_bill_rcode"));}
    public String getMcashBillReplyFlag(){return getField("mcash_bill_rflag");}

    public String getMcashCreditReplyMessage(){return getField("mcash_credit_rmsg");}
    /**
     * Parses with no null check, like the other mcash reply-code getters.
     */
    public int getMcashCreditReplyCode(){return Integer.parseInt(getField("mcash_credit_rcode"));}
    public String getMcashCreditReplyFlag(){return getField("mcash_credit_rflag");}

    /**
     * Returns 0.0f when mcash_bill_bill_amount is absent, the same rule the other amount getters
     * follow.
     */
    public float getMcashBillAmount(){
	String amountString = getField("mcash_bill_bill_amount");
	//Check for a null amount, return it as 0
	if(amountString == null)
	    return 0.0f;
	    
	return Float.valueOf(amountString).floatValue();
    }
    public String getMcashBillRequestTime(){return getField("mcash_bill_bill_request_time");}
    public String getMcashAuthMintMessageBody(){return getField("mcash_auth_mcash_mint_msg_body");}
    public String getMcashAuthMintMessageLocation(){return getField("mcash_auth_mcash_mint_msg_location");}

    /**
     * Returns 0.0f when mcash_credit_credit_amount is absent, and throws NumberFormatException on
     * non-numeric text.
     */
    public float getMcashCreditAmount(){
	String amountString = getField("mcash_credit_credit_amount");
	//Check for a null amount, return it as 0
	if(amountString == null)
	    return 0.0f;
	    
	return Float.valueOf(amountString).floatValue();
    }
    public String getMcashCreditRequestTime(){return getField("mcash_credit_credit_request_time");}
    
    public String getMcashBillMintMessageBody(){return getField("mcash_bill_mcash_mint_msg_body");}
    public String getMcashBillMintMessageLocation(){return getField("mcash_bill_mcash_mint_msg_location");}
    
    /**
     * Passes the whole field table to Hash2String.convert and returns its text. Which fields it
     * hides or how it lays them out is decided in that method, not here.
     */
    public String toMaskedString(){
    	return Hash2String.convert(this.getHashtable());
    }

}
