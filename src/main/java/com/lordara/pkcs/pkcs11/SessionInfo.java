package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_SESSION_INFO;

/**
   Contains information about a session.
   @see Session
 */
public class SessionInfo {
  private long slotId;
  private long state;
  private long flags;
  private long deviceError;

  /**
     Constructor for internal use.
   */
  public SessionInfo(CK_SESSION_INFO session) {
    // All four values are copied out, so this object keeps no reference to session.
    slotId = session.slotID;
    state = session.state;
    flags = session.flags;
    deviceError = session.ulDeviceError;
  }

  /** Gets the slot ID. */
  public long getSlotID() { 
    return slotId; 
  }
  
  /** Gets state of this session (read/write or read-only). */
  public long getState() { 
    return state; 
  }
  
  /** Gets session flags. */
  public long getFlags() { 
    return flags; 
  }
  
  public long getDeviceError() { 
    return deviceError; 
  }

  /** Returns a string representation of this SessionInfo object. */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    sb.append("Slot ID : "); sb.append(slotId); sb.append('\n');
    
    sb.append("State : ");
    // States 0 to 4 get a name. Any other value prints "Unknown".
    if(state == 0L) 
      sb.append("Read Only Public Session");
    else if(state == 1L) 
      sb.append("Read Only User Functions");
    else if(state == 2L) 
      sb.append("Read/Write Public Session");
    else if(state == 3L) 
      sb.append("Read/Write User Functions");
    else if(state == 4L) 
      sb.append("Read/Write Security Officer Functions");
    else 
      sb.append("Unknown");
    sb.append('\n');

    sb.append("Flags : ");
    // Each set bit adds its name. With neither bit set, the line stays empty.
    if((flags & PKCS11Constants.CKF_RW_SESSION) != 0) 
      sb.append("CKF_RW_SESSION" + '\t');
    if((flags & PKCS11Constants.CKF_SERIAL_SESSION) != 0) 
      sb.append("CKF_SERIAL_SESSION");
    sb.append('\n');

    sb.append("Device Error : "); 
    sb.append(deviceError); sb.append('\n');

    return new String(sb);
  }

}
