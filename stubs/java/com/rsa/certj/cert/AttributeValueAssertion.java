/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * One attribute of a name. The type is the toolkit's number (0 common name, 1 country,
 * 4 organization, 14 serial number); the string tag is the high byte of the tag argument
 * (0x13 PrintableString, 0x14 T61String, 0x16 IA5String, 0x0C UTF8String).
 */
public class AttributeValueAssertion {
	public static final String COMMON_NAME_OID = "2.5.4.3";
	public static final String COUNTRY_NAME_OID = "2.5.4.6";
	public static final String ORGANIZATION_NAME_OID = "2.5.4.10";
	public static final String SERIAL_NUMBER_OID = "2.5.4.5";

	private static final String[] TYPE_OIDS = new String[15];
	static {
		TYPE_OIDS[0] = COMMON_NAME_OID;
		TYPE_OIDS[1] = COUNTRY_NAME_OID;
		TYPE_OIDS[4] = ORGANIZATION_NAME_OID;
		TYPE_OIDS[14] = SERIAL_NUMBER_OID;
	}

	private final int type;
	private final AttributeTypeAndValue value;

	public AttributeValueAssertion(int type, String oid, int tag, String value) throws NameException {
		ASN1Encodable encoded;
		switch (tag >> 8) {
			case 0x13: encoded = new DERPrintableString(value, true); break;
			case 0x14: encoded = new DERT61String(value); break;
			case 0x16: encoded = new DERIA5String(value, true); break;
			case 0x0C: encoded = new DERUTF8String(value); break;
			default: throw new NameException("String tag not supported: " + tag);
		}
		this.type = type;
		try {
			this.value = new AttributeTypeAndValue(new ASN1ObjectIdentifier(oid), encoded);
		} catch (IllegalArgumentException e) {
			throw new NameException(e.getMessage());
		}
	}

	AttributeValueAssertion(AttributeTypeAndValue value) {
		int found = -1;
		for (int i = 0; i < TYPE_OIDS.length; i++) {
			if (value.getType().getId().equals(TYPE_OIDS[i])) found = i;
		}
		this.type = found;
		this.value = value;
	}

	int getType() {
		return type;
	}

	AttributeTypeAndValue toASN1() {
		return value;
	}

	public String getStringAttribute() throws NameException {
		if (!(value.getValue() instanceof ASN1String)) throw new NameException("The attribute is not a string.");
		return ((ASN1String) value.getValue()).getString();
	}
}
