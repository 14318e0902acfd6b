/*
 * Base holder for the id and IngrianKey shared by EncryptionVO and DecryptionVO; both are set once
 * in the constructor and have no setters.
 */
package com.selmezo.security;

import com.selmezo.security.symmetric.ingrian.IngrianKey;

public class SymmetricVO
{

    
    private String id;
    private IngrianKey ingrianKey;
    
    
    public SymmetricVO(String id, IngrianKey ingrianKey) 
    {
        this.id = id;
        this.ingrianKey = ingrianKey;
    }

    public String getId()
    {
        return id;
    }

    public IngrianKey getIngrianKey()
    {
        return ingrianKey;
    }

    
}
