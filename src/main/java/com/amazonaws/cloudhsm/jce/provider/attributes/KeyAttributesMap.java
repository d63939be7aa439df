package com.amazonaws.cloudhsm.jce.provider.attributes;

import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeExceptionCause;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Attributes of one key, used to generate, import, unwrap or find keys.
 * Every value is checked against its attribute when it is put.
 */
public class KeyAttributesMap implements AlgorithmParameterSpec, KeySpec {
    /** The attributes and their values. */
    private final Map<KeyAttribute, Object> attributes = new EnumMap<>(KeyAttribute.class);

    /**
     * Creates an empty map.
     */
    public KeyAttributesMap() {
    }

    /**
     * Creates a map holding the single-key defaults of a profile.
     *
     * @param profile the profile
     */
    public KeyAttributesMap(KeyAttributePermissiveProfile profile) {
        // Goes through the package constructor, so the profile defaults are copied in without
        // isValidValue checks.
        this(profile.keyDefaults);
    }

    /**
     * Creates a map holding a copy of the given values, which are taken as valid.
     *
     * @param values the values
     */
    /*package*/ KeyAttributesMap(Map<KeyAttribute, Object> values) {
        // The entries are copied, so later changes to either map do not reach the other. This path
        // bypasses put and its checks.
        attributes.putAll(values);
    }

    /**
     * Sets the value of an attribute.
     *
     * @param attribute the attribute
     * @param value its value
     * @throws AddAttributeException if the attribute is null or the value is not valid for it
     */
    public void put(KeyAttribute attribute, Object value) throws AddAttributeException {
        // A null attribute ends here as well as a bad value, since EnumMap would otherwise throw
        // NullPointerException for a null key. Through put, a value in the map is never null, so
        // get returning null means absent.
        if (attribute == null || !attribute.isValidValue(value)) {
            throw new AddAttributeException(AddAttributeExceptionCause.INVALID_ATTRIBUTE_VALUE,
                MessageFormat.format("Value {0} is not valid for attribute {1}.", value, attribute));
        }
        attributes.put(attribute, value);
    }

    /**
     * Puts every attribute of another map into this one.
     *
     * @param other the other map
     * @throws AddAttributeException if a value is not valid
     */
    public void putAll(KeyAttributesMap other) throws AddAttributeException {
        // Each entry goes through put and is checked again. On the first invalid value the
        // exception leaves the entries before it already copied.
        for (Map.Entry<KeyAttribute, Object> entry : other.attributes.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the value of an attribute.
     *
     * @param attribute the attribute
     * @return the value, or null if absent
     */
    public Object get(KeyAttribute attribute) {
        return attributes.get(attribute);
    }

    /**
     * Tells whether the attribute is set.
     *
     * @param attribute the attribute
     * @return true if set
     */
    public boolean containsKey(KeyAttribute attribute) {
        return attributes.containsKey(attribute);
    }

    /**
     * Removes an attribute.
     *
     * @param attribute the attribute
     * @return its former value, or null if absent
     */
    public Object remove(KeyAttribute attribute) {
        return attributes.remove(attribute);
    }

    /**
     * Returns an unmodifiable view of the attributes.
     *
     * @return the entries
     */
    public Set<Map.Entry<KeyAttribute, Object>> entrySet() {
        // The view blocks changes through the set but still reflects later puts and removes on
        // this map.
        return Collections.unmodifiableMap(attributes).entrySet();
    }
}
