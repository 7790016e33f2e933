/*
 * Bundles a data type, a result Code and a formatted message for state notifications. Each
 * constructor fills the Code's format template with a fixed argument order, so a Code must be
 * paired with the constructor whose arguments match its placeholders. The static create methods
 * only cast the implementation to the requested type.
 */
package com.naver.kaleido;

public final class OnState<T extends KaleidoDataType> {
    private final T data;
    private final Code code;
    private final String message;
      
    OnState(T data, Code code, String message) {
        this.data = data;
        this.code = code;
        // data must be non-null, since its key and type are read while formatting. The arguments
        // go in the order key, type name, message, which fits templates with three %s such as
        // ERR_ATTACH_FAIL, and templates with fewer placeholders ignore the extra arguments.
        this.message = String.format(code.getMessage(), data.getKey(), data.getType().name(), message);
    }
    
    OnState(T data, Code code) {
        this.data = data;
        this.code = code;
        // Only the key and type name are supplied, so a template with a third %s, such as
        // ERR_ATTACH_FAIL, throws MissingFormatArgumentException here.
        this.message = String.format(code.getMessage(), data.getKey(), data.getType().name());
    }
    
    OnState(T data, Code code, int capacityLimit) {
        this.data = data;
        this.code = code;
        // The order is capacity, then key, to fit ERR_CAPACITY_OVERFLOW: a limit of 1024 on key
        // "k" yields [ERROR] the capacity limit (1024 bytes) of "k" is overflowed. A template that
        // starts with %s would print the number as text instead.
        this.message = String.format(code.getMessage(), capacityLimit, data.getKey());
    }

    /**
     * clazz is never read and only fixes W; the cast to W is unchecked, so a wrong class fails
     * later, wherever the data is used as a W.
     */
    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> 
    OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, Code code, String message, Class<W> clazz) {
        return new OnState<>((W) data, code, message);
    }

    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> 
    OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, Code code, Class<W> clazz) {
        return new OnState<>((W) data, code);
    }
    
    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> 
    OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, Code code, int capacityLimit, Class<W> clazz) {
        return new OnState<>((W) data, code, capacityLimit);
    }
    
    public T getData() {
        return data;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
        
    public static enum Code implements ResultCode {
        OK_LOAD                 ("[OK] \"%s\" (%s) is loaded from the local storage.", true),
        OK_ATTACH               ("[OK] \"%s\" (%s) is attached.", true),
        OK_DETACH               ("[OK] \"%s\" (%s) is detached.", true),
        OK_DELETE               ("[OK] \"%s\" (%s) is deleted.", true),
        ERR_CREATE_KEY_CONFLICT ("[ERROR] Fail to create \"%s\" (%s); the key has been already used by another KaleidoDataType", false),
        ERR_DELETED_UNTRACEABLY ("[ERROR] \"%s\" (%s) is deleted untraceably; it might be deleted in the dashboard or long long time ago.", false),
        ERR_ATTACH_FAIL         ("[ERROR] Fail to attach \"%s\" (%s); %s ", false),
        ERR_NO_PROPER_AUTHORITY ("[ERROR] the user has no proper authority for \"%s\" (%s); %s ", false),
        ERR_CAPACITY_OVERFLOW   ("[ERROR] the capacity limit (%d bytes) of \"%s\" is overflowed", false),
        ERR_OPERATION_SIZE_LIMIT_EXCEEDED("[ERROR] fail to apply an operation to \"%s\" because of the operation size limit", false),
        ERR_DISK_EXCEPTION      ("[ERROR] Disk error on \"%s\"", false),
        ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION("[ERROR] \"%s\" becomes MEMORY_ONLY due to sync corruption.", false);
                
        private boolean isOk;
        private String message;
        
        /**
         * okOrErr is true for each OK_ code and false for every ERR_ code, and isError returns its
         * negation.
         */
        private Code(String msg, boolean okOrErr) {
            this.message = msg;
            this.isOk = okOrErr;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public boolean isError() {
            return !isOk;
        }

        @Override
        public boolean isOk() {
            return isOk;
        }
    }
}
