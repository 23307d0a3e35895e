/*
 * Joins the year, month and day byte arrays into "year-month-day", decoding each with the platform
 * default charset. All three must be non-null.
 */
package com.lordara.pkcs.pkcs11.data;

/** 
 *  Java representation of the PKCS #11 CK_DATE struct.
*/
public class CK_DATE 
{
	public byte[] year;
	public byte[] month;
	public byte[] day;

    public String  toString()
	{   StringBuffer buffer = new StringBuffer(10);
        buffer.append(new String(year)); buffer.append('-');
        buffer.append(new String(month)); buffer.append('-');
        buffer.append(new String(day));
		return new String(buffer);
	}
}
