package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

/**
 * This class provides the accessor for CloudHsmKeyStore. This class is a KeyStore implementation that additionally
 * allows retrieving a key from a KeySpec.
 */
public class KeyStoreWithAttributes extends KeyStore {
    /**
     * The simple name is resolved from this class itself, so it follows the class if it is
     * renamed.
     */
    private static final String CLASS_NAME = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * This holds the same SPI that was handed to the KeyStore superclass. It is kept here so that
     * getKey can reach engineGetKey, which KeyStore does not expose.
     */
    private final KeyStoreWithAttributesSpi keyStoreWithAttributesSpi;

    /**
     * Creates a KeyStore object of the given type encapsulating the
     * keystore implementation which is to be provided as the
     * <code>keyStoreWithAttributesSpi</code> parameter.
     *
     * @param keyStoreWithAttributesSpi the KeyStoreWithAttributesSpi implementation to be used.
     * @param provider the provider.
     * @param type the desired type of keystore.
     */
    private KeyStoreWithAttributes(KeyStoreWithAttributesSpi keyStoreWithAttributesSpi, Provider provider, String type) {
        super(keyStoreWithAttributesSpi, provider, type);
        this.keyStoreWithAttributesSpi = keyStoreWithAttributesSpi;
    }

    /**
     * Simple method to create a new instance of CloudHsmKeyStore object
     *
     * @param type the desired type of keystore.
     * @return the new instance of KeyStore.
     * @throws KeyStoreException if the keystore instance cannot be created.
     */
    public static KeyStoreWithAttributes getInstance(final String type) throws KeyStoreException {
        // Only the type "CloudHSM" is accepted, and the match is case-sensitive. A null type
        // throws NullPointerException here, before any provider lookup happens.
        if (!type.equals("CloudHSM")) {
            throw new KeyStoreException("This operation is not supported for the " +
                        "given KeyStoreWithAttributes type.");
        }
        // This overload always looks up the provider registered under the name "CloudHSM",
        // whatever type was passed in.
        final  Provider providerObject = Security.getProvider("CloudHSM");
        if ( providerObject == null ) {
            throw new KeyStoreException("Could not find a registered provider that supports the given type: " + type);
        }
        // The cast isn't checked first, unlike in the other overloads. If a non-CloudHSM provider
        // is registered under that name, this throws ClassCastException instead of
        // KeyStoreException.
        final CloudHsmKeyStore cloudhsmKeyStoreInstance = getCloudHsmKeyStore((CloudHsmProvider)providerObject);
        return new KeyStoreWithAttributes(cloudhsmKeyStoreInstance, providerObject, type);
    }

    /**
     * Simple method to create a new instance of CloudHsmKeyStore object
     *
     * @param type the desired type of keystore.
     * @param provider the name of the provider.
     * @return the new instance of KeyStore.
     * @throws KeyStoreException if the keystore instance cannot be created.
     * @throws NoSuchProviderException if no provider with the given name is registered.
     */
    public static KeyStoreWithAttributes getInstance(final String type, final String provider) throws KeyStoreException,
                                                                                                      NoSuchProviderException {
        // An empty name is rejected the same way as null, with an unchecked exception rather than
        // NoSuchProviderException.
        if (provider == null || provider.length() == 0) {
            throw new IllegalArgumentException("Provider name cannot be null.");
        }

        // The type is checked before the provider lookup, so an unsupported type is reported even
        // when the provider name is also unknown.
        if (!type.equals("CloudHSM")) {
            throw new KeyStoreException("This operation is not supported for the " +
                    "given KeyStoreWithAttributes type.");
        }

        final Provider providerObject = Security.getProvider(provider);
        if (providerObject == null) {
            throw new NoSuchProviderException("no such provider: " + provider);
        }

        // Any provider registered under the given name is accepted only if it is a
        // CloudHsmProvider. The cast below depends on this check.
        if (!(providerObject instanceof CloudHsmProvider)) {
            throw new KeyStoreException(ErrorMessages.OPERATION_NOT_SUPPORTED_BY_PROVIDER.getMessage());
        }

        final CloudHsmKeyStore cloudhsmKeyStoreInstance = getCloudHsmKeyStore((CloudHsmProvider)providerObject);
        return new KeyStoreWithAttributes(cloudhsmKeyStoreInstance, providerObject, type);
    }

