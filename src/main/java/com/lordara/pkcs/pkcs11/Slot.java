package com.lordara.pkcs.pkcs11;

/**
   Provides information about a slot to a user.
   The slot does not expire until it is finalized.
 */
public class Slot {
  protected PKCS11 module;
  protected long slotID;

  /** 
      Constructs a Slot object.
      
      @param mod the PKCS11 instance that is used for querying slot information.
      @param slotId the slot ID that identifies a slot.
   */
  protected Slot(PKCS11 mod, long slotId) {
    module = mod;
    slotID = slotId;
  }

  /**
   * Slots are equal when they have the same ID and equal modules.
   */
  public boolean equals(Object o) {
    if(o instanceof Slot) {
      Slot that = (Slot)o;
      if(slotID != that.slotID) return false;
      return module.equals(that.module);
    }
    return false;
  }

  /** Built from the same fields as equals, so equal slots hash alike. */
  public int hashCode() {
    return (int)(slotID ^ (slotID >>> 32)) ^ module.hashCode();
  }

  /** Get the ID of this slot. */
  public long getSlotID() { return slotID; }

  /** Get the slot information. */
  public SlotInfo getSlotInfo() throws PKCS11Exception {
    return new SlotInfo(module.C_GetSlotInfo(slotID));
  }

  /** Get the token found in the slot. */
  public Token getToken() throws PKCS11Exception {
    // A new Token is built on every call. No instance is cached.
    return new Token(module, slotID);
  }

  public String toString() {
    return null;
  }

  protected void finalize() throws Throwable {
    // Drops the module reference. Slot queries made afterwards have no module.
    module = null;
  }

}
