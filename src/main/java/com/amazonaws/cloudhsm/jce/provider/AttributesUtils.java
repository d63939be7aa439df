/*
 * Turns a key attribute map from the JCE/JDK side into a list of CoreAttribute values for the
 * CloudHSM client side, encoding elliptic-curve values to bytes on the way. EC_POINT and EC_PARAMS
 * may arrive as byte arrays or as JDK ECPoint / ECParameterSpec objects, and JniUtility does the
 * encoding. parseEcParameter is the shared routine: it takes one function for byte input and one
 * for the parts of a spec, so the same branching serves both curve-id lookup and parameter
 * encoding. Converting the point needs the parameters, so the point is handled before the
 * parameters are removed from the map.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CurveId;
import com.amazonaws.cloudhsm.jce.jni.JniUtility;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.InvalidEcParameterException;
import com.amazonaws.cloudhsm.jce.jni.exception.InvalidEcParameterExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.InvalidEcPointException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;

import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A set of methods helping to convert between type instances that
 * CloudHSM Client JCE Security Provider/JDK internal APIs work with, and their
 * equivalents that CloudHSM Client sub-project works with.
 *
 */
class AttributesUtils {

    /**
     * Like a one-argument function, but may throw checked exceptions, so the JniUtility method
     * references can be passed in.
     */
    @FunctionalInterface
    private interface ParseEcParameterBytesFunction<T, R> {
        R apply(T t) throws Exception;
    }

    /**
     * Takes eight arguments, in this order: seed, field, a, b, order, generator x, generator y and
     * cofactor.
     */
    @FunctionalInterface
    private interface ParseEcParameterSpecFunction<T, U, V, W, X, Y, Z, A, R> {
        R apply(T t, U u, V v, W w, X x, Y y, Z z, A a) throws Exception;
    }

    /**
     * Converts specification on the CloudHSM Client JCE Security Provider / JDK side
     * to specification on the CloudHSM Client sub-project sides.
     *
     * @param keyAttributesMap key attributes
     * @return list of {@link CoreAttribute}
     * @throws AddAttributeException
     * @throws InvalidEcParameterException
     * @throws InvalidEcPointException
     */
    static List<CoreAttribute> convertKeyAttributesMapToCoreAttributes(KeyAttributesMap keyAttributesMap)
        throws AddAttributeException, InvalidEcParameterException, InvalidEcPointException {
        // Output order is EC_POINT first, then EC_PARAMS, then every other entry in the map's
        // iteration order.
        List<CoreAttribute> coreAttributes = new ArrayList<>();

        // check if we need to transform any JDK values
        if (keyAttributesMap.containsKey(KeyAttribute.EC_POINT)) {
            // A point cannot be encoded without its curve, so EC_POINT without EC_PARAMS is
            // rejected before anything is converted.
            if (!keyAttributesMap.containsKey(KeyAttribute.EC_PARAMS)) {
                throw new AddAttributeException(AddAttributeExceptionCause.INCOMPLETE_ATTRIBUTE_MAP,
                    ErrorMessages.EC_PARAMETER_SPEC_MISSING_FOR_EC_POINT.toString());
            }

            // The parameters are only read here, because the next block still needs them for their
            // own entry; the point is removed from the caller's map so the final loop does not add
            // it a second time.
            Object ecParameter = keyAttributesMap.get(KeyAttribute.EC_PARAMS);
            Object ecPoint = keyAttributesMap.remove(KeyAttribute.EC_POINT);

            byte[] ecPointCoreValue = convertEcPointValue(ecPoint, ecParameter);
            coreAttributes.add(new CoreAttribute(KeyAttribute.EC_POINT, ecPointCoreValue));
        }

        // Runs whether or not a point was present, and removes the entry from the caller's map as
        // well.
        if (keyAttributesMap.containsKey(KeyAttribute.EC_PARAMS)) {
            Object ecParameter = keyAttributesMap.remove(KeyAttribute.EC_PARAMS);
            byte[] ecParameterCoreValue = convertEcParameterValue(ecParameter);
            coreAttributes.add(new CoreAttribute(KeyAttribute.EC_PARAMS, ecParameterCoreValue));
        }

        // add the rest of the key objects
        for (Map.Entry<KeyAttribute, Object> entry : keyAttributesMap.entrySet()) {
            // Every remaining value is passed through unchanged, with no type check.
            coreAttributes.add(new CoreAttribute(entry.getKey(), entry.getValue()));
        }

        return coreAttributes;
    }

    /**
     * Copies a list of attributes so that later changes to the caller's byte arrays do not
     * affect the copy: byte-array values are cloned, other values are kept as they are.
     *
     * @param attributes attributes to copy
     * @return new list of {@link CoreAttribute}
     */
    static List<CoreAttribute> withCopiedByteArrays(List<CoreAttribute> attributes) {
        // Only byte arrays are cloned; any other value is the same object as in the input list.
        List<CoreAttribute> copied = new ArrayList<>(attributes.size());
        for (CoreAttribute attribute : attributes) {
            Object value = attribute.getAttributeValue();
            if (value instanceof byte[]) {
                copied.add(new CoreAttribute(attribute.getAttributeType(), ((byte[]) value).clone()));
            } else {
                copied.add(attribute);
            }
        }
        return copied;
    }

