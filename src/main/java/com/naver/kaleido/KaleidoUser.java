package com.naver.kaleido;

import com.naver.kaleido.PrivUid.Dtuid;

/**
 * A user of the Kaleido server, known by its uid.
 */
public class KaleidoUser {
    private Dtuid uid;

    public KaleidoUser() {
    }

    Dtuid getUid() {
        return uid;
    }

    void setUid(Dtuid uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return String.valueOf(uid);
    }
}
