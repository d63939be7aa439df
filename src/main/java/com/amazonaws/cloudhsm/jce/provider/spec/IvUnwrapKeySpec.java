package com.amazonaws.cloudhsm.jce.provider.spec;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;

import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Parameters for unwrapping a key: the IV and the attributes of the unwrapped key.
 */
public final class IvUnwrapKeySpec implements AlgorithmParameterSpec {
    /** The IV. */
    private final IvParameterSpec ivParameterSpec;

    /** Attributes of the unwrapped key. */
    private final KeyAttributesMap keySpec;

    /**
     * Creates the spec.
     *
     * @param ivParameterSpec the IV
     * @param keySpec attributes of the unwrapped key
     */
    public IvUnwrapKeySpec(IvParameterSpec ivParameterSpec, KeyAttributesMap keySpec) {
        // Neither argument is checked or copied here. A null therefore reaches the cipher as is,
        // and later puts into the same map show through this spec.
        this.ivParameterSpec = ivParameterSpec;
        this.keySpec = keySpec;
    }

    /**
     * Returns the IV.
     *
     * @return the IV
     */
    public IvParameterSpec getIvParameterSpec() {
        return ivParameterSpec;
    }

    /**
     * Returns the attributes of the unwrapped key.
     *
     * @return the attributes
     */
    public KeyAttributesMap getKeySpec() {
        return keySpec;
    }
}
