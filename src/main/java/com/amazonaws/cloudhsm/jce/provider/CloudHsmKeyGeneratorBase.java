/*
 * Base for symmetric key generators that create keys inside the HSM through a native
 * SymmetricKeyBuilder. Each engineInit overload first discards prior state, then passes control to
 * engineInit(AlgorithmParameterSpec, SecureRandom). That method merges the caller's attributes
 * into a key-creation map, opens a provider session once, creates a builder and loads the
 * attributes into it to check them. Only a fully successful init stores the attribute list, and
 * that stored list is what marks the generator as initialized. engineGenerateKey consumes the
 * builder and releases it, then rebuilds it from the stored attributes on later calls, so one init
 * can serve many generations.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.SymmetricKeyBuilder;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AuthenticationException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Base KeyGeneratorSpi implementation for symmetric keys
 */
abstract class CloudHsmKeyGeneratorBase extends KeyGeneratorSpi {

    /**
     * Created per instance with the concrete subclass, so log lines name the actual generator
     * type.
     */
    final CloudHsmLogger logger = new CloudHsmLogger(this.getClass());
    private final CloudHsmProvider provider;

    /**
     * Opened lazily by the first init and reused by later inits and by every builder rebuild.
     */
    Optional<Session> session = Optional.empty();

    /**
     * Holds a native builder only between a successful spec init and the next generation, or
     * during a generation; empty otherwise.
     */
    Optional<SymmetricKeyBuilder> symmetricKeyBuilder = Optional.empty();

    /**
     * Present only after a complete, successful init; its presence is the whole initialized flag.
     */
    private Optional<List<CoreAttribute>> keyAttributes = Optional.empty();

    /**
     * A null provider fails at construction, so getProvider never returns null later.
     */
    protected CloudHsmKeyGeneratorBase(final CloudHsmProvider provider) throws IllegalStateException {
        if (provider == null) {
            throw new IllegalStateException(ErrorMessages.PROVIDER_NOT_INITIALIZED.getMessage());
        }
        this.provider = provider;
    }

    /**
     * Subclasses create the algorithm-specific native builder on the given session.
     */
    abstract SymmetricKeyBuilder createBuilder(final Session session) throws Exception;

    /**
     * Wraps the HSM key handle returned by the builder in the subclass's SecretKey type.
     */
    abstract SecretKey createKeyInstance(final CoreKey coreKey) throws Exception;

    /**
     * Size used when the caller initializes with only a SecureRandom.
     */
    abstract int getDefaultKeySize();

    protected CloudHsmProvider getProvider() {
        return provider;
    }

    @Override
    protected void engineInit(final SecureRandom rand) {
        discardInitializedState();
        if (!this.session.isPresent()) {
            this.session = Optional.of(this.getProvider().getSession());
        }
        // Delegates through the size overload, so this path ends in the same spec-based validation
        // as every other init.
        this.engineInit(getDefaultKeySize(), rand);
    }

