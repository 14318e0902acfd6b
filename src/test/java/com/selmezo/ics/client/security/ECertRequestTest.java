package com.selmezo.ics.client.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

public class ECertRequestTest {
    @Test
    public void requestIsSelfSignedForTheMerchantWithTheKeyItKeeps() throws Exception {
        ECertRequest request = new ECertRequest("m1");
        JcaPKCS10CertificationRequest pkcs10 = new JcaPKCS10CertificationRequest(request.getRequestDER());

        assertEquals("C=US,CN=m1,O=m1", pkcs10.getSubject().toString());
        assertTrue(pkcs10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pkcs10.getSubjectPublicKeyInfo())));
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(request.getPrivateKey()));
        RSAPublicKey publicKey = (RSAPublicKey) pkcs10.getPublicKey();
        assertEquals(publicKey.getModulus(), key.getModulus());
        assertEquals(2048, publicKey.getModulus().bitLength());
    }
}
