package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.AsymmetricKeyBuilder;
import com.amazonaws.cloudhsm.jce.jni.CoreKeyPair;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AuthenticationException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.InvalidEcParameterException;
import com.amazonaws.cloudhsm.jce.jni.exception.InvalidEcPointException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyPairAttributesMap;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

/**
 * Base for asymmetric key pair generators; like the symmetric base, it keeps validated public and
 * private attribute lists and builds a native builder for each generation.
 */
abstract class CloudHsmKeyPairGeneratorBase extends KeyPairGeneratorSpi {

    final CloudHsmLogger logger = new CloudHsmLogger(this.getClass());
    private final CloudHsmProvider provider;

    Optional<Session> session = Optional.empty();

    Optional<AsymmetricKeyBuilder> asymmetricKeyBuilder = Optional.empty();

    private Optional<List<CoreAttribute>> publicAttributes = Optional.empty();
    private Optional<List<CoreAttribute>> privateAttributes = Optional.empty();
    /**
     * True only before any explicit initialize call; once the caller initializes, subclasses must
     * not apply implicit defaults.
     */
    private boolean implicitDefaultsAllowed = true;

    protected CloudHsmKeyPairGeneratorBase(final CloudHsmProvider provider) throws IllegalStateException {
        if (provider == null) {
            throw new IllegalStateException(ErrorMessages.PROVIDER_NOT_INITIALIZED.getMessage());
        }
        this.provider = provider;
    }

    protected CloudHsmProvider getProvider() {
        return provider;
    }

    abstract AsymmetricKeyBuilder createBuilder(Session session) throws Exception;

    abstract KeyPair createKeyPairInstance(CoreKeyPair coreKeyPair) throws Exception;

    abstract KeyPairAttributesMap getAttributesMapForSize(final int keysize) throws InvalidParameterException;

