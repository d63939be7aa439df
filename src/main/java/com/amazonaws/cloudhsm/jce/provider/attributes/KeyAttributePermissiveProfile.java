package com.amazonaws.cloudhsm.jce.provider.attributes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Permissive default attributes for keys the provider creates.
 */
public enum KeyAttributePermissiveProfile {
    /** Defaults for a single (secret) key; the key-pair defaults are empty. */
    KEY_CREATION(
        new Object[] {KeyAttribute.TOKEN, false, KeyAttribute.EXTRACTABLE, true,
            KeyAttribute.ENCRYPT, true, KeyAttribute.DECRYPT, true, KeyAttribute.WRAP, true,
            KeyAttribute.UNWRAP, true, KeyAttribute.SIGN, true, KeyAttribute.VERIFY, true},
        new Object[] {},
        new Object[] {}),

    /** Defaults for a key pair; the single-key defaults are empty. */
    KEY_PAIR_CREATION(
        new Object[] {},
        new Object[] {KeyAttribute.TOKEN, false, KeyAttribute.ENCRYPT, true,
            KeyAttribute.VERIFY, true, KeyAttribute.WRAP, true},
        new Object[] {KeyAttribute.TOKEN, false, KeyAttribute.EXTRACTABLE, true,
            KeyAttribute.DECRYPT, true, KeyAttribute.SIGN, true, KeyAttribute.UNWRAP, true});

    /** Single-key defaults. */
    /*package*/ final Map<KeyAttribute, Object> keyDefaults;

    /** Public key defaults of a key pair. */
    /*package*/ final Map<KeyAttribute, Object> publicDefaults;

    /** Private key defaults of a key pair. */
    /*package*/ final Map<KeyAttribute, Object> privateDefaults;

    /**
     * Creates the profile from attribute/value pairs.
     *
     * @param key single-key defaults
     * @param publicKey public key defaults
     * @param privateKey private key defaults
     */
    KeyAttributePermissiveProfile(Object[] key, Object[] publicKey, Object[] privateKey) {
        // Each array alternates attribute and value. An odd length makes toMap throw while the
        // enum is initialized, which fails loading of this class.
        this.keyDefaults = toMap(key);
        this.publicDefaults = toMap(publicKey);
        this.privateDefaults = toMap(privateKey);
    }

    /**
     * Builds an unmodifiable map from attribute/value pairs.
     *
     * @param pairs attributes at even indexes, each followed by its value
     * @return the map
     */
    private static Map<KeyAttribute, Object> toMap(Object[] pairs) {
        // EnumMap orders entries by KeyAttribute declaration order, not the order of the pairs; a
        // repeated attribute keeps its last value.
        final Map<KeyAttribute, Object> map = new EnumMap<>(KeyAttribute.class);
        for (int i = 0; i < pairs.length; i += 2) {
            // The cast throws ClassCastException if an even index holds anything but a
            // KeyAttribute. Values are not checked with isValidValue here.
            map.put((KeyAttribute) pairs[i], pairs[i + 1]);
        }
        // Unmodifiable so the defaults shared by this constant cannot change; callers get copies
        // through the getters below.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns a new map holding the single-key defaults.
     *
     * @return the defaults
     */
    public KeyAttributesMap getKeyDefaultsMap() {
        // Each call returns a new map, so changes to it do not reach the profile.
        return new KeyAttributesMap(this);
    }

    /**
     * Returns a new key-pair map holding the key-pair defaults.
     *
     * @return the defaults
     */
    public KeyPairAttributesMap getKeyPairDefaultsMap() {
        return new KeyPairAttributesMap(this);
    }
}
