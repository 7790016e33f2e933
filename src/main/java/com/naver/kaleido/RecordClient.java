package com.naver.kaleido;

/**
 * One stored client: its CLIENTS row, with the id already built.
 */
class RecordClient {
    ClientId cid;
    long createTime;
    long accessTime;
    int state;
}
