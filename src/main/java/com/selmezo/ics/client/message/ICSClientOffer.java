/*
 * Wraps one line item of an outgoing request as a set of named text fields: each getter reads one
 * key through the inherited getField, and each setter writes one key through the inherited
 * setField, so the object keeps no state of its own. Typed setter overloads turn ints, doubles,
 * BigDecimals, floats and booleans into text first and then store it under the same key the String
 * setter uses. A value set through any overload is read back as text by the one getter for that
 * key, with no parsing.
 */
package com.selmezo.ics.client.message;

import com.selmezo.ics.base.message.ICSOffer;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * ICSClientOffer holds the fields of a single offer (a product being
 * purchased) within an ICS message, stored as named fields.
 */
public class ICSClientOffer extends ICSOffer {
    public String getProductName() { return getField("product_name"); }

    public void setProductName(String ProductName) {
	setField("product_name",ProductName);
    }

    public String getProductCode() { return getField("product_code"); }

    public void setProductCode(String ProductCode) {
	setField("product_code",ProductCode);
    }

    public String getQuantity() { return getField("quantity"); }

    /**
     * Stores the int's decimal text, so 3 becomes "3", by delegating to the String overload so
     * both forms land under the quantity key.
     */
    public void setQuantity(int quantity) {
	setQuantity(Integer.toString(quantity));
    }

    public void setQuantity(String quantity) {
	setField("quantity",quantity);
    }

    public String getAmount() { return getField("amount"); }

    /**
     * The "#.00" pattern forces exactly two fraction digits but no integer digit, so 5.5 becomes
     * "5.50", 19.999 rounds to "20.00" and 0.5 becomes ".50". The decimal separator comes from the
     * default locale's DecimalFormat symbols.
     */
    public void setAmount(double amount) {
        DecimalFormat df = new DecimalFormat("#.00");    
	setAmount(df.format(amount));
    }

    /**
     * BigDecimal.toString keeps the value's own scale instead of forcing two digits, so 12.5 is
     * stored as "12.5" and 12.500 as "12.500".
     */
    public void setAmount(BigDecimal amount) {
	setAmount(amount.toString());
    }

    /**
     * Every amount overload ends here, so the amount key always holds whatever text the chosen
     * overload produced.
     */
    public void setAmount(String amount) {
	setField("amount",amount);
    }

    public String getPackerCode() { return getField("packer_code"); }

    public void setPackerCode(String PackerCode) {
	setField("packer_code",PackerCode);
    }

    public String getAcceptURL() { return getField("accept_url"); }

    public void setAcceptURL(String AcceptURL) {
	setField("accept_url",AcceptURL);
    }

    public String getCarrier() { return getField("carrier"); }

    public void setCarrier(String Carrier) {
	setField("carrier",Carrier);
    }

    public String getCarrierAccountNumber() { return getField("carrier_acct_number"); }

    public void setCarrierAccountNumber(String CarrierAccountNumber) {
	setField("carrier_acct_number",CarrierAccountNumber);
    }

    public String getDescription() { return getField("description"); }

    public void setDescription(String Description) {
	setField("description",Description);
    }

    public String getDistributor() { return getField("distributor"); }

    public void setDistributor(String Distributor) {
	setField("distributor",Distributor);
    }

    public String getDistributorAccount() { return getField("distributor_account"); }

    public void setDistributorAccount(String DistributorAccount) {
	setField("distributor_account", DistributorAccount);
    }

    public String getDistributorProductSKU() { return getField("distributor_product_sku"); }

    public void setDistributorProductSKU(String DistributorProductSKU) {
	setField("distributor_product_sku",DistributorProductSKU);
    }

    /**
     * The export and no_export keys are separate, so setting one leaves the other as it was.
     */
    public String getExport() { return getField("export"); }
    
    public void setExport(String Export) {
	setField("export",Export);
    }

    public String getFloorPlanNumber() { return getField("floor_plan_number"); }

    public void setFloorPlanNumber(String FloorPlanNumber) {
	setField("floor_plan_number",FloorPlanNumber);
    }

