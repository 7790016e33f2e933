/*
 * Holds one access entry as a raw permission code plus the time of its last change. The code can
 * come from either FullPermission or PublicPermission. Entries merge last-writer-wins through
 * update, and equality covers both the code and the timestamp.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivTimestamp.Timestamp;

/**
 * One access entry: a permission code and the time it was set.
 */
class PrivKaleidoAce {

    public static class Ace implements Cloneable {
        private byte code;
        private Timestamp ts;

        /**
         * Starts at Timestamp.oldest until the operation that carries it stamps it.
         */
        public Ace(PublicPermission permission) {
            this(permission, Timestamp.oldest);
        }

        public Ace(FullPermission permission) {
            this(permission, Timestamp.oldest);
        }

        public Ace(PublicPermission permission, Timestamp ts) {
            this(permission.getCode(), ts);
        }

        public Ace(FullPermission permission, Timestamp ts) {
            this(permission.code, ts);
        }

        private Ace(byte code, Timestamp ts) {
            this.code = code;
            this.ts = ts;
        }

        public byte getCode() {
            return code;
        }

        public Timestamp getTimestamp() {
            return ts;
        }

        public void setTimestamp(Timestamp ts) {
            this.ts = ts;
        }

        public boolean update(PublicPermission permission, Timestamp ts) {
            return update(permission.getCode(), ts);
        }

        public boolean update(FullPermission permission, Timestamp ts) {
            return update(permission.code, ts);
        }

        /**
         * Last writer wins: only a strictly newer timestamp changes the entry.
         */
        private boolean update(byte code, Timestamp ts) {
            // A tie does not replace the entry: an update with a timestamp equal to the current
            // one returns false, so applying the same change twice changes nothing. An entry still
            // at Timestamp.oldest accepts any newer stamp.
            if (this.ts.compareTo(ts) < 0) {
                this.code = code;
                this.ts = ts;
                return true;
            }
            return false;
        }

        @Override
        public Ace clone() {
            // The new Ace gets the same Timestamp reference, so the clone and the original share
            // that object.
            return new Ace(code, ts);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Ace && ((Ace) o).code == code && ((Ace) o).ts.equals(ts);
        }

        @Override
        public int hashCode() {
            return 31 * code + ts.hashCode();
        }

        @Override
        public String toString() {
            // Prints the numeric code followed by "@" and the timestamp, not a permission name.
            return code + "@" + ts;
        }
    }
}
