/*
 * Copies a CK_TOKEN_INFO struct into plain Java fields once, in the constructor. The four text
 * fields are decoded from UTF-8 and trimmed, the counters and versions are copied as they are, and
 * the token clock, when there is one, is parsed into a Date. Nothing changes after construction.
 * The getters return the stored values, and toString lays them out one per line.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_TOKEN_INFO;
import com.lordara.pkcs.pkcs11.data.CK_VERSION;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *  Corresponds to the pkcs 11 _CK_TOKEN_INFO struct,
 *  relays information about a Token.
 */
public class TokenInfo 
{
    /**
     * This and the next three text fields stay null when the struct's byte array is null.
     */
    private String label;
    private String manufacturerID;
    private String model;
    private String serialNumber;  
    /**
     * The raw CKF_ bit mask. getFlag tests bits in it, and the constructor checks the clock bit
     * before it reads utcTime.
     */
    private long flags;  
    private long maxSessionCount;  
    private long sessionCount;  
    private long maxRwSessionCount;  
    private long rwSessionCount;  
    private long maxPinLen;  
    private long minPinLen;  
    private long totalPublicMemory;  
    private long freePublicMemory;  
    private long totalPrivateMemory;  
    private long freePrivateMemory;  
    private CK_VERSION hardwareVersion;  
    private CK_VERSION firmwareVersion;
    /**
     * Null unless the token reports a clock and its time string parses.
     */
    private Date utcTime; 

    public TokenInfo(CK_TOKEN_INFO info)
    {
        if( info.label != null )
        {
            try {
                // trim removes the padding of spaces and other control characters at both ends of
                // the fixed-width field.
                label = new String(info.label, "UTF8").trim();
            } catch( UnsupportedEncodingException uee) 
            {}
        }
        if( info.manufacturerID != null )
        {
            try {
                manufacturerID = new String(info.manufacturerID, "UTF8").trim();
            } catch( UnsupportedEncodingException uee) 
            {}
        }
        if( info.model != null )
        {
            try {
                model = new String(info.model, "UTF8").trim();
            } catch( UnsupportedEncodingException uee) 
            {} 
        }
        if( info.serialNumber != null )
        {
            try {
                serialNumber = new String(info.serialNumber, "UTF8").trim();
            } catch( UnsupportedEncodingException uee) 
            {}
        }
        // The numeric fields are copied without any range check, so a value the token reports as
        // unavailable passes through unchanged.
        flags = info.flags;
        maxSessionCount = info.ulMaxSessionCount;
        sessionCount = info.ulSessionCount;
        maxRwSessionCount = info.ulMaxRwSessionCount;
        rwSessionCount = info.ulRwSessionCount;
        maxPinLen = info.ulMaxPinLen;
        minPinLen = info.ulMinPinLen;
        totalPublicMemory = info.ulTotalPublicMemory;
        freePublicMemory = info.ulFreePublicMemory;
        totalPrivateMemory = info.ulTotalPrivateMemory;
        freePrivateMemory = info.ulFreePrivateMemory;
        hardwareVersion = info.hardwareVersion;
        firmwareVersion = info.firmwareVersion;
        // Only a token with a clock (CKF_CLOCK_ON_TOKEN, 0x40) gives its time, as the characters
        // "YYYYMMDDhhmmss00" in UTC; the last two are reserved.
        if( (flags & 0x40L) != 0 && info.utcTime != null )
        {
            try {
                // The pattern covers only the first 14 characters. parse(String) reads from the
                // start and ignores trailing text, so the two reserved characters never cause a
                // failure.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                // Without the UTC zone, the characters would be read in the JVM's default zone and
                // would give a Date at the wrong instant.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // If parsing fails, utcTime stays null, which is the same result as a token
                // without a clock.
                utcTime = format.parse(new String(info.utcTime, "US-ASCII"));
            } catch( UnsupportedEncodingException | ParseException e )
            {}
        }
    }

    public String getLabel()
    {   return label;
    }

    public String getManufacturerID()
    {   return manufacturerID;
    }

    public String getModel()
    {   return model;
    }

    public String getSerialNumber()
    {   return serialNumber;
    }
    
    /**
     * The result is true when any bit of the mask is set. For example, getFlag(0x40) reports
     * whether the token has a clock.
     */
    public boolean getFlag( long bit )
    {   return (flags & bit) != 0;
    }

    public long getMaxSessionCount()
    {   return maxSessionCount;
    }

    public long getSessionCount()
    {   return sessionCount;
    }

    public long getMaxRWSessionCount()
    {   return maxRwSessionCount;
    }

    public long getRWSessionCount()
    {   return rwSessionCount;
    }

    public long getMaxPINLen()
    {   return maxPinLen;
    }

    public long getMinPINLen()
    {   return minPinLen;
    }

    public long getTotalPublicMemory()
    {   return totalPublicMemory;
    }

    public long getFreePublicMemory()
    {   return freePublicMemory;
    }

    public long getTotalPrivateMemory()
    {   return totalPrivateMemory;
    }

    public long getFreePrivateMemory()
    {   return freePrivateMemory;
    }

    /**
     * Returns null when the token has no clock or its time could not be parsed.
     */
    public Date getUTCTime()
    {   return utcTime;
    }

    public String toString()
    {   StringBuffer buffer = new StringBuffer();
        buffer.append("Label : "); buffer.append(label); buffer.append('\n');
        buffer.append("Manufacturer ID : "); buffer.append(manufacturerID); buffer.append('\n');
        buffer.append("Model : "); buffer.append(model); buffer.append('\n');
        buffer.append("Serial Number : "); buffer.append(serialNumber); buffer.append('\n');
        // The flags are printed in hex without leading zeros, so the mask 0x440 prints as "0x440".
        buffer.append("Flags : 0x"); buffer.append(Long.toString(flags, 16)); buffer.append('\n');
        buffer.append("Session Count : ");
        // Counts are printed as current/max, for example "3/10".
        buffer.append(sessionCount); buffer.append('/');
        buffer.append(maxSessionCount); buffer.append('\n');
        buffer.append("R/W Session Count : ");
        buffer.append(rwSessionCount); buffer.append('/');
        buffer.append(maxRwSessionCount); buffer.append('\n');
        buffer.append("PIN Length : ");
        buffer.append(minPinLen); buffer.append(" - "); 
        buffer.append(maxPinLen); buffer.append(" characters\n");
        buffer.append("Public Memory : ");
        buffer.append(freePublicMemory); buffer.append(" Bytes of ");
        buffer.append(totalPublicMemory); buffer.append(" Bytes Available\n");
        buffer.append("Private Memory : ");
        buffer.append(freePrivateMemory); buffer.append(" Bytes of ");
        buffer.append(totalPrivateMemory); buffer.append(" Bytes Available\n");
        buffer.append("Hardware Version : "); 
        // The versions print through CK_VERSION's own toString, or as "null" when absent. The UTC
        // time is not part of this text.
        buffer.append(hardwareVersion); buffer.append('\n');
        buffer.append("Firmware Version : ");
        buffer.append(firmwareVersion); buffer.append('\n');
        return new String( buffer );
    }
}