    private static byte[] convertEcPointValue(Object ecPointObject, Object ecParameterSpecObject)
        throws InvalidEcParameterException, InvalidEcPointException {
        // Bytes are taken as already encoded and returned as they are, without checking them
        // against the parameters.
        if (ecPointObject instanceof byte[]) {
            return (byte[]) ecPointObject;
        }

        if (ecPointObject instanceof ECPoint) {
            // The encoder needs a curve id: OID bytes are looked up with ecParameterOidToCurveId,
            // and a spec is matched from its parts with ecParameterToCurveId.
            CurveId curveIdOfEcParameter = parseEcParameter(
                JniUtility::ecParameterOidToCurveId,
                JniUtility::ecParameterToCurveId,
                ecParameterSpecObject
            );
            byte[] convertedCoreEcPointValue = null;

            // from ECPoint to EC_POINT
            ECPoint ecPoint = (ECPoint) ecPointObject;
            try {
                // BigInteger.toByteArray gives big-endian two's-complement bytes with a sign byte
                // where needed, so a coordinate of 255 arrives as the two bytes 0x00, 0xFF.
                convertedCoreEcPointValue = JniUtility.ecPointAndCurveIdToBytes(
                    curveIdOfEcParameter,
                    ecPoint.getAffineX()
                           .toByteArray(),
                    ecPoint.getAffineY()
                           .toByteArray());

            } catch (InvalidEcPointException e) {
                // InvalidEcPointException keeps its type; every other failure goes through
                // ErrorHandling.asCloudhsmException.
                throw e;
            } catch (Exception e) {
                throw ErrorHandling.asCloudhsmException(e);
            }

            return convertedCoreEcPointValue;
        }

        // Any other value type, for example a String, is reported with its class name.
        throw new InternalException(
            InternalExceptionCause.UNEXPECTED_ERROR,
            MessageFormat.format(
                ErrorMessages.EC_POINT_VALUE_INVALID_TYPE.toString(),
                ecPointObject.getClass()
                             .getName()));
    }

    private static byte[] convertEcParameterValue(Object ecParameterSpecObject)
        throws InvalidEcParameterException {
        // Bytes are returned as given, and a spec is encoded from its parts by
        // JniUtility.ecParameterToBytes.
        return parseEcParameter(
            // just return the bytes if the input is in the correct format
            (ecParameterBytes) -> ecParameterBytes,
            JniUtility::ecParameterToBytes,
            ecParameterSpecObject
        );
    }

    private static <T> T parseEcParameter(
        ParseEcParameterBytesFunction<byte[], T> parseEcParameterBytesFunction,
        ParseEcParameterSpecFunction<byte[], byte[], byte[], byte[], byte[], byte[], byte[], Integer, T> parseEcParameterSpecFunction,
        Object ecParameterSpecObject
    ) throws InvalidEcParameterException {
        T result = null;

        try {
            // Picks the path by the value's runtime type: raw bytes, an ECParameterSpec, or
            // anything else, which is rejected.
            if (ecParameterSpecObject instanceof byte[]) {
                // from byte[]
                byte[] ecParameterBytes = (byte[]) ecParameterSpecObject;
                result = parseEcParameterBytesFunction.apply(ecParameterBytes);
            } else if (ecParameterSpecObject instanceof ECParameterSpec) {
                // from ECParameterSpec
                ECParameterSpec ecParameterSpec = (ECParameterSpec) ecParameterSpecObject;

                EllipticCurve curve = ecParameterSpec.getCurve();
                ECField field = curve.getField();

                ECPoint ecPoint = ecParameterSpec.getGenerator();

                byte[] finiteField;
                // A prime field is described by its prime p and a binary field by its reduction
                // polynomial, both as big-endian bytes.
                if (field instanceof ECFieldFp) {
                    finiteField = ((ECFieldFp) field).getP()
                                                     .toByteArray();
                } else if (field instanceof ECFieldF2m) {
                    finiteField = ((ECFieldF2m) field).getReductionPolynomial()
                                                       .toByteArray();
                } else {
                    throw new InvalidEcParameterException(
                        InvalidEcParameterExceptionCause.UNSUPPORTED_EC_FIELD,
                        MessageFormat.format(
                            ErrorMessages.EC_FIELD_UNSUPPORTED.toString(),
                            field.getClass()
                                 .getName(),
                            ECFieldFp.class.getName(),
                            ECFieldF2m.class.getName()));
                }

                // The seed can be null, because EllipticCurve.getSeed returns null when the curve
                // has none; the argument order must match the eight-argument interface above.
                result = parseEcParameterSpecFunction.apply(curve.getSeed(),
                    finiteField,
                    curve.getA()
                         .toByteArray(),
                    curve.getB()
                         .toByteArray(),
                    ecParameterSpec.getOrder()
                                   .toByteArray(),
                    ecPoint.getAffineX()
                           .toByteArray(),
                    ecPoint.getAffineY()
                           .toByteArray(),
                    ecParameterSpec.getCofactor());
            } else {
                throw new InternalException(
                    InternalExceptionCause.UNEXPECTED_ERROR,
                    MessageFormat.format(
                        ErrorMessages.EC_PARAMETER_VALUE_INVALID_TYPE.toString(),
                        ecParameterSpecObject.getClass()
                                             .getName()));
            }
        } catch (InvalidEcParameterException e) {
            // InvalidEcParameterException keeps its type; other exceptions, including the
            // InternalException thrown above, go through ErrorHandling.asCloudhsmException.
            throw e;
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }

        return result;
    }
}
