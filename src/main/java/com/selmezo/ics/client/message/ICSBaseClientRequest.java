/*
 * Wraps a request built from string fields, giving each field key its own named getter and setter
 * so callers never spell the keys themselves. Every value goes through the inherited getField and
 * setField, and most methods store or return text unchanged. The application list is the one
 * structured field: addApplication and removeApplication keep it a comma-separated list of whole
 * entries, through the same ics_applications key that getApplicationList and setApplicationList
 * use. A few overloads take a Calendar, int, boolean, Date or URL and turn it into the text stored
 * for the field, such as a two-digit month or a fixed date pattern. The class keeps no state of
 * its own.
 */
package com.selmezo.ics.client.message;

import com.selmezo.ics.base.message.ICSRequest;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ICSBaseClientRequest exposes the request fields common to ICS client requests.
 */
public class ICSBaseClientRequest extends ICSRequest {
	/**
	 * Declares no fields, so any starting values come from the superclass no-argument constructor,
	 * which runs implicitly.
	 */
	public ICSBaseClientRequest() {
	}
	//
	// Application List field
	//
	public void addApplication(String applicationName) {
		// Reads through getApplicationList, the same ics_applications key that removeApplication
		// reads directly, so the two methods work on one list.
		String applications = getApplicationList();
		// Null and empty both count as an empty list, so the first name is stored alone with no
		// leading comma: adding "auth" to "" gives "auth".
		if(applications == null || applications.equals("")) {
			setApplicationList(applicationName);
		}
		else {
			// The duplicate test looks for the name as a whole entry between commas, so a name that
			// only appears inside a longer entry is still appended. A null name is appended as "null".
			int index = ("," + applications + ",").indexOf("," + applicationName + ",");
			// Padding both ends lets the first and last entries match too: with list "a,b" and
			// name "b", the search for ",b," in ",a,b," finds it at 2, so the list is left
			// unchanged.
			if(index == -1) {
				// Only reached when the name is absent, so existing order is kept and the new
				// entry goes last: "a,b" plus "c" gives "a,b,c".
				setApplicationList(applications + "," + applicationName);
			}
		}
	}
	
	public boolean removeApplication(String applicationName) {
		String applications = getField("ics_applications");
		// With no list stored there is nothing to remove. An empty list falls through instead, and
		// searching ",," finds no entry, so it also returns false.
		if(applications == null) {
			return false;
		}
		// The name is looked for as a whole entry, as in addApplication; in the list padded with
		// commas the match starts at the comma before it, which is where the name starts in the list.
		// A null name is looked for as the text "null".
		int index = ("," + applications + ",").indexOf("," + applicationName + ",");
		// No whole-entry match means the stored list is left exactly as it was.
		if(index == -1) {
			return false;
		}
		// The cut takes only the name's characters and leaves the commas on both sides, which is
		// why the cleanup below is needed. Removing "b" from "a,b,c" finds index 2 and gives "a,"
		// + ",c" = "a,,c".
		int len = applicationName.length();
		applications = applications.substring(0, index) + applications.substring(index + len);
		// remove a preceding comma
		if(applications.startsWith(",")) {
			applications = applications.substring(1);
		}
		// remove an extraneous comma
		int commaIndex = applications.indexOf(",,");
		if(commaIndex != -1) {
			applications = applications.substring(0, commaIndex) + applications.substring(commaIndex + 1);
		}
		// remove a trailing comma 
		if(applications.endsWith(",")) {
			applications = applications.substring(0, applications.length() - 1);
		}
		// The result, possibly empty, is written back under the same key. Only the first matching
		// entry is removed, so a name stored twice through setApplicationList needs two calls.
		setApplicationList(applications);
		return true;
	}
	
	public void setApplicationList(String applicationList) {
		// Stores the text exactly as given, with no duplicate or format check, so a list set here
		// can hold entries that addApplication would have skipped.
		setField("ics_applications", applicationList);
	}
	
	public String getApplicationList() {
		return getField("ics_applications");
	}
	//
	// Merchant ID field
	//
	public String getMerchantID() {
		// merchant_id is held as plain text; nothing in this class checks it against the key or
		// certificate fields.
		return getField("merchant_id");
	}
	
	public void setMerchantID(String value) {
		setField("merchant_id", value);
	}
	//
	// Merchant Private Key fields
	//
	public String getMerchantPrivateKey() {
		// Key and certificate values are kept as plain strings beside separate *_file fields. This
		// class reads no files and does not choose between a value and its file; both can be set
		// at once.
		return getField("merchant_private_key");
	}
	
