package com.naver.kaleido;

/**
 * The element types of a data type, as getTypeSpec() returns them.
 */
public interface DataTypeSpec {
}
