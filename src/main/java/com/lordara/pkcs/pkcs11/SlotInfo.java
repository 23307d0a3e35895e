package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_SLOT_INFO;
import com.lordara.pkcs.pkcs11.data.CK_VERSION;

import java.io.UnsupportedEncodingException;

/**
   Contains information about a slot.
   
   <p>
   For the information about slot, see PKCS#11 reference.
   @see Slot 
 */
public class SlotInfo {

  private String slotDescription;
  private String manufacturerId;
  private long flags;
  private CK_VERSION hardwareVersion;
  private CK_VERSION firmwareVersion; 

  /**
      Constructor for internal use.
      @param info representation of CK_SLOT_INFO.
   */
  public SlotInfo(CK_SLOT_INFO info) {
    // A null byte field leaves the string null, which toString() then prints as "null".
    if(info.slotDescription != null) {
      try {
        // Decoded as UTF-8 and trimmed, which strips the blank padding of the fixed-length PKCS#11
        // field. Every Java platform supports UTF8, so the empty catch is not expected to run.
        slotDescription = new String(info.slotDescription, "UTF8").trim();
      } catch (UnsupportedEncodingException uee) { 
      }
    }
    if(info.manufacturerID != null) {
      try {
        manufacturerId = new String(info.manufacturerID, "UTF8").trim();
      } catch (UnsupportedEncodingException uee) { 
      }
    }

    flags = info.flags;
    // The version objects are stored as given, not copied.
    hardwareVersion = info.hardwareVersion;
    firmwareVersion = info.firmwareVersion;
  }

  /** Gets the slot description. 
      <p>
      The slot description is retrieved
      from the UTF8 string.
   */
  public String getSlotDescription() { return slotDescription; }

  /** Gets the manufacturer of the slot. 
      <p>
      The manufacturer id is retrieved
      from the UTF8 string.
   */
  public String getManufacturerID() { return manufacturerId; }

  /** Gets the flags of the slot. */
  public long getFlags() { return flags; }

  /** Checking the flag to decide if Token is present on the slot. */
  public boolean isTokenPresent() {
    // Each check tests one bit: 0x1 token present, 0x2 removable, 0x4 hardware slot.
    return (flags & 1L) != 0;
  }

  /** Checking the flag to decide if the Token is removeable or not. */
  public boolean isRemovable() {
    return (flags & 2L) != 0;
  }

  /** Checking the flag to decide if the slot is a hardware slot. */
  public boolean isHardwareSlot() {
    return (flags & 4L) != 0;
  }

  /** Returns a string representation of this SlotInfo object. */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Description : "); sb.append(slotDescription); sb.append('\n');
    sb.append("Manufacturer ID : "); sb.append(manufacturerId); 
    sb.append('\n');
    // Printed in lowercase hex without leading zeros; for example, flags 5 prints "0x5".
    sb.append("Flags : 0x"); sb.append(Long.toString(flags, 16)); 
    sb.append('\n');
    sb.append("Hardware Version : "); sb.append(hardwareVersion); 
    sb.append('\n');
    sb.append("Firmware Version : "); sb.append(firmwareVersion); 
    sb.append('\n');

    return new String(sb);
  }

}