	public void setMerchantPrivateKey(String value) {
		setField("merchant_private_key", value);
	}
	
	public String getMerchantPrivateKeyFile() {
		return getField("merchant_private_key_file");
	}
	
	public void setMerchantPrivateKeyFile(String value) {
		setField("merchant_private_key_file", value);
	}
	//
	// Merchant Certificate fields
	//
	public String getMerchantCert() {
		return getField("merchant_cert");
	}
	
	public void setMerchantCert(String value) {
		setField("merchant_cert", value);
	}
	
	public String getMerchantCertFile() {
		return getField("merchant_cert_file");
	}
	
	public void setMerchantCertFile(String value) {
		setField("merchant_cert_file", value);
	}
	//
	// Server Certificate fields
	//
	public String getServerCert() {
		// The server certificate follows the same value-or-file pair of keys as the merchant
		// certificate.
		return getField("server_cert");
	}
	
	public void setServerCert(String value) {
		setField("server_cert", value);
	}
	
	public String getServerCertFile() {
		return getField("server_cert_file");
	}
	
	public void setServerCertFile(String value) {
		setField("server_cert_file", value);
	}
	//
	// Sender ID
	//
	public String getSenderID() {
		return getField("sender_id");
	}
	
	public void setSenderID(String value) {
		setField("sender_id", value);
	}
	
	//
	// Amount Exponent
	//
	public void setAmountExponent(String value) {
		// The exponent is kept as text; nothing here parses it or applies it to any amount.
		setField("amount_exponent", value);
	}
	
	public String getAmountExponent() {
		return getField("amount_exponent");
	}
	//
	// Bank
	//
	public void setBank(String value) {
		setField("bank", value);
	}
	
	public String getBank() {
		return getField("bank");
	}
	//
	// BitSource Public Key
	//	
	public void setBitsourcePublicKey(String value){
		setField("bitsource_public_key", value);
	}
	
	public String getBitsourcePublicKey(){
		return getField("bitsource_public_key");
	}
	//
	// BC Bill To Dept
	//	
	public void setBCBillToDept(String value) {
		setField("bc_bill_to_dept", value);
	}
	
	public String getBCBillToDept() {
		return getField("bc_bill_to_dept");
	}
	//
	// BC Bill To Auth
	//
	public void setBCBillToAuth(String value) {
		setField("bc_bill_to_auth", value);
	}
	
	public String getBCBillToAuth() {
		return getField("bc_bill_to_auth");
	}
	//
	// BC Customer No
	//
	public void setBCCustomerNo(String value){
		setField("bc_customer_number", value);
	}
	
	public String getBCCustomerNo() {
		return getField("bc_customer_number");
	}
	//
	// BC Customer PO #
	//
	public void setBCCustomerPO(String value){
		setField("bc_customer_po", value);
	}
	
	public String getBCCustomerPO() {
		return getField("bc_customer_po");
	}
	//
	//	BC Option A1
	//
	public void setBCOptA1(String value) {
		setField("bc_opta1", value);
	}
	
	public String getBCOptA1() {
		return getField("bc_opta1");
	}
	//
	// BC Option A2
	//
	public void setBCOptA2(String value) {
		setField("bc_opta2", value);
	}
	
	public String getBCOptA2() {
		return getField("bc_opta2");
	}
	//
	// BC Option A3
	//
	public void setBCOptA3(String value) {
		setField("bc_opta3", value);
	}
	
	public String getBCOptA3() {
		return getField("bc_opta3");
	}
	//
	// BC Option A4
	//
	public void setBCOptA4(String value) {
		setField("bc_opta4", value);
	}
	
	public String getBCOptA4() {
		return getField("bc_opta4");
	}
	//
	// BC Option Date1
	//
	public void setBCOptDate1(String value) {
		setField("bc_opt_date1", value);
	}
	
	public String getBCOptDate1() {
		return getField("bc_opt_date1");
	}
	//
	// BC Option Date2
	//
	public void setBCOptDate2(String value) {
		setField("bc_opt_date2", value);
	}
	
	public String getBCOptDate2() {
		return getField("bc_opt_date2");
	}
	//
	// BC Option Date3
	//
	public void setBCOptDate3(String value) {
		setField("bc_opt_date3", value);
	}
	
