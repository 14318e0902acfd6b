/*
 * Holds one decryption job: the id and IngrianKey kept by SymmetricVO and the encrypted text fixed
 * at construction, while the cleartext result is filled in later.
 */
package com.selmezo.security;

import com.selmezo.security.symmetric.ingrian.IngrianKey;

public class DecryptionVO extends SymmetricVO
{
    private String cleartextValue;
    private String encryptedValue;

    public DecryptionVO(String id, IngrianKey ingrianKey, String encryptedValue)
    {
        super(id, ingrianKey);
        this.encryptedValue = encryptedValue;
    }

    public String getCleartextValue()
    {
        return cleartextValue;
    }

    public String getEncryptedValue()
    {
        return encryptedValue;
    }

    /**
     * The only way to set the cleartext, so it stays null until this is called.
     */
    public void setCleartextValue(String cleartextValue)
    {
        this.cleartextValue = cleartextValue;
    }
}