    @Override
    protected void engineInit(final AlgorithmParameterSpec spec, final SecureRandom rand) throws InvalidAlgorithmParameterException {
        discardInitializedState();
        if (spec == null) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.SPEC_VALUE_PROVIDED_IS_NULL.getMessage());
        }
        if (!(spec instanceof KeyAttributesMap)) {
            throw new InvalidAlgorithmParameterException(MessageFormat.format(
                    ErrorMessages.SPEC_PROVIDED_IS_NOT_AN_INSTANCE_OF_EXPECTED_TYPE.getMessage(),
                    "KeyAttributesMap"));
        }
        // spec must be KeyAttributesMap
        final KeyAttributesMap userSpec = (KeyAttributesMap) spec;
        // The caller's map is copied into one built with the key-creation profile, so the profile
        // governs which attributes are accepted.
        final KeyAttributesMap map = new KeyAttributesMap(KeyAttributePermissiveProfile.KEY_CREATION);
        try {
            map.putAll(userSpec);
        } catch (final AddAttributeException e) {
            throw new InternalException(
                    InternalExceptionCause.UNEXPECTED_ERROR,
                    ErrorMessages.UNABLE_TO_ADD_ATTRIBUTE_TO_MAP.getMessage()
            );
        }
        // An existing session is kept across re-initializations instead of opening another.
        if (!this.session.isPresent()) {
            this.session = Optional.of(this.getProvider().getSession());
        }
        // initialize key builder, this is to validate the builder can be created
        try {
            // Creating the builder here surfaces session or provider errors at init time rather
            // than at generation time.
            initKeyBuilder();
        } catch (final Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
        // validate the builder is configured properly
        List<CoreAttribute> coreAttributes;
        try {
            final List<CoreAttribute> userAttributes = new ArrayList<>();
            for (final Map.Entry<KeyAttribute, Object> entry : map.entrySet()) {
                userAttributes.add(new CoreAttribute(entry.getKey(), entry.getValue()));
            }
            // Each attribute becomes a CoreAttribute in map entry order before being fed to the
            // builder. For example, init with size 256 yields one CoreAttribute(SIZE, 256).
            coreAttributes = AttributesUtils.withCopiedByteArrays(userAttributes);
            // A rejected attribute throws here and leaves the builder partly filled, which is why
            // both catch branches release it.
            addAttributesToKeyBuilder(coreAttributes);
        } catch (final AttributeException | AddAttributeException e ) {
            // In the event of this exception, we can safely assume the builder was at least created
            releaseKeyBuilder();
            // Attribute rejections become the JCA parameter exception; because keyAttributes stays
            // empty, the generator remains uninitialized.
            throw new InvalidAlgorithmParameterException(e.getMessage());
        } catch (final Exception e ) {
            releaseKeyBuilder();
            throw ErrorHandling.asCloudhsmException(e);
        }
        // Everything has succeeded
        this.keyAttributes = Optional.of(coreAttributes);
    }

    /**
     * KeyGeneratorSpi declares no checked exceptions for this overload, so failures are rethrown
     * as the unchecked InvalidParameterException.
     */
    @Override
    protected void engineInit(final int size, final SecureRandom rand) throws InvalidParameterException {
        discardInitializedState();
        // Builds a one-entry map, such as {SIZE: 128}, and runs it through the spec path for the
        // same validation.
        final KeyAttributesMap map = new KeyAttributesMap();
        try {
            map.put(KeyAttribute.SIZE, size);
            engineInit(map, rand);
        } catch (InvalidAlgorithmParameterException | AddAttributeException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    protected SecretKey engineGenerateKey() {
        logger.debug("engineGenerateKey Called");
        SecretKey key = null;

        try {
            // Is the KeyGenerator ready to perform the operation
            if (!this.isInitialized()) {
               throw new IllegalStateException(ErrorMessages.KEY_GENERATOR_NOT_INITIALIZED.getMessage());
            }
            // After the first generation the builder has been released, so later calls rebuild it
            // from the stored attributes.
            if (!symmetricKeyBuilder.isPresent()) {
                rebuildKeyBuilder();
            }
            // Retrieve the builder
            final SymmetricKeyBuilder builder = symmetricKeyBuilder.orElseThrow(
                    () -> new InternalException(
                            InternalExceptionCause.UNEXPECTED_ERROR,
                            ErrorMessages.KEY_GENERATOR_UNABLE_TO_GET_BUILDER.getMessage()
                    )
            );
            // Generate the key
            key = createKeyInstance(builder.generate());
            // Don't throw an internal exception for any of these cases
        } catch (final AttributeException | AuthenticationException | IllegalStateException | InternalException | ProviderException e) {
            // These types pass through unchanged so callers see authentication, attribute and
            // state errors directly.
            throw e;
        } catch (final Exception e) {
            // Any other failure, including one from the subclass's createKeyInstance, is wrapped
            // as an internal error.
            throw new InternalException(
                    InternalExceptionCause.INTERNAL_ERROR,
                    e
            );
        } finally {
            // Always release the builder; it is rebuilt from the stored attributes on the next call.
            releaseKeyBuilder();
        }
        // Reached only when generation threw nothing.
        logger.debug("Successfully generated key with algorithm: " + key.getAlgorithm());
        return key;
    }

    /**
     * Deletes the native builder before dropping the reference. A repeated call finds the Optional
     * empty and does nothing more.
     */
    private void releaseKeyBuilder() {
        if (symmetricKeyBuilder.isPresent()) {
            symmetricKeyBuilder.get().delete();
        }
        symmetricKeyBuilder = Optional.empty();
    }

    // CHECKSTYLE:OFF CheckStyle:DesignForExtension

    /**
     * Whether or not this {@link CloudHsmKeyGeneratorBase} is initialized with a valid set of parameters. If
     * this method returns true, then {@link #engineGenerateKey()} should succeed. To initialize, call
     * {@link #engineInit(int, SecureRandom)} or {@link #engineInit(AlgorithmParameterSpec, SecureRandom)}.
     *
     * @return whether or not the {@link CloudHsmKeyGeneratorBase} is initialized
     */
    boolean isInitialized() {
        return this.keyAttributes.isPresent();
    }

    /**
     * Clears the initialized state of this {@link CloudHsmKeyGeneratorBase}. After this method is called, future
     * calls to {@link #isInitialized()} will return {@code false} until
     * {@link #engineInit(int, SecureRandom)} or {@link #engineInit(AlgorithmParameterSpec, SecureRandom)} is called.
     */
    void discardInitializedState() {
        // The builder is released before the attributes are cleared, so no native builder outlives
        // the state it was configured from.
        releaseKeyBuilder();
        keyAttributes = Optional.empty();
    }
    // CHECKSTYLE:ON

    private void rebuildKeyBuilder() throws Exception {
        // Called only after isInitialized has passed, so the get below finds the stored
        // attributes.
        initKeyBuilder();
        addAttributesToKeyBuilder(keyAttributes.get());
    }

    private void addAttributesToKeyBuilder(List<CoreAttribute> coreAttributes) throws Exception {
        final SymmetricKeyBuilder builder = symmetricKeyBuilder.orElseThrow(
                () -> new InternalException(
                        InternalExceptionCause.UNEXPECTED_ERROR,
                        ErrorMessages.KEY_GENERATOR_UNABLE_TO_GET_BUILDER.getMessage()
                )
        );
        // Attributes are added in list order, and the first one the builder rejects stops the
        // loop.
        for (CoreAttribute coreAttribute : coreAttributes) {
            builder.addAttribute(coreAttribute);
        }
    }
    /**
     * Requires a session from a prior init. Without one it throws an unexpected-error
     * InternalException.
     */
    private void initKeyBuilder() throws Exception {
        final Session session = this.session.orElseThrow(() ->
                new InternalException(InternalExceptionCause.UNEXPECTED_ERROR, ErrorMessages.UNABLE_TO_GET_SESSION.getMessage()));
        try {
            // Any earlier builder is deleted first, so replacing it never leaves a native builder
            // that is not deleted.
            releaseKeyBuilder();
            this.symmetricKeyBuilder = Optional.of(createBuilder(session));
        } catch (final AddAttributeException | AuthenticationException | InternalException | ProviderException e) {
            throw e;
        } catch (final Exception e) {
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, e);
        }
    }
}