	public String getBCOptDate3() {
		return getField("bc_opt_date3");
	}
	//
	// BC Ordered By
	//
	public void setBCOrderedBy(String value){
		setField("bc_ordered_by", value);
	}
	
	public String getBCOrderedBy(){
		return getField("bc_ordered_by");
	}
	//
	// BC Phone2
	//
	public void setBCPhone2(String value){
		setField("bc_phone2", value);
	}
	
	public String getBCPhone2(){
		return getField("bc_phone2");
	}
	//
	// BC Ship Service
	//
	public void setBCShipService(String value){
		setField("bc_ship_service", value);
	}
	
	public String getBCShipService(){
		return getField("bc_ship_service");
	}
	//
	// BC Ship Bill To
	//
	public void setBCShipBillTo(String value){
		setField("bc_ship_bill_to", value);
	}
	
	public String getBCShipBillTo(){
		return getField("bc_ship_bill_to");
	}
	//
	// Terms
	//
	public void setBCTerms(String value){
		setField("bc_terms", value);
	}

	public String getBCTerms(){
		return getField("bc_terms");
	}
	//
	// CS Password
	//
	public void setCSPassword(String value) {
		// The password is stored as a plain string field like any other value set here.
		setField("cs_passwd", value);
	}
	
	public String getCSPassword() {
		return getField("cs_passwd");
	}
	//
	// Distributor Server Host
	//	
	public void setDistributorServerHost(String value){
		setField("distributor_server_host", value);
	}
	
	public String getDistributorServerHost(){
		return getField("distributor_server_host");
	}
	//
	// Customer First Name
	//
	public String getCustomerFirstName() {
		return getField("customer_firstname");
	}
	
	public void setCustomerFirstName(String value) {
		setField("customer_firstname", value);
	}
	//
	// Customer Last Name
	//
	public String getCustomerLastName() {
		return getField("customer_lastname");
	}
	
	public void setCustomerLastName(String value) {
		setField("customer_lastname", value);
	}
	
	//
	// Customer Email Address
	//
	public String getCustomerEmailAddress() {
		return getField("customer_email");
	}
	
	public void setCustomerEmailAddress(String value) {
		setField("customer_email", value);
	}
	//
	// Customer Fax
	//
	public String getCustomerFax() {
		return getField("customer_fax");
	}
	
	public void setCustomerFax(String value) {
		setField("customer_fax", value);
	}
	//
	// Customer Host Name
	//
	public String getCustomerHostName() {
		return getField("customer_hostname");
	}
	
	public void setCustomerHostName(String value) {
		setField("customer_hostname", value);
	}
	//
	// Customer IP Address
	//
	public String getCustomerIPAddress() {
		return getField("customer_ipaddress");
	}
	
	public void setCustomerIPAddress(String value) {
		setField("customer_ipaddress", value);
	}
	//
	// Customer Type
	//
	public String getCustomerType() {
		return getField("customer_type");
	}
	
	public void setCustomerType(String value) {
		setField("customer_type", value);
	}
	//
	// Customer Phone
	//
	public String getCustomerPhone() {
		return getField("customer_phone");
	}

	public void setCustomerPhone(String value) {
		setField("customer_phone", value);
	}
	//
	// Bill Address fields
	//
	public String getBillAddress1() {
		return getField("bill_address1");
	}
	
	public void setBillAddress1(String value) {
		setField("bill_address1", value);
	}
	
	public String getBillAddress2() {
		return getField("bill_address2");
	}
	
	public void setBillAddress2(String value) {
		setField("bill_address2", value);
	}
	
	public String getBillAddress3() {
		return getField("bill_address3");
	}
	
	public void setBillAddress3(String value) {
		setField("bill_address3", value);
	}
	
	public String getBillCity() {
		return getField("bill_city");
	}
	
	public void setBillCity(String value) {
		setField("bill_city", value);
	}
	
	public String getBillState() {
		return getField("bill_state");
	}
	
	public void setBillState(String value) {
		setField("bill_state", value);
	}
	
	public String getBillZip() {
		return getField("bill_zip");
	}
	
	public void setBillZip(String value) {
		setField("bill_zip", value);
	}
	
	public String getBillCountry() {
		return getField("bill_country");
	}
	
	public void setBillCountry(String value) {
		setField("bill_country", value);
	}
	//
	// Customer Credit Card Number fields
	//
	public String getCustomerCreditCardNumber() {
		// The card number is stored as given; this class does no digit check, formatting or
		// masking on it.
		return getField("customer_cc_number");
	}
	
