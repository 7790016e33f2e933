package com.naver.kaleido;

/**
 * Holds one element of a capacity-limited data type. set and remove charge the change in size
 * to the data type.
 */
class CapacityElement {
    private final CapacityLimitedDataType datatype;
    private Object value;

    CapacityElement(CapacityLimitedDataType datatype, Object value) {
        this.datatype = datatype;
        set(value);
    }

    Object get() {
        return value;
    }

    /**
     * Returns the previous value.
     */
    Object set(Object v) {
        Object old = value;
        value = v;
        datatype.capacityChange(old, v);
        return old;
    }

    void remove() {
        set(null);
    }

    CapacityLimitedDataType getDatatype() {
        return datatype;
    }
}
