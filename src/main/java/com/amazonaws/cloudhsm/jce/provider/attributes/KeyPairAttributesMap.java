package com.amazonaws.cloudhsm.jce.provider.attributes;

import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Attributes of a key pair: one map for the public key and one for the private key.
 */
public class KeyPairAttributesMap implements AlgorithmParameterSpec {
    /** Attributes of the public key. */
    private final KeyAttributesMap publicAttributes;

    /** Attributes of the private key. */
    private final KeyAttributesMap privateAttributes;

    /**
     * Creates the maps holding the key-pair defaults of a profile.
     *
     * @param profile the profile
     */
    public KeyPairAttributesMap(KeyAttributePermissiveProfile profile) {
        // Copied through the package constructor, so the profile defaults are not checked with
        // isValidValue.
        this.publicAttributes = new KeyAttributesMap(profile.publicDefaults);
        this.privateAttributes = new KeyAttributesMap(profile.privateDefaults);
    }

    /**
     * Creates the maps holding copies of the given attributes.
     *
     * @param publicAttributes attributes of the public key
     * @param privateAttributes attributes of the private key
     * @throws AddAttributeException if a value is not valid
     */
    public KeyPairAttributesMap(KeyAttributesMap publicAttributes, KeyAttributesMap privateAttributes)
        throws AddAttributeException {
        // Copied through putAll, so later changes to the passed maps do not affect this object. A
        // null argument throws NullPointerException.
        this.publicAttributes = new KeyAttributesMap();
        this.publicAttributes.putAll(publicAttributes);
        this.privateAttributes = new KeyAttributesMap();
        this.privateAttributes.putAll(privateAttributes);
    }

    /**
     * Returns the public key attributes; changes to it change this object.
     *
     * @return the public key attributes
     */
    public KeyAttributesMap getPublic() {
        return publicAttributes;
    }

    /**
     * Returns the private key attributes; changes to it change this object.
     *
     * @return the private key attributes
     */
    public KeyAttributesMap getPrivate() {
        return privateAttributes;
    }

    /**
     * Puts the public and private attributes of another key-pair map into this one.
     *
     * @param other the other map
     * @throws AddAttributeException if a value is not valid
     */
    public void putAll(KeyPairAttributesMap other) throws AddAttributeException {
        // If a public value fails, the private map is left unchanged; if a private value fails,
        // the public values are already added.
        publicAttributes.putAll(other.getPublic());
        privateAttributes.putAll(other.getPrivate());
    }
}
