/*
 * Holds the handle, label, ID bytes and key type of one PKCS#11 private key in final fields.
 * toString renders them for logging, with the ID as uppercase hex and the key type as a name taken
 * from the PKCS#11 wrapper constants.
 */
package org.evsazo.crypto;

import sun.security.pkcs11.wrapper.PKCS11Constants;

class PrivateKeyInfo {
    public final long handle;
    public final String label;
    public final byte[] id;
    public final long keyType;

    public PrivateKeyInfo(long handle, String label, byte[] id, long keyType) {
        this.handle = handle;
        this.label = label;
        this.id = id;
        this.keyType = keyType;
    }

    /**
     * Marks a key type that could not be read; keyTypeToString prints it as UNREADABLE rather than
     * as a number.
     */
    public static final long CKK_UNKNOWN = -1L;

    private static String keyTypeToString(long keyType) {
        if (keyType == CKK_UNKNOWN) {
            return "UNREADABLE";
        } else if (keyType == PKCS11Constants.CKK_RSA) {
            return "RSA";
        } else if (keyType == PKCS11Constants.CKK_EC) {
            return "EC";
        } else if (keyType == PKCS11Constants.CKK_DSA) {
            return "DSA";
        } else {
            return "UNKNOWN(" + keyType + ")";
        }
    }

    /**
     * Each output byte comes from two hex digits, so "0AFF" gives {0x0A, (byte)0xFF}. An odd
     * length throws at the last substring, and a non-hex digit throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return out;
    }

    /**
     * %02X prints each byte as its unsigned value, padded to two digits, so -1 becomes FF. A null
     * array yields the text null.
     */
    public static String bytesToHex(byte[] b) {
        if (null == b) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "PrivateKey[handle=" + handle + ", label='" + label
                + "', id=" + bytesToHex(id) + ", keyType=" + keyTypeToString(keyType) + "]";
    }
}
