/*
 * Holds one attribute as a numeric type and an untyped value. Each typed getter casts the value,
 * so the caller must choose the getter that matches the stored Java type. A mismatch throws
 * ClassCastException, and getLong or getBoolean on a null value throws NullPointerException.
 */
package com.lordara.pkcs.pkcs11.data;

import java.math.BigInteger;

/** 
 *  Corresponds to the PKCS #11 _CK_ATTRIBUTE struct.  Contains an attribute's 
 *  type ID, and it's value.
 */
public class CK_ATTRIBUTE 
{
	public long type;
	public Object value;

    public boolean isNull()
    {   return value == null; 
    }

    public long getLong()
    {   return ((Long)value).longValue();
    }

	public String getString()
	{   return (String)value;
    }

	public boolean getBoolean()
	{   return ((Boolean)value).booleanValue();
    }

    public byte[] getBytes()
    {   return (byte[])value;
    }

    public BigInteger getBigInteger()
    {   try {
            // The bytes are read as an unsigned big-endian magnitude, so {0xFF} gives 255, not -1.
            // A null or non-byte[] value gives null.
            return new BigInteger(1, (byte[])value);
        } catch(Exception e) {
            return null;
        }
    }
	
    public String toString()
	{   StringBuffer buffer = new StringBuffer();
        buffer.append("Attribute Type : 0x"); 
        // The type is printed in hex without leading zeros.
        buffer.append(Long.toString(type, 16)); buffer.append('\n');	
        buffer.append("Attribute Value : ");
		// The value prints through its own toString, so a byte array shows as an array reference
		// rather than its contents.
		buffer.append(value); buffer.append('\n');
        return new String(buffer);
	}
}