	public void setCustomerCreditCardNumber(String value) {
		setField("customer_cc_number", value);
	}
	//
	// Customer Credit Card Expiration Month/Year fields
	//
	public String getCustomerCreditCardExpirationMonth() {
		return getField("customer_cc_expmo");
	}
	
	public void setCustomerCreditCardExpiration(Calendar expirationDate) {
		// Calendar.MONTH counts from zero, so one is added: a calendar set in March gives 2 + 1 =
		// 3, which the int overload stores as "03". A null calendar throws NullPointerException
		// here, before any field is written.
		setCustomerCreditCardExpirationMonth(expirationDate.get(Calendar.MONTH) + 1);
		// Calendar.YEAR gives the full year, passed to the int overload, which stores all of its
		// digits.
		setCustomerCreditCardExpirationYear(expirationDate.get(Calendar.YEAR));
	}
	
	public void setCustomerCreditCardExpirationMonth(String value) {
		setField("customer_cc_expmo", value);
	}
	
	public void setCustomerCreditCardExpirationMonth(int value) {
		// Integer.toString gives no leading zeros, so single-digit months need the padding below.
		String monthString = Integer.toString(value);
		if(monthString.length() < 2) {
			// Pads a one-character string to two: for 3, "00".substring(2 - 1) is "0", giving
			// "03"; 0 gives "00". Two-character results such as 10 to 12, or -5, are stored
			// unchanged, and no range check is made.
			monthString = "00".substring(2 - monthString.length()) + monthString;
		}
		setCustomerCreditCardExpirationMonth(monthString);
	}
	
	public String getCustomerCreditCardExpirationYear() {
		return getField("customer_cc_expyr");
	}	
	
	public void setCustomerCreditCardExpirationYear(String value) {
		setField("customer_cc_expyr", value);
	}
	
	public void setCustomerCreditCardExpirationYear(int value) {
		// Stored as decimal text with no padding, so 7 is stored as "7", unlike the two-digit
		// month.
		setField("customer_cc_expyr", Integer.toString(value));
	}
	//
	// Merchant Ref Number
	//
	public void setMerchantRefNo(String value){
		setField("merchant_ref_number", value);
	}
	
	public String getMerchantRefNo(){
		return getField("merchant_ref_number");
	}
	//
	// AVS
	//
	public void setAVS(String value){
		setField("avs", value);
	}
	
	public String getAVS(){
		return getField("avs");
	}
	//
	// Company Name
	//
	public void setCompanyName(String value){
		setField("company_name", value);
	}
	
	public String getCompanyName(){
		return getField("company_name");
	}
	//
	// Company URL
	//
	public void setCompanyURL(String value){
		setField("company_url", value);
	}
	
	public String getCompanyURL(){
		return getField("company_url");
	}
	//
	// Contact Email
	//
	public void setContactEmail(String value){
		setField("contact_email", value);
	}
	
	public String getContactEmail(){
		return getField("contact_email");
	}
	//
	// Contact First Name
	//
	public void setContactFirstName(String value){
		setField("contact_firstname", value);
	}
	
	public String getContactFirstName(){
		return getField("contact_firstname");
	}
	//
	// Contact Last Name
	//
	public void setContactLastName(String value){
		setField("contact_lastname", value);
	}
	
	public String getContactLastName(){
		return getField("contact_lastname");
	}
	//
	// Contact Phone
	//
	public void setContactPhone(String value){
		setField("contact_phone", value);
	}
	
	public String getContactPhone(){
		return getField("contact_phone");
	}
	//
	// Contact Title
	//
	public void setContactTitle(String value){
		setField("contact_title", value);
	}
	
	public String getContactTitle(){
		return getField("contact_title");
	}
	//
	// Currency
	//
	public void setCurrency(String value){
		setField("currency", value);
	}
	
	public String getCurrency(){
		return getField("currency");
	}
	//
	// DBA Name
	//
	public void setDBAName(String value){
		setField("dba_name", value);
	}
	
	public String getDBAName(){
		return getField("dba_name");
	}
	//
	// FDC MID
	//
	public void setFDCMID(String value){
		setField("fdc_mid", value);
	}
	
	public String getFDCMID(){
		return getField("fdc_mid");
	}
	//
	// FDC TID
	//
	public void setFDCTID(String value){
		setField("fdc_tid", value);
	}
	
	public String getFDCTID(){
		return getField("fdc_tid");
	}
	//
	// DISABLE AVS
	//
	public void setDisableAVS(String value){
		setField("disable_avs", value);
	}
	
