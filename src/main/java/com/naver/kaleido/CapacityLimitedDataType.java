/*
 * Tracks an approximate byte size for a data type's contents and checks each proposed add or
 * replace against the global limit from Config.Kaleido.getCapacityLimit before it is applied. The
 * overflowWhen checks only measure and compare; they leave the running total alone, which changes
 * only through capacityChange and resetCapacity. When a check fails, the data handler is told of
 * the overflow and true is returned, so a true result means the operation would not fit.
 */
package com.naver.kaleido;

import java.util.Collection;
import java.util.List;

abstract class CapacityLimitedDataType extends PrivKaleidoData.KaleidoDataTypeImpl {

    private int capacity = 0;

    CapacityLimitedDataType(PrivUid.Dtuid id, String key, PrivDataType.FullDataType type,
                            PrivDataTypeSpec.FullDataTypeSpec typeSpec, int clientNum, PrivDataProperty.DataProperty prop) {
        super(id, key, type, typeSpec, clientNum, prop);
    }

    void resetCapacity() {
        capacity = 0;
    }

    boolean overflowWhenAddElement(Object e) {
        if (affordableCapacity(GenericUtil.getSizeInByte(e))) {
            return false;
        } else {
            invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }
    }

    boolean overflowWhenAddElements(Collection<Object> elements) {

        int addedSize = 0;
        for (Object e : elements) {
            addedSize += GenericUtil.getSizeInByte(e);
        }

        if (affordableCapacity(addedSize)) {
            return false;
        } else {
            invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }
    }

    boolean overflowWhenReplaceElement(Object oldE, Object newE) {

        int diff = GenericUtil.getSizeInByte(newE) - GenericUtil.getSizeInByte(oldE);

        if (affordableCapacity(diff)) {
            return false;
        } else {
            invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }
    }

    /**
     * newEs is read at every index of oldEs, so it needs at least as many entries; the summed diff
     * can be negative when the replacements are smaller than what they replace.
     */
    boolean overflowWhenReplaceElements(List<Object> oldEs, List<Object> newEs) {

        int diff = 0;
        for (int i = 0; i < oldEs.size(); i++) {
            diff += GenericUtil.getSizeInByte(newEs.get(i)) - GenericUtil.getSizeInByte(oldEs.get(i));
        }

        if (affordableCapacity(diff)) {
            return false;
        } else {
            invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }
    }

    @Override
    boolean affordableCapacity(int operationCapacity) {
        return operationCapacity + capacity <= Config.Kaleido.getCapacityLimit();
    }

    int getAffordableCapacity() {
        int affordable = Config.Kaleido.getCapacityLimit() - capacity;
        // The limit can be lowered below the current total through setCapacityLimit, so the raw
        // difference may go negative; it is clamped, e.g. limit 150 with capacity 200 gives 0
        // rather than -50.
        return affordable > 0 ? affordable : 0;
    }

    void capacityChange(Object oldE, Object newE) {
        capacity += (GenericUtil.getSizeInByte(newE) - GenericUtil.getSizeInByte(oldE));
    }

    @Override
    public int getCapacityInBytes() {
        return capacity;
    }


}
