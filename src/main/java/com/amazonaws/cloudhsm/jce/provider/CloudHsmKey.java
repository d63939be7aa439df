/*
 * Base for provider keys that point to an object held in the HSM through a CoreKey handle rather
 * than holding key material, so getFormat and getEncoded return null. Deleting the object and
 * reading its attributes both take a session from the owning provider, which is why the
 * constructor requires a provider. destroy is a guarded, synchronized front to delete.
 * getSingleAttributeValue fetches one attribute and checks its count, type and value class before
 * casting.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.GetAttributesBuilder;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.exception.CredentialExpiredException;
import com.amazonaws.cloudhsm.jce.jni.exception.FailedLoginException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.KeyRemovalException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;

import java.security.Key;
import java.text.MessageFormat;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * CloudHSM Key is the the abstract class for CloudHSM keys
 * 
 * 
 */
abstract class CloudHsmKey implements Key, Destroyable {

    /** The provider which owns this key. */
    private final CloudHsmProvider provider;

    /** Handle to our debug logger. */
    final CloudHsmLogger logger;

    /**
     * Handle to the HSM object; the destroyed state is read from it rather than tracked in this
     * class.
     */
    private final CoreKey key;
    private final Algorithm algorithm;
    /**
     * Only the provider is checked, and the key handle and algorithm are stored as passed.
     */
    protected CloudHsmKey(CoreKey key, Algorithm algorithm, final CloudHsmProvider provider) throws IllegalStateException {
        this.logger = new CloudHsmLogger(this.getClass());
        if (provider == null) {
            throw new IllegalStateException(ErrorMessages.PROVIDER_NOT_INITIALIZED.getMessage());
        }
        this.provider = provider;
        this.key = key;
        this.algorithm = algorithm; 
    }

    protected CloudHsmProvider getProvider() {
        return this.provider;
    }

    /**
     * From java.security.Key
     *
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return this.algorithm.toString();
    }

    /**
     * From java.security.Key
     * 
     * @see java.security.Key#getFormat()
     */
    @Override
    public String getFormat() {
        // No support for using or deriving encodings
        return null;
    }

    /**
     * From java.security.Key
     *
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        // Key material stays inside the HSM
        return null;
    }

    CoreKey getCoreKey() {
        return this.key;
    }

    /**
     * Both destroy and delete lock this key, so the already-destroyed check and the deletion run
     * as one step against other destroy calls on the same object. A repeat call logs at debug
     * level and returns without contacting the HSM. The three checked failures of delete become
     * DestroyFailedException, which is the exception Destroyable.destroy declares.
     */
    @Override
    public synchronized void destroy() throws DestroyFailedException {
        // destroy is idempotent
        if (this.isDestroyed()) {
            logger.debug("Destroy successful: key already destroyed");
            return;
        }
        try {
            this.delete();
        } catch (KeyRemovalException | FailedLoginException | CredentialExpiredException e) {
            throw new DestroyFailedException(e.getMessage());
        }
    }

    @Override
    public boolean isDestroyed() {
        return this.key.isDestroyed();
    }

    /**
     * The three checked failures are rethrown unchanged so that destroy can translate them. Any
     * other exception becomes an InternalException with cause UNEXPECTED_ERROR that keeps the
     * original exception as its cause.
     */
    private synchronized void delete()
            throws KeyRemovalException, FailedLoginException, CredentialExpiredException {
        // The session is obtained outside the try, so a failure there reaches the caller without
        // being wrapped.
        Session session = this.getProvider().getSession();
        try {
            logger.trace("Key delete initiated");
            session.deleteObject(key);
            logger.trace("Key delete finished successfully");
        } catch (FailedLoginException | CredentialExpiredException | KeyRemovalException ex) {
            logger.trace("Caught Exception while deleting key: " + ex);
            throw ex;
        } catch (Exception ex) {
            logger.trace("Caught KeyUsageException while deleting key: " + ex);
            throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                    MessageFormat.format(ErrorMessages.UNKNOWN_EXCEPTION.getMessage(), ex), ex);
        }

    }

    /**
     * Extracts attribute value from core key object
     * @param attributeToGet The core attribute to retrieve
     * @param classOfAttributeValue The class type of the attribute value
     * @param <T> The template type of the class type of the attribute value
     * @return Type T instance of attribute value requested
     */
    <T> T getSingleAttributeValue(CoreAttribute attributeToGet, Class<T> classOfAttributeValue) {
        final Session session = this.getProvider().getSession();
        T attributeValue = null;
        try {
            // A get-attributes request is built for this key with exactly one attribute, and fetch
            // returns what the HSM reports.
            final GetAttributesBuilder builder = session.createGetAttributesBuilder(this.getCoreKey());
            builder.addAttribute(attributeToGet);
            final CoreAttribute[] retrievedAttributes = builder.fetch();
            // Exactly one attribute must come back; if two came back, the message would state that
            // 1 was expected and 2 were received.
            int numberOfAttributesExpected = 1;
            if (retrievedAttributes.length != numberOfAttributesExpected) {
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                        MessageFormat.format(ErrorMessages.GET_ATTRIBUTES_INCORRECT_LENGTH.getMessage(), numberOfAttributesExpected, retrievedAttributes.length));
            }

            final CoreAttribute retrievedAttribute = retrievedAttributes[0];
            // The returned attribute must be of the requested type, not merely be any single
            // attribute.
            if (retrievedAttribute.getAttributeType() != attributeToGet.getAttributeType()) {
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                        MessageFormat.format(ErrorMessages.GET_ATTRIBUTES_WRONG_ATTRIBUTE_TYPE.getMessage(), attributeToGet.getAttributeType(), retrievedAttribute.getAttributeType()));
            }

            logger.debug("Successfully retrieved one attribute with type " + retrievedAttribute.getAttributeType());

            final Object attributeValueObject = retrievedAttribute.getAttributeValue();
            // The value must be an instance of the requested class before the cast, so a mismatch
            // is reported as an InternalException rather than a ClassCastException from cast.
            if (!classOfAttributeValue.isInstance(attributeValueObject)) {
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                        MessageFormat.format(ErrorMessages.GET_ATTRIBUTES_WRONG_ATTRIBUTE_VALUE_TYPE.getMessage(), classOfAttributeValue, attributeValueObject.getClass()));
            }
            attributeValue = classOfAttributeValue.cast(attributeValueObject);
        } catch (Exception ex) {
            // Every exception from the try, including the InternalExceptions thrown by the checks
            // above, passes through ErrorHandling.asCloudhsmException, and whatever that returns
            // is thrown.
            throw ErrorHandling.asCloudhsmException(ex);
        }
        return attributeValue;
    }
}