	public String getDisableAVS(){
		return getField("disable_avs");
	}
	
	public void setDisableAVS(boolean value) {
		if(value) {
			// The boolean overload writes only "true" or "false"; the String overload above stores
			// whatever text it is given.
			setField("disable_avs", "true");
		}
		else {
			setField("disable_avs", "false");
		}
	}
	//
	// HTTP Browser Type
	//
	public void setHTTPBrowserType(String value){
		setField("http_browser_type", value);
	}

	public String getHTTPBrowserType(){
		return getField("http_browser_type");
	}
	//
	// HTTP Browser Email
	//
	public void setHTTPBrowserEmail(String value){
		setField("http_browser_email", value);
	}

	public String getHTTPBrowserEmail(){
		return getField("http_browser_email");
	}
	//
	// ISO Code
	//
	public void setISOCode(String value){
		setField("iso_code", value);
	}

	public String getISOCode(){
		return getField("iso_code");
	}
	//
	// Language
	//
	public void setLanguage(String value){
		setField("language", value);
	}

	public String getLanguage(){
		return getField("language");
	}
	//
	// Merchant Login
	//
	public void setMerchantLogin(String value){
		setField("merchant_login", value);
	}

	public String getMerchantLogin(){
		return getField("merchant_login");
	}
	//
	// Merchant Type
	//
	public void setMerchantType(String value){
		setField("merchant_type", value);
	}

	public String getMerchantType(){
		return getField("merchant_type");
	}
	//
	// Notify Email
	//
	public void setNotifyEmail(String value){
		setField("notify_email", value);
	}

	public String getNotifyEmail(){
		return getField("notify_email");
	}
	//
	// Notify Comment
	//
	public void setNotifyComment(String value){
		setField("notify_comment", value);
	}

	public String getNotifyComment(){
		return getField("notify_comment");
	}
	//
	// Order Number
	//
	public void setOrderNumber(String value){
		setField("order_number", value);
	}

	public String getOrderNumber(){
		return getField("order_number");
	}
	//
	// Platform
	//
	public void setPlatform(String value){
		setField("platform", value);
	}

	public String getPlatform(){
		return getField("platform");
	}
	//
	// Project Manager Email
	//
	public void setProjectManagerEmail(String value){
		setField("project_mgr_email", value);
	}

	public String getProjectManagerEmail(){
		return getField("project_mgr_email");
	}
	//
	// Project Manager First Name
	//
	public void setProjectManagerFirstName(String value){
		setField("project_mgr_firstname", value);
	}

	public String getProjectManagerFirstName(){
		return getField("project_mgr_firstname");
	}
	//
	// Project Manager Last Name
	//
	public void setProjectManagerLastName(String value){
		setField("project_mgr_lastname", value);
	}

	public String getProjectManagerLastName(){
		return getField("project_mgr_lastname");
	}
	//
	// Project Manager Phone
	//
	public void setProjectManagerPhone(String value){
		setField("project_mgr_phone", value);
	}

	public String getProjectManagerPhone(){
		return getField("project_mgr_phone");
	}
	//
	// PTECH DIV NO
	//
	public void setPTechDivNo(String value){
		setField("ptech_div_number", value);
	}

	public String getPTechDivNo(){
		return getField("ptech_div_number");
	}
	//
	// Report Email
	//
	public void setReportEmail(String value){
		setField("report_email", value);
	}

	public String getReportEmail(){
		return getField("report_email");
	}
	//
	// Request Date
	//
	public void setRequestDate(String value){
		setField("request_date", value);
	}

	public String getRequestDate(){
		return getField("request_date");
	}
	//
	// Request Date from a java.util.Date object.
	//
	public void setRequestDate(Date d) {
		// format the date from the Date object
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		// The pattern gives a two-digit month, two-digit day and four-digit year joined by
		// slashes, taken in the JVM default time zone, so one instant can give different days on
		// hosts set to different zones. A null Date fails in format before any field is written.
		String date = df.format(d);
		// set the date.
		setField("request_date", date);
	}

	//
	// Request Date with no parameter.  Use the current date.
	//
	public void setRequestDate() {
		// format the date from the Date object
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		// Same pattern as the Date overload, applied to the moment of the call in the default time
		// zone. Each call builds its own SimpleDateFormat, so no formatter instance is shared
		// between calls.
		String date = df.format(new Date());
		// set the date.
		setField("request_date", date);
	}

