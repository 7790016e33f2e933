package com.naver.kaleido;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The 12-byte header of every message: version, request number, client number and body length,
 * big-endian. A request's version holds the feature version in its high byte and the protocol
 * version in its low byte; a reply's is the protocol version alone.
 */
class RequestHeader {
    short versionNum;
    short requestNum;
    int clientNum;
    int requestLen;

    RequestHeader(short versionNum, short requestNum, int clientNum, int requestLen) {
        this.versionNum = versionNum;
        this.requestNum = requestNum;
        this.clientNum = clientNum;
        this.requestLen = requestLen;
    }

    static short createRequestVersion(byte featureVersion, byte protocolVersion) {
        return (short) ((featureVersion << 8) | (protocolVersion & 0xff));
    }

    /**
     * Throws IOException when fewer than 12 bytes are given.
     */
    static RequestHeader decode(byte[] encoded) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
        return new RequestHeader(in.readShort(), in.readShort(), in.readInt(), in.readInt());
    }

    void copy(RequestHeader other) {
        versionNum = other.versionNum;
        requestNum = other.requestNum;
        clientNum = other.clientNum;
        requestLen = other.requestLen;
    }

    byte getProtocolVersion() {
        return (byte) versionNum;
    }

    byte getFeatureVersion() {
        return (byte) (versionNum >> 8);
    }
}
