package com.amazonaws.cloudhsm.jce.provider.attributes;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Attributes of a CloudHSM key. Each constant lists the Java types its value may have.
 */
public enum KeyAttribute {
    /** RSA CRT coefficient, as bytes. */
    CRT_COEFFICIENT(byte[].class),

    /** Whether the key may decrypt. */
    DECRYPT(Boolean.class),

    /** Elliptic curve parameters, as DER bytes or an {@link ECParameterSpec}. */
    EC_PARAMS(byte[].class, ECParameterSpec.class),

    /** Elliptic curve public point, as bytes or an {@link ECPoint}. */
    EC_POINT(byte[].class, ECPoint.class),

    /** Whether the key may encrypt. */
    ENCRYPT(Boolean.class),

    /** Whether the key may be extracted from the HSM. */
    EXTRACTABLE(Boolean.class),

    /** Key check value, as bytes. */
    KCV(byte[].class),

    /** Type of the key. */
    KEY_TYPE(KeyType.class),

    /** Label of the key. */
    LABEL(String.class),

    /** RSA modulus, as bytes. */
    MODULUS(byte[].class),

    /** Object class of the key. */
    OBJECT_CLASS(ObjectClassType.class),

    /** RSA prime exponent P, as bytes. */
    PRIME_EXPONENT_P(byte[].class),

    /** RSA prime exponent Q, as bytes. */
    PRIME_EXPONENT_Q(byte[].class),

    /** RSA prime P, as bytes. */
    PRIME_P(byte[].class),

    /** RSA prime Q, as bytes. */
    PRIME_Q(byte[].class),

    /** RSA private exponent, as bytes. */
    PRIVATE_EXPONENT(byte[].class),

    /** RSA public exponent, as bytes. */
    PUBLIC_EXPONENT(byte[].class),

    /** Whether the key may sign. */
    SIGN(Boolean.class),

    /** Key size. */
    SIZE(Integer.class),

    /** Whether the key is kept on the HSM after the session ends. */
    TOKEN(Boolean.class),

    /** Whether the key may unwrap other keys. */
    UNWRAP(Boolean.class),

    /** Key value, as bytes. */
    VALUE(byte[].class),

    /** Whether the key may verify. */
    VERIFY(Boolean.class),

    /** Whether the key may wrap other keys. */
    WRAP(Boolean.class);

    /** Types a value of this attribute may have. */
    private final Class<?>[] valueTypes;

    /**
     * Creates the attribute.
     *
     * @param valueTypes the types a value may have
     */
    KeyAttribute(Class<?>... valueTypes) {
        // Each constant lists one or two types, and isValidValue accepts a value of any of them.
        this.valueTypes = valueTypes;
    }

    /**
     * Tells whether a value is valid for this attribute.
     *
     * @param value the value
     * @return true if the value is non-null and of one of the allowed types
     */
    public boolean isValidValue(Object value) {
        // Null is rejected for every attribute, so put can never set an attribute to null.
        if (value == null) {
            return false;
        }
        // isInstance also accepts subclasses. A byte[] attribute accepts any byte array, including
        // an empty one, since lengths and contents are not checked; a Boolean attribute rejects a
        // string such as "true".
        for (Class<?> valueType : valueTypes) {
            if (valueType.isInstance(value)) {
                return true;
            }
        }
        // An attribute declared with no types would accept no value at all.
        return false;
    }
}