	public void setRequestKey(String value){
		setField("request_key", value);
	}

	public String getRequestKey(){
		return getField("request_key");
	}
	//
	// Ship To Address fields
	//
	public void setShipToAddress1(String value) {
		// Ship-to fields use ship_to_* keys, separate from the bill_* keys, so setting one address
		// does not write the other.
		setField("ship_to_address1", value);
	}
	
	public String getShipToAddress1() {
		return getField("ship_to_address1");
	}
	
	public void setShipToAddress2(String value) {
		setField("ship_to_address2", value);
	}
	
	public String getShipToAddress2() {
		return getField("ship_to_address2");
	}
	
	public void setShipToAddress3(String value) {
		setField("ship_to_address3", value);
	}
	
	public String getShipToAddress3() {
		return getField("ship_to_address3");
	}
	
	public void setShipToCity(String value) {
		setField("ship_to_city", value);
	}
	
	public String getShipToCity() {
		return getField("ship_to_city");
	}
	
	public void setShipToCountry(String value) {
		setField("ship_to_country", value);
	}
	
	public String getShipToCountry() {
		return getField("ship_to_country");
	}
	
	public void setShipToFirstName(String value) {
		setField("ship_to_firstname", value);
	}
	
	public String getShipToFirstName() {
		return getField("ship_to_firstname");
	}
	
	public void setShipToLastName(String value) {
		setField("ship_to_lastname", value);
	}
	
	public String getShipToLastName() {
		return getField("ship_to_lastname");
	}
	
	public void setShipToState(String value) {
		setField("ship_to_state", value);
	}
	
	public String getShipToState() {
		return getField("ship_to_state");
	}
	
	public void setShipToZip(String value) {
		setField("ship_to_zip", value);
	}
	
	public String getShipToZip() {
		return getField("ship_to_zip");
	}
	//
	// Tech Contact fields
	//
	public void setTechContactEmail(String value){
		setField("tech_contact_email", value);
	}

	public String getTechContactEmail(){
		return getField("tech_contact_email");
	}

	public void setTechContactFirstName(String value){
		setField("tech_contact_firstname", value);
	}

	public String getTechContactFirstName(){
		return getField("tech_contact_firstname");
	}

	public void setTechContactLastName(String value){
		setField("tech_contact_lastname", value);
	}

	public String getTechContactLastName(){
		return getField("tech_contact_lastname");
	}

	public void setTechContactPhone(String value){
		setField("tech_contact_phone", value);
	}

	public String getTechContactPhone(){
		return getField("tech_contact_phone");
	}
	//
	// User PO
	//
	public void setUserPO(String value){
		setField("user_po", value);
	}
	
	public String getUserPO(){
		return getField("user_po");
	}
	//
	// Timeout
	//
	public void setTimeout(String value) {
		// The timeout is kept as text; no unit or range is applied by this class.
		setField("timeout", value);
	}
	
	public String getTimeout() {
		return getField("timeout");
	}
	//
	// HTTP Proxy
	//
	public void setHTTPProxy(String value) {
		// Text given here is stored unchanged; the URL overload below stores the URL's toString
		// form under the same key.
		setField("http_proxy", value);
	}

	public void setHTTPProxy(URL url) {
		// A null URL throws NullPointerException before setField runs.
		setField("http_proxy", url.toString());
	}
	
	public String getHTTPProxy() {
		return getField("http_proxy");
	}
	//
	// HTTP Proxy Username
	//
	public void setHTTPProxyUsername(String value) {
		// Proxy credentials are stored as plain string fields under their own keys, alongside the
		// proxy address.
		setField("http_proxy_username", value);
	}
	
	public String getHTTPProxyUsername() {
		return getField("http_proxy_username");
	}
	//
	// HTTP Proxy Password
	//
	public void setHTTPProxyPassword(String value) {
		setField("http_proxy_password", value);
	}
	
	public String getHTTPProxyPassword() {
		return getField("http_proxy_password");
	}
	//
	// Server Host
	//
	public void setServerHost(String value) {
		setField("server_host", value);
	}
	
	public String getServerHost() {
		return getField("server_host");
	}
	//
	// Server Port
	//
	public void setServerPort(String value) {
		setField("server_port", value);
	}
	
	public String getServerPort() {
		return getField("server_port");
	}
	
