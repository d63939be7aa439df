package com.amazonaws.cloudhsm.jce.provider.attributes;

/**
 * One key attribute and its value, as passed to and from the native library.
 */
public final class CoreAttribute {
    /** The attribute. */
    private final KeyAttribute attributeType;

    /** The value of the attribute. */
    private final Object attributeValue;

    /**
     * Creates the attribute. The value is not checked.
     *
     * @param attributeType the attribute
     * @param attributeValue its value
     */
    public CoreAttribute(KeyAttribute attributeType, Object attributeValue) {
        // No null or type check is made here; unlike KeyAttributesMap.put, a value that fails
        // KeyAttribute.isValidValue is kept as given.
        this.attributeType = attributeType;
        this.attributeValue = attributeValue;
    }

    /**
     * Returns the attribute.
     *
     * @return the attribute
     */
    public KeyAttribute getAttributeType() {
        return attributeType;
    }

    /**
     * Returns the value of the attribute.
     *
     * @return the value
     */
    public Object getAttributeValue() {
        return attributeValue;
    }
}
