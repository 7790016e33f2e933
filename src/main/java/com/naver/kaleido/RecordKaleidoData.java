package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;

/**
 * One stored data type: its DATATYPES row and its snapshot.
 */
class RecordKaleidoData {
    OperationId opId;
    CheckPoint cp;
    FullDataState state;
    byte[] snapshot;
    byte[] property;
}