    /**
     * Simple method to create a new instance of CloudHsmKeyStore object with a provider
     *
     * @param type the desired type of keystore.
     * @param provider the provider.
     * @return the new instance of KeyStore.
     * @throws KeyStoreException if the keystore instance cannot be created.
     */
    public static KeyStoreWithAttributes getInstance(final String type, final Provider provider) throws KeyStoreException {
        if (provider == null) {
            throw new IllegalArgumentException("Provider cannot be null.");
        }

        if (!type.equals("CloudHSM")) {
            throw new KeyStoreException("This operation is not supported for the " +
                    "given KeyStoreWithAttributes type.");
        }

        // The provider object is used as given and is not looked up in Security, so it doesn't
        // need to be registered.
        if (!(provider instanceof CloudHsmProvider)) {
            throw new KeyStoreException(ErrorMessages.OPERATION_NOT_SUPPORTED_BY_PROVIDER.getMessage());
        }

        final CloudHsmKeyStore cloudhsmKeyStoreInstance = getCloudHsmKeyStore((CloudHsmProvider)provider);
        return new KeyStoreWithAttributes(cloudhsmKeyStoreInstance, provider, type);
    }

    /**
     * Method to get a Key object using the provided KeySpec.
     *
     * @param keySpec the keySpec to be used to retrieve the key object.
     * @return the key matching the given keySpec.
     * @throws InvalidKeySpecException if the keySpec cannot be used to retrieve a key.
     */
    public final Key getKey(final KeySpec keySpec) throws InvalidKeySpecException {
        // All key-from-spec lookups go through the SPI that was chosen when the instance was
        // created, which may be the extended keystore.
        return keyStoreWithAttributesSpi.engineGetKey(keySpec);
    }

    /**
     * Method to get all the Key objects that match the provided KeySpec.
     *
     * @param keySpec the keySpec to be used to find the key objects.
     * @return the keys matching the given keySpec, possibly none.
     * @throws InvalidKeySpecException if the keySpec cannot be used to find keys.
     */
    public final List<Key> getKeys(final KeySpec keySpec) throws InvalidKeySpecException {
        return keyStoreWithAttributesSpi.engineGetKeys(keySpec);
    }

    /**
     * Select the correct CloudHSM key store implementation, whether it's the extended instance or not
     * @param providerObject The CloudHSM provider on which to create the keystore
     * @return a new instance of the keystore for this provider
     * @throws KeyStoreException when creating the keystore
     */
    private static CloudHsmKeyStore getCloudHsmKeyStore(CloudHsmProvider providerObject) throws KeyStoreException {
        // The plain keystore is built first so there is something to return if the extended class
        // is absent. If the extended class does load, this instance is thrown away.
        CloudHsmKeyStore cloudhsmKeyStoreInstance = new CloudHsmKeyStore(providerObject);
        // The logger is tagged with the provider's id and cluster name, so debug output can be
        // traced back to this particular provider instance.
        CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(),
                                                   providerObject.getId(), providerObject.getClusterName());

        // The extended keystore is loaded by name through reflection. This lets the plain keystore
        // work when the extended class is not on the classpath.
        try {
            // Check if the extended keystore is available on the classpath
            Class klass = Class.forName("com.amazonaws.cloudhsm.jce.provider.ExtendedCloudHsmKeyStore");

            // Verify the extended keystore has a single constructor that takes one argument.
            Constructor[] constructors = klass.getDeclaredConstructors();
            // Exactly one declared constructor is required. With more than one, constructors[0]
            // would be picked by reflection order, which is not specified.
            if (constructors.length != 1) {
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                                            "Expected one and only one constructor for ExtendedCloudHsmKeyStore");
            }
            // The constructor must take exactly one parameter, because newInstance below passes
            // only the provider.
            if (constructors[0].getParameterCount() != 1) {
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                                            "Expected a one-argument constructor for ExtendedCloudHsmKeyStore.");
            }

            // Create the extended keystore with the provider as the single argument
            Object obj = constructors[0].newInstance(providerObject);

            // Verify the extended keystore extends the core keystore and return the new instance
            if (!(obj instanceof CloudHsmKeyStore)) {
                // If the class loads but is not a CloudHsmKeyStore, the call fails outright rather
                // than falling back to the plain keystore.
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR, "ExtendedCloudHsmKeyStore does not extend CloudHsmKeyStore.");
            }

            // The extended instance replaces the plain one only after every check above has
            // passed.
            cloudhsmKeyStoreInstance = (CloudHsmKeyStore) obj;
        }
        catch (ClassNotFoundException ex) {
            // Return the default keystore when the extended one isn't available
            logger.debug("ExtendedCloudHsmKeyStore not available.");
        }
        catch (Exception ex) {
            // Any failure other than the class being absent is wrapped and rethrown, including the
            // InternalExceptions raised above and reflection errors from newInstance. Only
            // ClassNotFoundException leads to the fallback.
            throw ErrorHandling.asCloudhsmException(ex);
        }

        // The result is either the extended keystore or the plain one built at the start of this
        // method. It is never null.
        return cloudhsmKeyStoreInstance;
    }
}
