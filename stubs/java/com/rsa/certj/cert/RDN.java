/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

import java.util.ArrayList;
import java.util.List;

/** A relative distinguished name: one or more attributes. */
public class RDN {
	private final List<AttributeValueAssertion> avas = new ArrayList<AttributeValueAssertion>();

	public void addNameAVA(AttributeValueAssertion ava) throws NameException {
		if (ava == null) throw new NameException("The attribute is null.");
		avas.add(ava);
	}

	/** The first attribute of the given type, or null. */
	public AttributeValueAssertion getAttribute(int type) {
		for (AttributeValueAssertion ava : avas) {
			if (ava.getType() == type) return ava;
		}
		return null;
	}

	org.bouncycastle.asn1.x500.RDN toASN1() {
		AttributeTypeAndValue[] values = new AttributeTypeAndValue[avas.size()];
		for (int i = 0; i < values.length; i++) values[i] = avas.get(i).toASN1();
		return new org.bouncycastle.asn1.x500.RDN(values);
	}
}
