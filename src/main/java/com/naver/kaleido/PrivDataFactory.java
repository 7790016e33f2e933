package com.naver.kaleido;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * Builds data type instances from what storage keeps of them.
 */
class PrivDataFactory {

    static class DataFactory {

        /**
         * A new, empty instance of the given type; the spec gives the element classes and, for an
         * array, the size.
         */
        static KaleidoDataTypeImpl create(FullDataType type, Dtuid dtuid, String key, int clientNum,
                                          FullDataTypeSpec spec, DataProperty prop) {
            switch (type) {
                case INTCNT:
                    return new KaleidoIntCnt(dtuid, key, clientNum, prop);
                case REALCNT:
                    return new KaleidoRealCnt(dtuid, key, clientNum, prop);
                case VARIABLE:
                    return new KaleidoVariable<>(dtuid, key, clientNum, spec.getValueClass(), prop);
                case ARRAY:
                    return new KaleidoArray<>(dtuid, key, clientNum, spec.getSize(), spec.getValueClass(), prop);
                case HASHMAP:
                    return new KaleidoHashMap<>(dtuid, key, clientNum, spec.getKeyClass(), spec.getValueClass(), prop);
                case LINKEDLIST:
                    return new KaleidoLinkedList<>(dtuid, key, clientNum, spec.getValueClass(), prop);
                default:
                    throw new KaleidoRuntimeException("unknown data type " + type);
            }
        }

        /**
         * An independent copy: a new instance with the same type, spec, key, dtuid and client
         * number, a cloned property, and the contents carried over through the snapshot.
         */
        static KaleidoDataTypeImpl clone(KaleidoDataTypeImpl datatype) {
            KaleidoDataTypeImpl clone = create(datatype.getFullType(), datatype.getDtuid(), datatype.getKey(),
                    datatype.getClientNum(), datatype.getFullTypeSpec(), datatype.getProperty().clone());
            clone.setSnapshot(datatype.getSnapshot());
            return clone;
        }
    }
}
