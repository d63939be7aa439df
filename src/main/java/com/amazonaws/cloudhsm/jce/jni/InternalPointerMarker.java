package com.amazonaws.cloudhsm.jce.jni;

/**
 * Marks the constructors that take ownership of a raw native pointer.
 */
/*package*/ enum InternalPointerMarker {
    /** The only marker: the long argument is a raw native pointer. */
    RAW_PTR
}
