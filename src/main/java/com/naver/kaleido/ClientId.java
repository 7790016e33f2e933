/*
 * Identifies a client by a Cuid plus a number and also carries its local key, an optional server
 * key, its owner Dtuid and the owner's type. Equality and hashing look only at num and the Cuid,
 * so two instances that differ in key, localKey or owner still count as equal. A cached log header
 * is built from the instance at construction and rebuilt whenever num changes.
 */
package com.naver.kaleido;

import java.util.Arrays;

final class ClientId implements Comparable<ClientId> {

    private PrivUid.Cuid cuid;
    private int num;
    private String localKey;
    private Integer key;

    /**
     * Sentinel num for a client that has no number yet; isAssigned tests against it and
     * createLocal starts with it.
     */
    public static final int NOT_ASSIGNED = Integer.MIN_VALUE;
    private PrivUid.Dtuid owner;
    private UserType ownerType;
    private LogUtils.LogHeader headL;

    public ClientId(PrivUid.Cuid cuid, int num, String localKey, Integer key, PrivUid.Dtuid owner, UserType userType) {
        this.cuid = cuid;
        this.num = num;
        this.localKey = localKey;
        this.key = key;
        this.owner = owner;
        this.ownerType = userType;
        this.headL = new LogUtils.LogHeader(this);
    }

    public ClientId(PrivUid.Cuid cuid, int num, String localKey, UserType userType) {
        this(cuid, num, localKey, null, PrivUid.Dtuid.nullOne, userType);
    }

    public ClientId(int num, UserType userType) {
        this(new PrivUid.Cuid(), num, "", null, PrivUid.Dtuid.nullOne, userType);
    }

    static ClientId createLocal(String localKey, UserType userType) {

        // A local client gets a fresh Cuid, no server key and the Dtuid.nullOne owner until those
        // are set later.
        return new ClientId(new PrivUid.Cuid(), NOT_ASSIGNED, localKey, null, PrivUid.Dtuid.nullOne, userType);
    }

    public PrivUid.Cuid getCuid() {
        return this.cuid;
    }

    public byte[] getBytesCuid() {
        return this.cuid.toBytes();
    }

    public int getNum() {
        return this.num;
    }

    public void setNum(int num) {
        this.num = num;
        // The header is derived from this object, so it has to be rebuilt to pick up the new num.
        this.headL = new LogUtils.LogHeader(this);
    }

    public String toHexString() {
        return Integer.toHexString(this.num);
    }

    public String headL() {
        return this.headL.get();
    }

    public boolean equals(Object other) {

        if (!(other instanceof ClientId)) {
            return false;
        }

        ClientId s = (ClientId) other;

        // Cuids are compared by their byte form rather than by reference or by their own equals.
        return (this.num == s.num && Arrays.equals(this.cuid.toBytes(),
                s.getBytesCuid()));
    }

    @Override
    public int compareTo(ClientId o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Upper-case hex, unlike toHexString: num 255 prints here as [FF:...] but there as ff.
        return "[" + String.format("%X", this.num) + ":" + this.cuid.toString() + "]";
    }

    public String getStringCuid() {
        return this.cuid.toString();
    }

    public String getLocalKey() {
        return this.localKey;
    }

    public Integer getKey() {
        return this.key;
    }

    public void setCuid(PrivUid.Cuid cuid) {
        this.cuid = cuid;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public PrivUid.Dtuid getOwner() {
        return this.owner;
    }

    public void setOwner(PrivUid.Dtuid owner) {
        this.owner = owner;
    }

    public UserType getOwnerType() {
        return this.ownerType;
    }

    public boolean isAssigned() {
        return this.num != NOT_ASSIGNED;
    }

    public int hashCode() {

        int result = 355;
        result = result * 37 + cuid.hashCode();
        result = result * 37 + num;

        return result;
    }
}