	public void setServerPort(int value) {
		// Stored as decimal text with no range check, so 443 becomes "443" and a negative port is
		// kept as given; getServerPort returns this text.
		setField("server_port", Integer.toString(value));
	}
	//
	// Auth and Bill Request IDs
	//
	public void setAuthRequestId(String value) {
		setField("auth_request_id", value);
	}

	public String getAuthRequestId(String value) {
		return getField("auth_request_id");
	}

	public void setBillRequestId(String value) {
		setField("bill_request_id", value);
	}
	
	public String getBillRequestId(String value) {
		return getField("bill_request_id");
	}
	// Methods to set/get CC info for EDiscreet
	//
	// eDiscreet Auth Customer Credit Card Number field
	//
	public void setEdiscreetCustomerCreditCardNumber(String ediscreetCustomerCreditCardNumber) {
		// These card fields use ediscreet_cc_* keys, separate from the customer_cc_* keys, so
		// setting one group does not write the other's keys.
		setField("ediscreet_cc_number", ediscreetCustomerCreditCardNumber);
	}

	public String getEdiscreetCustomerCreditCardNumber() {
		return getField("ediscreet_cc_number");
	}
	//
	// eDiscreet Auth Customer Credit Card Expiration month field
	//
	public void setEdiscreetCreditCardExpirationMonth(String ediscreetCreditCardExpirationMonth) {
		setField("ediscreet_cc_expmo", ediscreetCreditCardExpirationMonth);
	}

	public String getEdiscreetCreditCardExpirationMonth() {
		return getField("ediscreet_cc_expmo");
	}
	//
	// eDiscreet Auth Customer Credit Card Expiration year field
	//
	public void setEdiscreetCreditCardExpiration(String ediscreetCreditCardExpiration) {
		// Despite its name, this setter writes the year key ediscreet_cc_expyr, pairing with the
		// month setter above; both take text and do no padding.
		setField("ediscreet_cc_expyr", ediscreetCreditCardExpiration);
	}

	public String getEdiscreetCreditCardExpiration() {
		return getField("ediscreet_cc_expyr");
	}
	//
	// Shipment tracking number.
	//
	public void setShipmentTrackingNumber(String trackingNumber) {
		setField("shipment_tracking_number", trackingNumber);
	}

	public String getShipmentTrackingNumber() {
		return getField("shipment_tracking_number");
	}
	// 
	// Shipment date.
	//
	public void setShipmentDate(String shipmentDate) {
		// The shipment date is stored as given text; unlike request_date, no overload here formats
		// a Date for it.
		setField("shipment_date", shipmentDate);
	}

	public String getShipmentDate() {
		return getField("shipment_date");
	}
	//
	// Shipment carrier.
	//
	public void setShipmentCarrier(String shipmentCarrier) {
		setField("shipment_carrier", shipmentCarrier);
	}

	public String getShipmentCarrier() {
		return getField("shipment_carrier");
	}
	//
	// Reason codes for the credits.
	//
	public void setCreditReasonCode(String creditReasonCode) {
		// Reason code and message are kept under separate keys, so either can be set without the
		// other.
		setField("credit_reason_code", creditReasonCode);
	}

	public String getCreditReasonCode() {
		return getField("credit_reason_code");
	}
	//
	// Reason messages for the credits.
	//
	public void setCreditReasonMessage(String creditReasonMessage) {
		setField("credit_reason_msg", creditReasonMessage);
	}

	public String getCreditReasonMessage() {
		return getField("credit_reason_msg");
	}
	//
	// Alternate ICS applications
	//
	public void setICSAltApplications(String applications) {
		// This list is a plain string field; addApplication and removeApplication never read or
		// change it.
		setField("ics_alt_applications", applications);
	}

	public String getICSAltApplications() {
		return getField("ics_alt_applications");
	}
	//
	// The retry parameters
	//
	public void setRetryEnabled(String retryEnabled) {
		// Retry values are kept as text; nothing here parses the enabled flag or the start value.
		setField("retry_enabled", retryEnabled);
	}

	public String getRetryEnabled() {
		return getField("retry_enabled");
	}

	public void setRetryStart(String retryStart) {
		setField("retry_start", retryStart);
	}

	public String getRetryStart() {
		return getField("retry_start");
	}
	
	//
	// The retry parameters
	//	
	public void setRetryRequest(String retryRequest){
		// retry_request has a setter only in this class, so its value cannot be read back through
		// a named getter here.
		setField("retry_request", retryRequest);
	}
		
	//
	// Nexus
	//
	public String getNexus(){
		return getField("nexus");
	}
	
