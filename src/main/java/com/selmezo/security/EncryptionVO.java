/*
 * Mirror of DecryptionVO for encryption: the cleartext is fixed at construction along with the id
 * and IngrianKey, and the encrypted result is supplied afterwards.
 */
package com.selmezo.security;

import com.selmezo.security.symmetric.ingrian.IngrianKey;

public class EncryptionVO extends SymmetricVO
{
    private String cleartextValue;
    private String encryptedValue;

    public EncryptionVO(String id, String cleartextValue, IngrianKey ingrianKey)
    {
        super(id, ingrianKey);
        this.cleartextValue = cleartextValue;
    }

    public String getEncryptedValue()
    {
        return encryptedValue;
    }

    /**
     * The only setter, so getEncryptedValue returns null until this is called.
     */
    public void setEncryptedValue(String encryptedValue)
    {
        this.encryptedValue = encryptedValue;
    }

    public String getCleartextValue()
    {
        return cleartextValue;
    }
}
