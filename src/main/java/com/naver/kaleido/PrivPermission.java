/*
 * Internal per-user permissions stored as byte codes 0 to 2. NONE exists here but not in the
 * public Permission enum.
 */
package com.naver.kaleido;

/**
 * Internal per-user permission, stored by its code in an Ace.
 */
class PrivPermission {

    public enum FullPermission {
        NONE(0), READ(1), READ_WRITE(2);

        final byte code;

        FullPermission(int code) {
            this.code = (byte) code;
        }

        static FullPermission fromCode(byte code) {
            for (FullPermission p : values()) {
                if (p.code == code) {
                    return p;
                }
            }
            return null;
        }

        static FullPermission fromPermission(Permission permission) {
            // Any value other than READ_WRITE, including null, maps to READ.
            return permission == Permission.READ_WRITE ? READ_WRITE : READ;
        }
    }
}