	public void setNexus(String nexus){
		setField("nexus", nexus);
	}
	//
	// The mCash parameters (all)
	//
	public void setMcashCompanyAccount(String mcashCompanyAccount){
		// The mcash_* fields from here to the end have setters only; this class offers no getter
		// for any of them.
		setField("mcash_co_account", mcashCompanyAccount);
	}
	
	public void setMcashCompanyKey(String mcashCompanyKey){
		setField("mcash_co_key", mcashCompanyKey);
	}
	
	public void setMcashCompanyName(String mcashCompanyName){
		setField("mcash_co_name", mcashCompanyName);
	}
	
	public void setMcashCompanyProductID(String mcashCompanyProductID){
		setField("mcash_co_product_id", mcashCompanyProductID);
	}	
	
	public void setMcashCompanyOfferURL(String mcashCompanyOfferURL){
		setField("mcash_co_offer_url", mcashCompanyOfferURL);
	}	
		
	/**
	 * Passwords in this group are stored as plain string fields under their own keys, like every
	 * other value here.
	 */
	public void setMcashUserPassword(String mcashUserPassword){
		setField("mcash_usr_password", mcashUserPassword);
	}

	public void setMcashUserPaymentNote(String mcashUserPaymentNote){
		setField("mcash_usr_pay_note", mcashUserPaymentNote);
	}
	
	public void setMcashUserPaymentCountry(String mcashUserPaymentCountry){
		setField("mcash_usr_pay_country", mcashUserPaymentCountry);
	}
		
	public void setMcashUserPaymentAddress(String mcashUserPaymentAddress){
		setField("mcash_usr_pay_addr", mcashUserPaymentAddress);
	}
	
	public void setMcashUserPaymentReadme(String mcashUserPaymentReadme){
		setField("mcash_usr_pay_readme", mcashUserPaymentReadme);
	}
	
	public void setMcashPaymentReadme(String mcashPaymentReadme){
		setField("mcash_pay_readme", mcashPaymentReadme);
	}

	public void setMcashMessageData(String mcashMessageData){
		setField("mcash_msg_data", mcashMessageData);
	}

	public void setMcashMessageExpirationDate(String mcashMessageExpirationDate){
		// Stores whatever text it gets, without checking it against the pattern the Date overload
		// below uses.
		setField("mcash_msg_expire", mcashMessageExpirationDate);
	}
		
	public void setMcashMessageExpirationDate(Date mcashMessageExpirationDate){
		// format the date from the Date object
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		// The pattern gives an abbreviated day name, two-digit day, abbreviated month name,
		// four-digit year, 24-hour time and zone name, using the default locale and time zone, so
		// hosts with other settings produce other names and zones for the same instant.
		String date = df.format(mcashMessageExpirationDate);
		// set the date.
		setField("mcash_msg_expire", date);
	}
		
	public void setMcashMessageID(String mcashMessageID){
		setField("mcash_msg_id", mcashMessageID);
	}
	
	public void setMcashMessageURL(String mcashMessageURL){
		setField("mcash_msg_url", mcashMessageURL);
	}
	
	public void setMcashMessageNotify(String mcashMessageNotify){
		setField("mcash_msg_notify", mcashMessageNotify);
	}

	public void setMcashMintSecretKey(String mcashMintSecretKey){
		// The secret is stored as a plain string field like the other values in this group.
		setField("mcash_mint_secret", mcashMintSecretKey);
	}

	public void setMcashMintWindow(String mcashMintWindow){
		setField("mcash_mint_window", mcashMintWindow);
	}

	public void setMcashMintTimeout(String mcashMintTimeout){
		setField("mcash_mint_timeout", mcashMintTimeout);
	}

	public void setMcashTicket(String mcashTicket){
		setField("mcash_ticket", mcashTicket);
	}

	public void setMcashMessageEcho(String mcashMessageEcho){
		setField("mcash_msg_echo", mcashMessageEcho);
	}
	
	public void setMcashPaymentAction(String mcashPaymentAction){
		setField("mcash_pay_action", mcashPaymentAction);
	}
	
	public void setMcashUserPaymentPassword(String mcashUserPaymentPassword){
		setField("mcash_usr_pay_password", mcashUserPaymentPassword);
	}

	public void setMcashUserID(String mcashUserID){
		// Like every setter in this group, it only writes its key; nothing else in the class reads
		// the value back.
		setField("mcash_usr_id", mcashUserID);
	}
}
