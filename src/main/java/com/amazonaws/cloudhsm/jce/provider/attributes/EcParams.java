package com.amazonaws.cloudhsm.jce.provider.attributes;

/**
 * Encoded elliptic curve parameters for {@link KeyAttribute#EC_PARAMS}.
 */
public final class EcParams {
    /** Not instantiable. */
    private EcParams() {}

    /** DER encoding of the Ed25519 curve OID 1.3.101.112. */
    public static final byte[] EC_CURVE_ED25519 = {0x06, 0x03, 0x2B, 0x65, 0x70};
}
