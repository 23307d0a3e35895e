/*
 * Wraps one slot ID of a PKCS #11 module and forwards each query or operation to the module's C_
 * calls with that slot ID. The raw results come back wrapped in library objects such as Mechanism,
 * MechanismInfo, TokenInfo and Session. Two instances are equal when they have the same slot ID
 * and equal modules, and hashCode mixes the same two values. The alwaysSensitive flag is stored
 * only on this object and is never sent to the module.
 */
package com.lordara.pkcs.pkcs11;

import java.io.UnsupportedEncodingException;

/** The Token class represents a PKCS #11 slot which may or may not contain a PKCS #11 token
 */
public class Token
{   protected PKCS11 module;
    protected long slotID;
    protected boolean alwaysSensitive;

    protected  Token(PKCS11 module, long slotID)
    {   this.module = module;
        this.slotID = slotID;
    }

    public boolean equals(Object object)
    {   if(object instanceof Token)
        {   Token token = (Token)object;
            if(slotID != token.slotID)
                return false;
            return module.equals(token.module);
        }
        return false;
    }


    public void initToken(byte[] pin, String label) throws PKCS11Exception
    {   try {
            // The label reaches the module as its UTF-8 bytes, with no padding added here.
            module.C_InitToken(slotID, pin, label.getBytes("UTF8"));
        } catch (UnsupportedEncodingException uee) {}
    }

    public Mechanism[] getMechanismList() throws PKCS11Exception
    {   long [] longList = module.C_GetMechanismList(slotID);
        Mechanism[] mechList = new Mechanism[longList.length];
        // Each mechanism code the slot reports becomes one Mechanism, in the order the module
        // returned them.
        for(int i =0; i < longList.length;i++)
            mechList[i] = new Mechanism(longList[i]);
        return mechList;
    }

    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws PKCS11Exception
    {   return new MechanismInfo(module.C_GetMechanismInfo(slotID, mechanism.getMechanismCode()));
    }

    public long getSlotID()
    {   return slotID;
    }

    public TokenInfo getTokenInfo() throws PKCS11Exception
    {   return new TokenInfo(module.C_GetTokenInfo(slotID));
    }

    public String toString()
    {   return null;
    }

    /**
     * The flags are built bit by bit, so passing true for both gives CKF_SERIAL_SESSION |
     * CKF_RW_SESSION, and passing false for both gives 0.
     */
    public Session openSession(boolean serial, boolean readWrite) throws PKCS11Exception
    {   long flags = 0;
        if(serial)
            flags |= PKCS11Constants.CKF_SERIAL_SESSION;
        if(readWrite)
            flags |= PKCS11Constants.CKF_RW_SESSION;
        // No notification callback or application argument is passed, so the module gets null for
        // both.
        long sessionHandle = module.C_OpenSession(slotID, flags, null, null);
        // The new Session keeps this Token and the module handle that C_OpenSession returned.
        return new Session(module, this, sessionHandle);   
    }

    public void closeAllSessions() throws PKCS11Exception 
    {   module.C_CloseAllSessions(slotID);
    }

    public void setAlwaysSensitive(boolean alwaysSensitive)
    {   this.alwaysSensitive = alwaysSensitive;
    }

    public boolean isAlwaysSensitive()
    {   return alwaysSensitive;
    }

    /**
     * The result is (slotID+1) squared times the module's hash, computed as a long and cut to its
     * low 32 bits. For example, slot 2 gives 9 * module.hashCode().
     */
    public int hashCode()
    {   return (int)(((slotID+1) * (slotID+1)) * module.hashCode());
    }
    
    /**
     * Drops the reference to the module.
     */
    protected void finalize() throws Throwable
    {   module = null;
    }
}
