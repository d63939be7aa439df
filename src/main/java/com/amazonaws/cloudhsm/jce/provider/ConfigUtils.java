package com.amazonaws.cloudhsm.jce.provider;

import java.security.InvalidParameterException;
import java.text.MessageFormat;

/**
 * Static helpers for building the JSON configuration handed to the native library.
 */
final class ConfigUtils {

    /** Static helpers only. */
    private ConfigUtils() {}

    /**
     * Escapes a value so it can be placed between double quotes in a JSON document: quotes and
     * backslashes get a backslash, control characters become escape sequences.
     *
     * @param value the raw value
     * @param fieldDescription the name of the field, used in the error message
     * @return the escaped value, without surrounding quotes
     * @throws InvalidParameterException if the value is null
     */
    static String sanitizeInputForJson(final String value, final String fieldDescription) {
        // Null is rejected rather than written out. The fieldDescription fills {0}, so "username"
        // gives "The provided input string for username cannot be null".
        if (value == null) {
            throw new InvalidParameterException(
                    MessageFormat.format(ErrorMessages.CONFIG_UTILS_INVALID_PARAMETER.getMessage(), fieldDescription));
        }
        // The length is only a starting capacity; each escaped character adds one or more extra
        // characters.
        final StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        return builder.toString();
    }
}