    @Override
    public void initialize(final AlgorithmParameterSpec spec, final SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Clears state and disables implicit defaults even if validation below fails.
        discardInitializedState();
        if (spec == null) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.SPEC_VALUE_PROVIDED_IS_NULL.getMessage());
        }
        if (!(spec instanceof KeyPairAttributesMap)) {
            throw new InvalidAlgorithmParameterException(MessageFormat.format(
                    ErrorMessages.SPEC_PROVIDED_IS_NOT_AN_INSTANCE_OF_EXPECTED_TYPE.getMessage(),
                    "KeyPairAttributesMap"));
        }
        // spec must be KeyPairAttributesMap
        final KeyPairAttributesMap userMap = (KeyPairAttributesMap) spec;
        // Copying into a KEY_PAIR_CREATION-profile map lets the profile govern accepted attributes
        // without touching the caller's map.
        final KeyPairAttributesMap finalMap = new KeyPairAttributesMap(KeyAttributePermissiveProfile.KEY_PAIR_CREATION);
        try {
            finalMap.putAll(userMap);
        } catch (final AddAttributeException e) {
            throw new InternalException(
                    InternalExceptionCause.UNEXPECTED_ERROR,
                    ErrorMessages.UNABLE_TO_ADD_ATTRIBUTE_TO_MAP.getMessage()
            );
        }
        // Subclasses can call this directly with their own map, skipping the spec type check
        // above.
        initializeSessionAndKeyBuilder(finalMap);
    }

    /**
     * Opens a session if needed, creates the key pair builder and configures it with the given attributes.
     * Subclasses may call this method directly to initialize the base class.
     *
     * @param keyPairAttributesMap the attributes that are to be used to generate the key pair
     */
    protected void initializeSessionAndKeyBuilder(
            KeyPairAttributesMap keyPairAttributesMap) throws InvalidAlgorithmParameterException {
        final KeyAttributesMap publicMap = keyPairAttributesMap.getPublic();
        final KeyAttributesMap privateMap = keyPairAttributesMap.getPrivate();
        // The session is reused across re-initializations.
        if (!this.session.isPresent()) {
            this.session = Optional.of(getProvider().getSession());
        }
        // initialize key pair builder, this is to validate the builder can be created
        try {
            // Creating the builder here checks early that it can be built; it is released after
            // the first generated pair.
            initKeyPairBuilder();
        } catch (final Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
        // validate the builder is configured properly
        List<CoreAttribute> publicCoreAttributes;
        List<CoreAttribute> privateCoreAttributes;
        try {
            // Byte arrays are copied so later changes by the caller cannot affect the stored
            // templates.
            publicCoreAttributes = AttributesUtils.withCopiedByteArrays(
                    AttributesUtils.convertKeyAttributesMapToCoreAttributes(publicMap));
            privateCoreAttributes = AttributesUtils.withCopiedByteArrays(
                    AttributesUtils.convertKeyAttributesMapToCoreAttributes(privateMap));

            addAttributesToKeyPairBuilder(publicCoreAttributes, privateCoreAttributes);
        } catch (final AttributeException | AddAttributeException | InvalidEcParameterException | InvalidEcPointException e) {
            // In the event of this exception, we can safely assume the builder was at least created
            releaseKeyPairBuilder();
            // EC parameter and point errors are reported as invalid parameters, since they come
            // from caller-supplied attributes.
            throw new InvalidAlgorithmParameterException(e);
        } catch (final Exception e) {
            releaseKeyPairBuilder();
            throw ErrorHandling.asCloudhsmException(e);
        }
        // Both lists are set only on full success; isInitialized needs both present.
        this.publicAttributes = Optional.of(publicCoreAttributes);
        this.privateAttributes = Optional.of(privateCoreAttributes);
    }

    @Override
    public void initialize(final int keysize, final SecureRandom random)
            throws InvalidParameterException {
        discardInitializedState();
        // Subclasses map a key size to a full attribute map and may throw
        // InvalidParameterException for unsupported sizes.
        final KeyPairAttributesMap map = getAttributesMapForSize(keysize);
        try {
            initialize(map, random);
        } catch (final InvalidAlgorithmParameterException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * @see KeyPairGeneratorSpi#generateKeyPair()
     */
    @Override
    public KeyPair generateKeyPair() {

        logger.debug("generateKeyPair called");
        KeyPair keyPair = null;

        try {
            // Is the KeyPairGenerator ready to perform the operation
            if (!this.isInitialized()) {
                throw new IllegalStateException(ErrorMessages.KEY_GENERATOR_NOT_INITIALIZED.getMessage());
            }
            if (!asymmetricKeyBuilder.isPresent()) {
                // After a generation the builder has been released, so it is rebuilt from the
                // stored templates.
                rebuildKeyPairBuilder();
            }
            // Retrieve the builder
            final AsymmetricKeyBuilder builder = asymmetricKeyBuilder.orElseThrow(
                    () -> new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                            ErrorMessages.KEY_GENERATOR_UNABLE_TO_GET_BUILDER.getMessage()
                    )
            );
            // Generate the key pair
            keyPair = createKeyPairInstance(builder.generate());
            // Don't throw an internal exception for any of these cases
        } catch (final AttributeException | AuthenticationException | IllegalStateException | InternalException | ProviderException e) {
            // These types pass through unchanged so callers can distinguish them; any other
            // failure is wrapped as INTERNAL_ERROR.
            throw e;
        } catch (final Exception e) {
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, e);
        } finally {
            // Always release the builder; it is rebuilt from the stored attributes on the next call.
            releaseKeyPairBuilder();
        }
        return keyPair;
    }

    private void releaseKeyPairBuilder() {
        if (asymmetricKeyBuilder.isPresent()) {
            asymmetricKeyBuilder.get().delete();
        }
        // Emptied after delete so the native builder is never freed twice.
        asymmetricKeyBuilder = Optional.empty();
    }

    /**
     * Whether or not this {@link CloudHsmKeyPairGeneratorBase} is initialized with a valid set of parameters. If
     * this method returns true, then {@link #generateKeyPair()} should succeed. To initialize, call
     * {@link #initialize(int, SecureRandom)} or {@link #initialize(AlgorithmParameterSpec, SecureRandom)}.
     *
     * @return whether or not the {@link CloudHsmKeyPairGeneratorBase} is initialized
     */
    boolean isInitialized() {
        return this.publicAttributes.isPresent() && this.privateAttributes.isPresent();
    }

    // CHECKSTYLE:OFF CheckStyle:DesignForExtension
    // CHECKSTYLE:OFF Checkstyle:BooleanExpressionComplexity
    boolean shouldApplyImplicitDefaults() {
        // Defaults apply only if the caller never initialized and the state is not already set up.
        return implicitDefaultsAllowed && !isInitialized();
    }

    /**
     * Clears the initialized state of this {@link CloudHsmKeyPairGeneratorBase}. After this method is called, future
     * calls to {@link #isInitialized()} will return {@code false} until
     * {@link #initialize(int, SecureRandom)} or {@link #initialize(AlgorithmParameterSpec, SecureRandom)} is called.
     */
    void discardInitializedState() {
        clearInitializedState();
        // An explicit initialize, even a failed one, permanently switches off implicit defaults
        // until resetToImplicitDefaults.
        implicitDefaultsAllowed = false;
    }

    /**
     * Returns the key pair generator to its pre-initialization state, so that
     * {@link #shouldApplyImplicitDefaults()} returns {@code true} until it is initialized again.
     */
    void resetToImplicitDefaults() {
        clearInitializedState();
        implicitDefaultsAllowed = true;
    }

    private void clearInitializedState() {
        releaseKeyPairBuilder();
        publicAttributes = Optional.empty();
        privateAttributes = Optional.empty();
    }

    // CHECKSTYLE:ON

    private void rebuildKeyPairBuilder() throws Exception {
        initKeyPairBuilder();
        // Both get calls are safe because generateKeyPair checks isInitialized first.
        addAttributesToKeyPairBuilder(publicAttributes.get(), privateAttributes.get());
    }

    private void addAttributesToKeyPairBuilder(List<CoreAttribute> publicCoreAttributes,
                                               List<CoreAttribute> privateCoreAttributes) throws Exception {
        final AsymmetricKeyBuilder builder = asymmetricKeyBuilder
                .orElseThrow(
                        () -> new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                                ErrorMessages.KEY_GENERATOR_UNABLE_TO_GET_BUILDER.getMessage()
                        )
                );
        for (CoreAttribute coreAttribute : publicCoreAttributes) {
            builder.addAttributeToPublicTemplate(coreAttribute);
        }
        for (CoreAttribute coreAttribute : privateCoreAttributes) {
            builder.addAttributeToPrivateTemplate(coreAttribute);
        }
    }

    private void initKeyPairBuilder() throws Exception {
        final Session session = this.session.orElseThrow(() ->
                new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                        ErrorMessages.UNABLE_TO_GET_SESSION.getMessage()));
        try {
            // The old builder is deleted before being replaced, so none is orphaned.
            releaseKeyPairBuilder();
            asymmetricKeyBuilder = Optional.of(createBuilder(session));
        } catch (final AddAttributeException | AuthenticationException | InternalException | ProviderException e) {
            throw e;
        } catch (final Exception e) {
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, e);
        }
    }
}
