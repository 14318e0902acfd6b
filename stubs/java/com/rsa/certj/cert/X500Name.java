/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A distinguished name: a sequence of RDNs. Two names are equal when their DER encodings are. */
public class X500Name {
	private final List<RDN> rdns = new ArrayList<RDN>();

	public X500Name() {
	}

	X500Name(org.bouncycastle.asn1.x500.X500Name name) throws NameException {
		for (org.bouncycastle.asn1.x500.RDN asn1Rdn : name.getRDNs()) {
			RDN rdn = new RDN();
			for (AttributeTypeAndValue value : asn1Rdn.getTypesAndValues()) rdn.addNameAVA(new AttributeValueAssertion(value));
			rdns.add(rdn);
		}
	}

	public void addRDN(RDN rdn) throws NameException {
		if (rdn == null) throw new NameException("The RDN is null.");
		rdns.add(rdn);
	}

	public int getRDNCount() {
		return rdns.size();
	}

	public RDN getRDN(int index) throws NameException {
		if (index < 0 || index >= rdns.size()) throw new NameException("No RDN at index " + index);
		return rdns.get(index);
	}

	public void removeRDN(int index) throws NameException {
		getRDN(index);
		rdns.remove(index);
	}

	/** The first attribute of the given type in any RDN, or null. */
	public AttributeValueAssertion getAttribute(int type) {
		for (RDN rdn : rdns) {
			AttributeValueAssertion ava = rdn.getAttribute(type);
			if (ava != null) return ava;
		}
		return null;
	}

	/** Whether this name begins with the RDNs of the given name. */
	public boolean contains(X500Name base) {
		org.bouncycastle.asn1.x500.RDN[] mine = toASN1().getRDNs();
		org.bouncycastle.asn1.x500.RDN[] theirs = base.toASN1().getRDNs();
		return theirs.length <= mine.length && Arrays.equals(theirs, Arrays.copyOf(mine, theirs.length));
	}

	org.bouncycastle.asn1.x500.X500Name toASN1() {
		org.bouncycastle.asn1.x500.RDN[] asn1 = new org.bouncycastle.asn1.x500.RDN[rdns.size()];
		for (int i = 0; i < asn1.length; i++) asn1[i] = rdns.get(i).toASN1();
		return new org.bouncycastle.asn1.x500.X500Name(asn1);
	}

	private byte[] encoding() {
		try {
			return toASN1().getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof X500Name && Arrays.equals(encoding(), ((X500Name) other).encoding());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoding());
	}

	@Override
	public String toString() {
		return toASN1().toString();
	}
}