    public String getMerchantProductSKU() { return getField("merchant_product_sku"); }

    public void setMerchantProductSKU(String MerchantProductSKU) {
	setField("merchant_product_sku",MerchantProductSKU);
    }

    public String getNexus() { return getField("nexus"); }

    public void setNexus(String Nexus) {
	setField("nexus",Nexus);
    }

    public String getNoExport() { return getField("no_export"); }

    public void setNoExport(String NoExport) {
	setField("no_export",NoExport);
    }

    public String getOfferID() { return getField("offer_id"); }

    public void setOfferID(String OfferID) {
	setField("offer_id",OfferID);
    }

    public String getScoreCategoryGender() { return getField("score_category_gender"); }

    public void setScoreCategoryGender(String ScoreCategoryGender) {
	setField("score_category_gender",ScoreCategoryGender);
    }

    public String getScoreCategoryGift() { return getField("score_category_gift"); }

    public void setScoreCategoryGift(String ScoreCategoryGift) {
	setField("score_category_gift",ScoreCategoryGift);
    }

    public String getScoreCategoryLongTerm() { return getField("score_category_longterm"); }

    public void setScoreCategoryLongTerm(String ScoreCategoryLongTerm) {
	setField("score_category_longterm",ScoreCategoryLongTerm);
    }

    public String getScoreCategoryTime() { return getField("score_category_time"); }

    public void setScoreCategoryTime(String ScoreCategoryTime) {
	setField("score_category_time",ScoreCategoryTime);
    }

    public String getScoreHostHedge() { return getField("score_host_hedge"); }

    public void setScoreHostHedge(String ScoreHostHedge) {
	setField("score_host_hedge",ScoreHostHedge);
    }

    public String getScoreThreshold() { return getField("score_threshold"); }

    /**
     * Writes the score_threshold key, which getScoreThreshold reads back.
     */
    public void setThreshold(String ScoreThreshold) {
	setField("score_threshold",ScoreThreshold);
    }

    public String getScoreTimeHedge() { return getField("score_time_hedge"); }

    public void setScoreTimeHedge(String ScoreTimeHedge) {
	setField("score_time_hedge",ScoreTimeHedge);
    }

    public String getScoreVelocityHedge() { return getField("score_velocity_hedge"); }

    public void setScoreVelocityHedge(String ScoreVelocityHedge) {
	setField("score_velocity_hedge",ScoreVelocityHedge);
    }

    public String getSerialNumber() { return getField("serial_number"); }

    public void setSerialNumber(String SerialNumber) {
	setField("serial_number",SerialNumber);
    }

    public String getSerialNumberByQuantity() { return getField("serial_number_by_quantity"); }

    /**
     * Stores the text exactly as given, without the boolean overload's mapping to "true" or
     * "false".
     */
    public void setSerialNumberByQuantity(String SerialNumberByQuantity) {
	setField("serial_number_by_quantity",SerialNumberByQuantity);
    }


    /**
     * Maps the flag to the literal text "true" or "false" under the same key the String overload
     * writes.
     */
    public void setSerialNumberByQuantity(boolean SerialNumberByQuantity) {
	if(SerialNumberByQuantity)
	    setField("serial_number_by_quantity","true");
	else
	    setField("serial_number_by_quantity","false");
    }


    public String getShipDate() { return getField("ship_date"); }

    public void setShipDate(String ShipDate) {
	setField("ship_date",ShipDate);
    }

    public String getTaxAmount() { return getField("tax_amount"); }

    /**
     * Stores the text as given; use the float overload to get the two-digit form.
     */
    public void setTaxAmount(String TaxAmount) {
	setField("tax_amount",TaxAmount);
    }

    /**
     * Applies the same "#.00" formatting as setAmount(double) to the float widened to double, so
     * 7.5f is stored as "7.50" and 0.25f as ".25".
     */
    public void setTaxAmount(float TaxAmount) {
	DecimalFormat df = new DecimalFormat("#.00");
	setField("tax_amount",df.format(TaxAmount));
    }

}
