/*
 * Holds the key size range and flag bits of one mechanism as copied from a CK_MECHANISM_INFO, and
 * classifies the mechanism by testing those bits.
 */
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.data.CK_MECHANISM_INFO;

public class MechanismInfo implements PKCS11Constants {
    private long minKeySize;
    private long maxKeySize;
    private long flags;

    public MechanismInfo(CK_MECHANISM_INFO info) {
        minKeySize = info.ulMinKeySize;
        maxKeySize = info.ulMaxKeySize;
        flags = info.flags;
    }

    public long getMinKeySize() {
        return minKeySize;
    }

    public long getMaxKeySize() {
        return maxKeySize;
    }

    public long getFlags() {
        return flags;
    }

    public boolean isCipher() {
        // Either bit is enough, so a mechanism that reports only decryption still counts as a
        // cipher.
        if ((flags & (CKF_DECRYPT | CKF_ENCRYPT)) != 0) {
            return true;
        }
        return false;
    }

    public boolean isMessageDigest() {
        if ((flags & CKF_DIGEST) != 0) {
            return true;
        }
        return false;
    }

    public boolean isSignature() {
        // Likewise, a mechanism that can only verify, or only sign, counts as a signature
        // mechanism. The three tests are independent, so one mechanism can pass several of them.
        if ((flags & (CKF_VERIFY | CKF_SIGN)) != 0) {
            return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Min Key Size : ");
        buffer.append(minKeySize);
        buffer.append('\n');
        buffer.append("Max Key Size : ");
        buffer.append(maxKeySize);
        buffer.append('\n');
        buffer.append("Flags : 0x");
        buffer.append(Long.toString(flags, 16));
        buffer.append('\n');
        return new String(buffer);
    }
}
