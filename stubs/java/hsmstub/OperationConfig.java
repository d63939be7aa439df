package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.OperationType;

/** Stand-in for the native side of jni.OperationConfig (see {@link Hsm}). */
final class OperationConfig {
    private OperationConfig() {
    }

    static int do_getOperationType(long operationConfig) {
        return Hsm.get(operationConfig, OperationType.class).getValue();
    }

    static void do_delete(long operationConfig) {
        Hsm.free(operationConfig);
    }
}
