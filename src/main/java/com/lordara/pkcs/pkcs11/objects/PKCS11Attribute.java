package com.lordara.pkcs.pkcs11.objects;

import com.lordara.pkcs.pkcs11.data.CK_ATTRIBUTE;

/**
 * This class represents a PKCS11 attribute.
 *
 */
public class PKCS11Attribute {

	/**
	 * present and sensitive start false, so a new attribute is left out of getCkAttributes until
	 * something marks it present.
	 */
	protected CK_ATTRIBUTE ckAttribute;
	protected boolean present;
	protected boolean sensitive;

	/**
	 * The constructor, which initializes the ckAttribute.
	 *
	 * @param type Sets the ckAttribute.type.
	 */
	public PKCS11Attribute( long type ) {
		ckAttribute = new CK_ATTRIBUTE();
		ckAttribute.type = type;
		// This null stays in place when the token reports the attribute sensitive, because nothing
		// is copied in that case.
		ckAttribute.value = null;
	}

	/**
	 * Returns true if the value is present, which means that it was
	 * input into the object from the actual PKCS11 store.
	 *
	 * @return True if the value is present, false otherwise.
	 */
	public boolean isPresent() { return present; }

	/**
	 * If this attribute is sensitive or not.  This was based on the current
	 * active session.
	 *
	 * @return True if the object is sensitive to the current session, false otherwise.
	 */
	public boolean isSensitive() { return sensitive; }

	/**
	 * Sets the present indicator to tell if the value associated with this
	 * attribute was actually something in the PKCS11 store.
	 *
	 * @param p The boolean value to use.
	 */
	public void setPresent( boolean p ) { present = p; }

	/**
	 * Sets the sensitive indicator.
	 *
	 * @param s The boolean value to use.
	 */
	public void setSensitive( boolean s ) { sensitive = s; }

	/**
	 * Returns the type associated with the CK_ATTRIBUTE for this
	 * PKCS11Attribute instance.
	 *
	 * @return The type for the CK_ATTRIBUTE.
	 */
	public long getType() { return ckAttribute.type; }

	/**
	 * Sets the type to the long value passed in.
	 *
	 * @param type The type to set for the CK_ATTRIBUTE.
	 */
	protected void setType( long type ) { ckAttribute.type = type; }

	/**
	 * Sets the current ckAttribute object with the information present
	 * in the attribute passed in.
	 *
	 * @param a The CK_ATTRIBUTE in which all the attribute info will be copied
	 * from.
	 */
	public void setCkAttribute( CK_ATTRIBUTE a ) {
		// The type is copied too, so afterwards this attribute reports the type of a rather than
		// the constructor's. The value is shared by reference, not cloned.
		ckAttribute.type = a.type;
		ckAttribute.value = a.value;
	}

	/**
	 * Returns the actual CK_ATTRIBUTE being used in this instance.
	 *
	 * @return The CK_ATTRIBUTE instance being used by this PKCS11Attribute instance.
	 */
	public CK_ATTRIBUTE getCkAttribute() {
		// Returns the live instance, so a caller that changes it changes this attribute.
		return ckAttribute;
	}

}
