/*
 * Checks KeyAttributesMap and KeyPairAttributesMap. put is expected to refuse any value whose Java
 * type does not suit the attribute. A map made from a profile starts with that profile's defaults,
 * and putAll lets the caller's entries override them. A pair map keeps public and private entries
 * apart.
 */
package com.amazonaws.cloudhsm.jce.provider.attributes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;

import java.math.BigInteger;
import java.security.spec.ECPoint;

import org.junit.jupiter.api.Test;

class KeyAttributesMapTest {

    @Test
    void valuesOfTheWrongTypeAreRejected() throws Exception {
        final KeyAttributesMap map = new KeyAttributesMap();
        // Values are not converted between types: the integer 5 is not a label, "256" is not a
        // number and "true" is not a Boolean.
        assertThrows(AddAttributeException.class, () -> map.put(KeyAttribute.LABEL, 5));
        assertThrows(AddAttributeException.class, () -> map.put(KeyAttribute.SIZE, "256"));
        assertThrows(AddAttributeException.class, () -> map.put(KeyAttribute.TOKEN, "true"));
        assertThrows(AddAttributeException.class, () -> map.put(KeyAttribute.KEY_TYPE, ObjectClassType.SECRET_KEY));
        // A null value is refused as well.
        assertThrows(AddAttributeException.class, () -> map.put(KeyAttribute.VALUE, null));
        // The refused puts added nothing, so these two accepted puts leave exactly two entries.
        map.put(KeyAttribute.EC_POINT, new ECPoint(BigInteger.ONE, BigInteger.TEN));
        map.put(KeyAttribute.EC_PARAMS, EcParams.EC_CURVE_ED25519);
        assertEquals(2, map.entrySet().size());
    }

    @Test
    void profileDefaultsAreOverriddenByTheCallersAttributes() throws Exception {
        final KeyAttributesMap user = new KeyAttributesMap();
        user.put(KeyAttribute.EXTRACTABLE, false);
        user.put(KeyAttribute.LABEL, "wrapping key");
        // KEY_CREATION supplies the defaults. putAll then replaces EXTRACTABLE with the caller's
        // false and adds LABEL, while WRAP and TOKEN keep the profile's values.
        final KeyAttributesMap map = new KeyAttributesMap(KeyAttributePermissiveProfile.KEY_CREATION);
        map.putAll(user);
        assertEquals(false, map.get(KeyAttribute.EXTRACTABLE));
        assertEquals(true, map.get(KeyAttribute.WRAP));
        assertEquals(false, map.get(KeyAttribute.TOKEN));
        assertEquals("wrapping key", map.get(KeyAttribute.LABEL));
        // A profile map is a fresh copy: changing one leaves the profile's defaults alone.
        assertEquals(true, KeyAttributePermissiveProfile.KEY_CREATION.getKeyDefaultsMap().get(KeyAttribute.EXTRACTABLE));
    }

    @Test
    void keyPairMapsKeepPublicAndPrivateAttributesApart() throws Exception {
        final KeyAttributesMap publicAttributes = new KeyAttributesMap();
        publicAttributes.put(KeyAttribute.LABEL, "public");
        final KeyPairAttributesMap pair = new KeyPairAttributesMap(KeyAttributePermissiveProfile.KEY_PAIR_CREATION);
        // A pair built from two caller maps is merged into a profile pair; the public LABEL must
        // not reach the private side.
        pair.putAll(new KeyPairAttributesMap(publicAttributes, new KeyAttributesMap()));
        assertEquals("public", pair.getPublic().get(KeyAttribute.LABEL));
        assertEquals(null, pair.getPrivate().get(KeyAttribute.LABEL));
        // The caller set neither SIGN nor VERIFY, so these values come from the KEY_PAIR_CREATION
        // defaults.
        assertEquals(true, pair.getPrivate().get(KeyAttribute.SIGN));
        assertEquals(true, pair.getPublic().get(KeyAttribute.VERIFY));
        // Pins the exact bytes of the Ed25519 curve constant that the attribute maps accept as
        // EC_PARAMS.
        assertArrayEquals(new byte[] {0x06, 0x03, 0x2B, 0x65, 0x70}, EcParams.EC_CURVE_ED25519);
    }
}
