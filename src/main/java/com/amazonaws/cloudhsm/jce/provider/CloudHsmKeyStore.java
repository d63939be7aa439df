/*
 * Implements a Java KeyStore whose keys live on the HSM, while certificates and one record per key
 * alias live in a PKCS12 keystore held in memory. An alias is looked up in two places: on the HSM
 * as an object whose label equals the alias, and in the local keystore under the hex form of the
 * alias; listing and sizing merge both sources. Setting a key entry imports the key under its
 * alias, or checks the label of a key already on the HSM, then records a local entry and queues
 * the key. engineStore persists every queued key and then writes the local keystore to the stream.
 * Keys can also be found by attribute map or by key reference; engineLoad must run before the
 * local keystore is used.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmObjectFinder;
import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.GetAttributesBuilder;
import com.amazonaws.cloudhsm.jce.jni.JniUtility;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AuthenticationException;
import com.amazonaws.cloudhsm.jce.jni.exception.CloudHsmKeyStoreException;
import com.amazonaws.cloudhsm.jce.jni.exception.CloudHsmKeyStoreExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.KeyUsageException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyReferenceSpec;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class inherits from {@link KeyStoreWithAttributesSpi} and manages the interaction of
 * the KeyStore Abstract class with the Hsm by providing the implementation of
 * the KeyStore Functions. The main functionality is to abstract the
 * implementation of these functions.
 */
public class CloudHsmKeyStore extends KeyStoreWithAttributesSpi {

    /**
     * Logger tagged with this class and the provider's id and cluster name, all set once in the
     * constructor.
     */
    private final CloudHsmLogger logger;

    /**
     * Keystore object which holds hsm backed private keys and issuer certificate
     */
    private final KeyStore internalKeystore;

    /**
     * List of the CloudHsmKeys to be stored. engineSetKeyEntry() adds each
     * imported key to this list. On calling engineStore(), these keys are
     * persisted. After persisting completes, we clear this list.
     */
    private final List<CloudHsmKey> keysToBeStored = Collections.synchronizedList(new ArrayList<CloudHsmKey>());

    /**
     * Constructor KeyStore SPI.
     *
     * @param provider provider
     * @throws KeyStoreException        if the internal keystore cannot be created
     * @throws IllegalStateException    IllegalStateException
     */
    public CloudHsmKeyStore(final CloudHsmProvider provider) throws KeyStoreException, IllegalStateException {

        super(provider);

        logger = new CloudHsmLogger(this.getClass(), provider.getId(), provider.getClusterName());

        // The pkcs12 type is requested from the installed providers. The keystore stays
        // uninitialized until engineLoad calls load on it, and the standard KeyStore methods throw
        // KeyStoreException before that.
        internalKeystore = KeyStore.getInstance("pkcs12");

        logger.trace("CloudHsmKeyStore constructor called.");
    }

    /**
     * Method to get the aliases of all the keys in the keystore
     *
     * @see KeyStoreSpi#engineAliases()
     *
     * @return Enumeration of aliases.
     */
    @Override
    public Enumeration<String> engineAliases() {

        logger.trace("engineAliases called.");
        // Uses the merged alias set, so an alias that is both an HSM label and a local entry is
        // listed once.
        return Collections.enumeration(mergedAliases());
    }

    /**
     * Method to find if the keystore contains the alias
     *
     * @see KeyStoreSpi#engineContainsAlias(String)
     *
     * @param alias
     *            Name of the key for which alias check is performed
     * @return true if the given alias exists in the repository otherwise false
     */
    @Override
    public boolean engineContainsAlias(String alias) {

        logger.trace("engineContainsAlias called.");

        // The HSM is checked first, so a key imported under this alias is found even when the
        // local keystore has no entry for it, for example after loading an empty stream.
        Session session = this.getProvider().getSession();
        try {
            CoreKey coreKey = this.getCoreKeyUsingObjectFinder(session, alias);
            if (coreKey != null) {
                logger.debug("Key found on the hsm with alias "+alias);
                return true;
            }
            // Local entries are keyed by the hex form of the alias, so the lookup encodes it
            // first; alias "k1" is looked up as "6b31".
            return internalKeystore.containsAlias(getEncodedAlias(alias));
        } catch(UnrecoverableKeyException e){
            logger.warn("Multiple keys found during containsAlias call with alias "+alias);
            return true;
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }
    }

    /**
     *
     * Method to delete a certificate from the keystore
     *
     * @param alias
     *            Key name
     *
     * @throws KeyStoreException if the alias is null, points to a key in the HSM or is not a certificate entry
     *
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        logger.trace("engineDeleteEntry called");
        if (alias == null) {
            throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_ALIAS, ErrorMessages.KEYSTORE_ALIAS_CANNOT_BE_NULL.getMessage());
        }
        // Only certificate entries are removed. A local key entry, or an alias known only on the
        // HSM, goes to the exception below, so this method never deletes a key on the HSM.
        if(internalKeystore.isCertificateEntry(getEncodedAlias(alias))){
            internalKeystore.deleteEntry(getEncodedAlias(alias));
        }else{
            throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_ALIAS, ErrorMessages.KEYSTORE_ALIAS_INVALID_FOR_DELETION.getMessage());
        }
    }

    /**
     * Method to get certificate associated to the key
     *
     * @param alias alias of the certificate
     * @return Certificate, or null if the alias is null
     */

    @Override
    public Certificate engineGetCertificate(String alias) {
        logger.trace("engineGetCertificate called");
        // A null alias returns null before encoding, because encoding calls getBytes on the alias.
        if (alias == null)
            return null;
        
        try {
            return internalKeystore.getCertificate(getEncodedAlias(alias));
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }
    }

    /**
     * Searches only the local keystore, which is the only place certificates are kept.
     */
    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        logger.trace("engineGetCertificateAlias called");
        try {
            // The internal keystore holds encoded aliases, so a found alias is decoded for the caller.
            String encodedAlias = internalKeystore.getCertificateAlias(cert);
            return encodedAlias == null ? null : getDecodedAlias(encodedAlias);
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(final String alias) {
        logger.trace("engineGetCertificateChain called");
        if (alias == null)
            return null;
        try {
            // Only chains recorded in the local keystore are returned. An alias that exists only
            // as an HSM label gets the null that KeyStore returns for an absent alias.
            return internalKeystore.getCertificateChain(getEncodedAlias(alias));
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }
    }

    /**
     * Creation dates come only from the local keystore entries, so keys that exist only on the HSM
     * have none.
     */
    @Override
    public Date engineGetCreationDate(final String alias) {
        logger.debug("engineGetCreationDate called");
        if (alias == null)
            return null;
            
        try {
            // An alias known only on the HSM yields null, since the local keystore has no entry
            // for it.
            return internalKeystore.getCreationDate(getEncodedAlias(alias));
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }
    }

    /**
     * Method to get the key from the HSM (if present).
     *
     * @param alias    Alias of the key to be retrieved
     * @param password Password used to protect the key. It is a dummy variable
     *                 as we dont use this.
     * @return Key that is being retrieved
     * @throws UnrecoverableKeyException if more than one key has the given alias
     */
    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {

        // The password argument is never read; the key is found only through the HSM label equal
        // to the alias.
        logger.debug("engineGetKey called");
        if (alias == null)
            return null;

        CoreKey coreKey = null;
        HashMap<KeyAttribute, Object> attrMap = null;
        HashMap<KeyAttribute, Object> coreKeyAttributeValues = null;

        Session session = this.getProvider().getSession();
        try {
            // Returns null when no label matches and throws UnrecoverableKeyException when more
            // than one does, so a returned key is the single HSM object with this label.
            coreKey = this.getCoreKeyUsingObjectFinder(session, alias);
            if (coreKey == null) {
                logger.debug("No key found with alias "+alias);
                return null;
            }
            // Key type and object class of the found object are fetched from the HSM, and they
            // decide which key class getCloudHsmKey builds.
            attrMap = getRequiredKeyAttributeMap();

            coreKeyAttributeValues = this.getCoreAttributeValues(session, coreKey, attrMap);
            return this.getCloudHsmKey(session, coreKey, coreKeyAttributeValues);

        } catch (UnrecoverableKeyException e) {
            // Rethrown as is, so callers see the declared checked exception for duplicate labels
            // instead of a converted one.
            throw e;
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }
    }

    /**
     * @see KeyStoreSpi#engineIsCertificateEntry(String)
     *
     * @param alias alias to check
     * @return true if the alias is a certificate entry in the internal keystore
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        logger.trace("engineIsCertificateEntry called");
        if (alias == null)
            return false;
        try {
            return internalKeystore.isCertificateEntry(getEncodedAlias(alias));
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }
    }

    /**
     * Method to check if the given alias is key entry or not
     *
     * @param alias Alias name of the key
     * @return true if the alias is a key entry in the internal keystore and a key
     * with that alias exists on the HSM, else false
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {

        logger.debug("engineIsKeyEntry called");
        if (alias == null)
            return false;
        try {
            // A key entry needs both a local key entry and a unique matching HSM key. Because &&
            // short-circuits, engineGetKey runs only when the local check passes; duplicate labels
            // make it throw, and that exception is converted by ErrorHandling.
            return internalKeystore.isKeyEntry(getEncodedAlias(alias)) && (this.engineGetKey(alias, null) != null);
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
    }

    /**
     * Loads only the local PKCS12 data. A null stream gives an empty keystore, as KeyStore.load
     * allows, and HSM keys are not read here but found by label on demand.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        logger.trace("engineLoad called");
        internalKeystore.load(stream, password);
    }

    /**
     * Method to set a certificate to the given alias
     *
     * @param alias - alias of the certificate to be set
     * @param cert  - certificate to be set
     * @throws KeyStoreException         if the alias is null or already in use
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {

        logger.debug("engineSetCertificateEntry called");
        if (alias == null)
            throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_ALIAS,
                    ErrorMessages.KEYSTORE_ALIAS_CANNOT_BE_NULL.getMessage());
        // engineContainsAlias also asks the HSM, so a certificate cannot reuse the label of an HSM
        // key even when no local entry exists for it.
        if (engineContainsAlias(alias))
            throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_ALIAS,
                    MessageFormat.format(ErrorMessages.KEYSTORE_ALIAS_ALREADY_EXISTS.getMessage(), alias));
        
        internalKeystore.setCertificateEntry(getEncodedAlias(alias),  cert);
    }

    /**
     * This method is not supported; it always throws UnsupportedOperationException.
     *
     * @see KeyStoreSpi#engineSetKeyEntry(String, byte[], Certificate[])
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException(ErrorMessages.KEYSTORE_METHOD_IS_NOT_SUPPORTED.getMessage());
    }

    /**
     * Method to store a key and associated certificateChain in the internal keystore.
     * The key is imported into the HSM.
     *
     * @see KeyStoreSpi#engineSetKeyEntry(String, Key, char[], Certificate[])
     */
    @Override
    public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        logger.trace("engineSetKeyEntry called");

        if (alias == null) {
            throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_ALIAS, ErrorMessages.KEYSTORE_ALIAS_CANNOT_BE_NULL.getMessage());
        }

        if (key == null) {
            throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_KEY, ErrorMessages.KEYSTORE_NULL_KEY.getMessage());
        }
        // An algorithm name is required because importKeyOnHsm chooses the import routine by it.
        if (key.getAlgorithm() == null) {
            throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_KEY, ErrorMessages.KEYSTORE_NULL_KEY_ALGORITHM.getMessage());
        }

        Session session = this.getProvider().getSession();
        try {
            // Secret keys and private keys take separate paths because a secret key entry must
            // carry no chain, while a private key entry must carry one.
            if (key instanceof SecretKey) {

                logger.debug("Key is a secret key");
                // a secret key entry must not carry a certificate chain
                if (chain != null) {
                    throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_CHAIN, ErrorMessages.KEYSTORE_CHAIN_MUST_BE_NULL_FOR_SECRET_KEY.getMessage());
                }
                logger.trace("Importing key on HSM");
                // For a key that is already a CloudHsmKey this only checks its label. Any other
                // key is imported, and the call throws if the alias is already used on the HSM or
                // locally.
                CloudHsmKey importedKey = importKeyOnHsm(session, alias, key);
                logger.debug("Key with alias " + alias + " is imported on HSM");

                // The local entry gets a newly built secret key instead of the imported one, so
                // the imported key material is not written into the PKCS12 data; the real key is
                // always fetched from the HSM by label.
                SecretKey secretBlankKey = new SecretKeySpec(new byte[16], "AES");

                internalKeystore.setKeyEntry(getEncodedAlias(alias), secretBlankKey, password, chain);
                logger.trace("KeyEntry is set in internal KeyStore");
                // The key is queued only after the local entry is set; engineStore later makes
                // each queued key persistent on the HSM.
                keysToBeStored.add(importedKey);

            } else if (key instanceof PrivateKey) {

                logger.debug("Key is a private key");
                if (chain == null) {
                    throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_CHAIN, ErrorMessages.KEYSTORE_CHAIN_MUST_NOT_BE_NULL_FOR_PRIVATE_KEY.getMessage());
                }
                
                logger.trace("Importing key on HSM");
                CloudHsmKey importedKey = importKeyOnHsm(session, alias, key);
                logger.debug("Key with alias " + alias + " is imported on HSM");

                /*
                 * The internal keystore only holds a placeholder private key built
                 * from the key check value of the key on the HSM.
                 */

                HashMap<KeyAttribute, Object> attrMap = new HashMap<KeyAttribute, Object>();
                // KCV is the only attribute requested. The empty array travels with the request,
                // and the value fetched from the HSM takes its place in the returned map.
                attrMap.put(KeyAttribute.KCV, new byte[0]);
                HashMap<KeyAttribute, Object> retrievedKcvAttribute = this.getCoreAttributeValues(session, 
                                                                                                    importedKey.getCoreKey(),
                                                                                                    attrMap);
                byte[] kcv = (byte[]) retrievedKcvAttribute.get(KeyAttribute.KCV);
                logger.trace("Retrieved KCV of the key on HSM");
                // A PKCS12 private key entry needs a private key object with an encoding. This
                // object is built from the HSM key's check value and reports the imported key's
                // algorithm.
                CheckValuePrivateKey checkValuePrivateKey = new CheckValuePrivateKey(kcv, importedKey.getAlgorithm());

                internalKeystore.setKeyEntry(getEncodedAlias(alias), checkValuePrivateKey, password, chain);
                logger.trace("KeyEntry is set in internal KeyStore");
                keysToBeStored.add(importedKey);
                
            } else {
                // Keys that are neither SecretKey nor PrivateKey, such as public keys, are
                // rejected before any import takes place.
                throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_KEY, MessageFormat.format(ErrorMessages.KEYSTORE_SET_ENTRY_UNSUPPORTED.getMessage(), key.getClass().getSimpleName()));
            }
        } catch (KeyStoreException keyStoreException) {
            // KeyStoreException instances pass through unchanged; any other exception is converted
            // by ErrorHandling.
            throw keyStoreException;
        } catch (Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
    }

    /**
     * Method to get the size of the keystore
     *
     * @see KeyStoreSpi#engineSize()
     *
     * @return Size of keystore.
     */
    @Override
    public int engineSize() {
        logger.trace("engineSize called");
        // Counts distinct aliases across HSM labels and local entries, so an imported key that
        // also has a local entry counts once.
        return mergedAliases().size();
    }

    /**
     * Makes the queued HSM keys persistent, then writes the local keystore to the stream using the
     * given password.
     */
    @Override
    public synchronized void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        logger.trace("engineStore called");

        // Both checks run before any key is persisted, so a null stream or password leaves the
        // queue untouched.
        if (stream == null) {
            throw new IllegalArgumentException(ErrorMessages.OUTPUT_BUFFER_CANNOT_BE_NULL.getMessage());
        }

        if (password == null) {
            throw new IllegalArgumentException(ErrorMessages.KEYSTORE_NULL_PASSWORD.getMessage());
        }
        
        Session session = this.getProvider().getSession();
         
        try {
            // Each queued key is persisted before the local keystore is written. If one persist
            // throws, the loop stops, the queue is not cleared and nothing is written to the
            // stream.
            for (CloudHsmKey keyToBeStored : keysToBeStored) {
                session.persistKey(keyToBeStored.getCoreKey());
            }
            // The queue is cleared before the stream is written, so if writing fails the keys
            // remain persisted on the HSM but are no longer queued.
            keysToBeStored.clear();
            internalKeystore.store(stream, password);

        } catch (AuthenticationException | InternalException | KeyUsageException | ProviderException e) {
            // These provider exception types pass through as is; any other failure, including an
            // IOException from writing, is wrapped in InternalException.
            throw e;
        } catch (Exception e) {
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, e);
        }
    }

    /**
     * Private key placed in the local PKCS12 keystore for an imported private key. It holds only
     * the HSM key's check value and algorithm, never the key material.
     */
    private class CheckValuePrivateKey implements PrivateKey {

		private static final long serialVersionUID = 5909471981438223718L;
		/**
		 * The check value array fetched after the import, kept exactly as passed without copying.
		 */
		private final byte[] keyCheckValue;
        private final String algorithm;

        public CheckValuePrivateKey(byte[] keyCheckValue, String algorithm) {
            this.keyCheckValue = keyCheckValue;
            this.algorithm = algorithm;
        }

        @Override
        public String getAlgorithm() {
            return this.algorithm;
        }

        @Override
        public String getFormat() {
            // Declared as PKCS8 to match the encoding that getEncoded returns.
            return "PKCS8";
        }

        @Override
        public byte[] getEncoded() {
            try {
                // Builds the encoding through the native utility from the check value each time it
                // is called; failures are converted by ErrorHandling.
                return JniUtility.dummyRsaPrivateKeyPkcs8EncodingForKeyStore(keyCheckValue);
            } catch (Exception e) {
                throw ErrorHandling.asCloudhsmException(e);
            }
        }
    }

    @Override
	public Key engineGetKey(KeySpec findSpec) throws InvalidKeySpecException {

        // Chooses the lookup by the spec's runtime type. A key reference looks up one HSM object
        // by reference, an attribute map searches with every attribute it holds, and null or any
        // other type is rejected.
        if (findSpec == null) {
            throw new InvalidKeySpecException(ErrorMessages.KEYSTORE_KEY_SPEC_NULL.getMessage());
        } else if (findSpec instanceof KeyReferenceSpec) {
            return getKeyByReference(this.getProvider(), (KeyReferenceSpec) findSpec);
        } else if (findSpec instanceof KeyAttributesMap) {
            return getKeyByKeyAttributes((KeyAttributesMap) findSpec);
        } else {
            throw new InvalidKeySpecException(ErrorMessages.KEYSTORE_KEY_SPEC_WRONG_TYPE.getMessage());
        }
    }

	private Key getKeyByKeyAttributes(KeyAttributesMap findSpec) throws InvalidKeySpecException {
		
		Session session = this.getProvider().getSession();
		CoreKey[] keys = null;
		
		try{	
            // Every entry of the map becomes a search attribute, so the spec must pick out exactly
            // one HSM object.
            CloudHsmObjectFinder builder = session.createFindObjectsBuilder();
            for (Map.Entry<KeyAttribute, Object> attribute : findSpec.entrySet()) {
                KeyAttribute attributeType = attribute.getKey();
                Object objectValue = attribute.getValue();
                builder.addAttribute(new CoreAttribute(attributeType, objectValue));
            }
            keys = builder.find();

            // No match returns null; more than one match raises InvalidKeySpecException instead of
            // picking one.
            if (keys.length == 0) {
                logger.warn("No keys matching the given KeySpec were found.");
                return null;
            } else if (keys.length > 1) {
                throw new InvalidKeySpecException("Multiple keys that match the given KeySpec were found.");
            }
            
            CoreKey foundKey = keys[0];
            
            // From here the flow matches engineGetKey: fetch key type and object class, then build
            // the provider key.
            HashMap<KeyAttribute, Object> attrMap = getRequiredKeyAttributeMap();

            HashMap<KeyAttribute, Object> coreKeyAttributeValues = this.getCoreAttributeValues(session, foundKey, attrMap);
            return this.getCloudHsmKey(session, foundKey, coreKeyAttributeValues);
			
		} catch(AuthenticationException | InternalException | KeyUsageException | ProviderException | InvalidKeySpecException e){
			// These types, including the InvalidKeySpecException thrown above, propagate
			// unchanged; anything else goes through ErrorHandling.
			throw e;
		} catch(Exception ex){
			throw ErrorHandling.asCloudhsmException(ex);
		}
	}

		
    /**
     * A new map is built on each call. Callers pass it to getCoreAttributeValues, whose count
     * check expects exactly these two entries, key type and object class.
     */
    private static HashMap<KeyAttribute, Object> getRequiredKeyAttributeMap() {
        HashMap<KeyAttribute, Object> attrMap = new HashMap<>();
        // Attributes to fetch for a key; the values here are placeholders.
        attrMap.put(KeyAttribute.KEY_TYPE, KeyType.AES);
        attrMap.put(KeyAttribute.OBJECT_CLASS, ObjectClassType.PUBLIC_KEY);
        return attrMap;
    }    
    
    private Key getKeyByReference(CloudHsmProvider provider, KeyReferenceSpec keyReferenceSpec) throws InvalidKeySpecException {
    	
    	if (keyReferenceSpec == null) {
            throw new InvalidKeySpecException(ErrorMessages.KEYSTORE_KEY_SPEC_NULL.getMessage());
        }
    	
    	try{
    		Session session = provider.getSession();
			// The session resolves the reference value to at most one key, wrapped in an Optional;
			// when it is absent the method returns null instead of throwing.
			Optional<CoreKey> coreKey = session.findKeyByReference(keyReferenceSpec.getKeyReferenceValue());
			if (!coreKey.isPresent()) {
                logger.info("No matching keys found matching given key reference");
				return null;
			}
			HashMap<KeyAttribute, Object> attrMap = getRequiredKeyAttributeMap();
			HashMap<KeyAttribute, Object> coreKeyAttributeValues = getCoreAttributeValues(session, coreKey.get(), attrMap);
			return getCloudHsmKey(session, coreKey.get(), coreKeyAttributeValues);
    	} catch(AuthenticationException | InternalException | ProviderException e){
    		// Only these three types pass through unchanged. Others, including KeyUsageException,
    		// are converted by ErrorHandling.
    		throw e;
    	}catch(Exception ex){
    		throw ErrorHandling.asCloudhsmException(ex);
    	}
    }

	@Override
    public List<Key> engineGetKeys(final KeySpec keySpec) throws InvalidKeySpecException {
        // An attribute map can return keys of several types at once through findAll, while a key
        // reference yields a list of zero or one key.
        if (keySpec instanceof KeyAttributesMap) {
        	try{
        		return findAll(this.getProvider(), (KeyAttributesMap) keySpec);
        	}catch(Exception ex){
        		throw ErrorHandling.asCloudhsmException(ex);
        	}
        } else if (keySpec instanceof KeyReferenceSpec) {
        	try{
            List<Key> keys = new ArrayList<>();
            // Reuses engineGetKey, so a reference with no match gives an empty list. Any exception
            // raised here, including InvalidKeySpecException, is converted by ErrorHandling.
            Key key = engineGetKey(keySpec);
            if (key != null) {
                keys.add(key);
            }
            return keys;
        	}catch(Exception ex){
        		throw ErrorHandling.asCloudhsmException(ex);
        	}
        } else if (keySpec == null) {
            // Null reaches this branch only after the instanceof tests, which are false for null,
            // and it gets the same message as in engineGetKey.
            throw new InvalidKeySpecException(ErrorMessages.KEYSTORE_KEY_SPEC_NULL.getMessage());
        } else {
            throw new InvalidKeySpecException(ErrorMessages.KEYSTORE_KEY_SPEC_WRONG_TYPE.getMessage());
        }
    }
	
	/**
     * Helper method to get all aliases from HSM and locally put aliases.
     *
     * @return Set of Strings that are aliases of the keys in HSM and of the entries in the internal keystore
     */
    private Set<String> mergedAliases() {
        // A set, so a label shared by several HSM keys, or present both on the HSM and locally,
        // appears once.
        Set<String> uniqueAliases = new HashSet<>();

        Session session = this.getProvider().getSession();
        try {

            logger.trace("Operation Context created for engineAliases.");
            // All labels returned by the session are added without filtering.
            String[] labels = session.findAllLabels();
            logger.trace("Found " + labels.length + " keys in HSM.");
            uniqueAliases.addAll(Arrays.asList(labels));

            logger.trace("Fetched " + uniqueAliases.size() + " unique aliases from HSM.");

            Enumeration<String> localAliases = internalKeystore.aliases();
            while (localAliases.hasMoreElements()) {
                String encodedAlias = localAliases.nextElement();
                // Local aliases are stored in hex and decoded here so they compare equal to HSM
                // labels. An entry name that is not valid hex makes decoding throw, so the whole
                // listing fails.
                uniqueAliases.add(getDecodedAlias(encodedAlias));
            }
            logger.trace("Merged aliases with local store. Total aliases: " + uniqueAliases.size());

            return uniqueAliases;
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
    }

    /**
     * Lowercase digits for encoding; decoding through Character.digit accepts either case.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    
    // Aliases are kept hex-encoded (UTF-8 bytes) in the internal PKCS12 keystore.
    private String getEncodedAlias(String alias) {
        // Each UTF-8 byte becomes two hex digits, high half first. "é" is the bytes 0xC3 0xA9 and
        // encodes as "c3a9"; "k1" encodes as "6b31".
        byte[] bytes = alias.getBytes(StandardCharsets.UTF_8);
        char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking with 0xFF turns the signed byte into the range 0..255, so 0xC3 (byte
                // -61) becomes index 195 rather than a negative number.
                int v = bytes[j] & 0xFF;
                // v >>> 4 takes the high half and v & 0x0F the low half; 195 gives 12 and 3,
                // written as 'c' and '3'.
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
        return new String(hexChars);
    }
    
    private String getDecodedAlias(String encodedAlias) {
        
        // An odd length cannot be split into byte pairs, so it is rejected before decoding starts.
        if (encodedAlias == null || ((encodedAlias.length() % 2) == 1)) {
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, ErrorMessages.KEYSTORE_INVALID_ENCODED_ALIAS.getMessage());
        }
        
        char[] encodedChars = encodedAlias.toCharArray();
        int len = encodedChars.length;
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a character that is not hex, and the check below
            // rejects it.
            int firstHexValue = Character.digit(encodedChars[i], 16);
            int secondHexValue = Character.digit(encodedChars[i+1], 16);
            if (firstHexValue == -1 || secondHexValue == -1) {
                throw new RuntimeException("Error decoding alias from PKCS12 file");
            }
            // The first digit fills the high half of the byte; 6 and 11 give 0x6b, so "6b31"
            // decodes to "k1".
            data[i / 2] = (byte) ((firstHexValue << 4) + secondHexValue);
        }
        return new String(data, StandardCharsets.UTF_8);
    }
    
    private CoreKey getCoreKeyUsingObjectFinder(Session session, String alias) throws UnrecoverableKeyException {
        
        CoreKey[] coreKeys = null;
        try {
            
            CloudHsmObjectFinder objectFinder = session.createFindObjectsBuilder();
            // Matches HSM objects whose LABEL equals the alias exactly. No other attribute narrows
            // the search, so an object of any class with that label counts.
            objectFinder.addAttribute(new CoreAttribute(KeyAttribute.LABEL, alias));
            coreKeys = objectFinder.find();
            
            // Zero matches returns null so callers can fall back to the local keystore. More than
            // one match throws UnrecoverableKeyException, which engineContainsAlias treats as
            // present and engineGetKey rethrows.
            if (coreKeys.length == 0) {
                return null;
            } else if (coreKeys.length > 1) {
                throw new UnrecoverableKeyException(MessageFormat.format(ErrorMessages.KEYSTORE_GET_KEY_RETURNED_MORE_THAN_ONE_KEY.getMessage(), alias));
            }
            
            return coreKeys[0];
            
        } catch (UnrecoverableKeyException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
    }
    
    /**
     * Fetches the values of the attributes named by the map's keys; the map's own values only go
     * along with the request.
     */
    private HashMap<KeyAttribute, Object> getCoreAttributeValues(Session session, CoreKey coreKey, HashMap<KeyAttribute, Object> attributeMap) {
        
        try {
            HashMap<KeyAttribute, Object> attributeValues = new HashMap<KeyAttribute, Object>();
            GetAttributesBuilder attrBuilder = session.createGetAttributesBuilder(coreKey);
            for (Map.Entry<KeyAttribute, Object> attrEntry : attributeMap.entrySet()) {
                attrBuilder.addAttribute(new CoreAttribute(attrEntry.getKey(), attrEntry.getValue()));
            }
            CoreAttribute[] attributes = attrBuilder.fetch();
            // The fetch must return one value per requested attribute. Asking for 2 and getting 1
            // raises InternalException, which the catch below wraps again.
            if (attributes.length != attributeMap.size()) {
                throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, MessageFormat.format(ErrorMessages.GET_ATTRIBUTES_INCORRECT_LENGTH.getMessage(), 
                                                                                                        attributeMap.size(),
                                                                                                        attributes.length));
            }
            for (int i = 0; i < attributes.length; i++) {
                // Results are keyed by the attribute type the HSM reports, so callers read them
                // back with the KeyAttribute they requested.
                attributeValues.put(attributes[i].getAttributeType(), attributes[i].getAttributeValue());
            }
            return attributeValues;
        } catch (Exception e) {
            // Every failure, including the count mismatch, comes out as InternalException with the
            // original as its cause.
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, e);
        }
    } 
    
	private Key getCloudHsmKey(Session session, CoreKey coreKey, HashMap<KeyAttribute, Object> coreKeyAttributeValues) {
        
        // The casts expect a map filled by getCoreAttributeValues with KEY_TYPE and OBJECT_CLASS
        // requested, as getRequiredKeyAttributeMap sets up.
        KeyType keyType = (KeyType) coreKeyAttributeValues.get(KeyAttribute.KEY_TYPE);
        ObjectClassType objectClassType = (ObjectClassType) coreKeyAttributeValues.get(KeyAttribute.OBJECT_CLASS);
        
        try {
            // KeyUtil picks the key class from the type and object class. A
            // NoSuchAlgorithmException from it becomes an InternalException that carries only its
            // message.
            return KeyUtil.getCloudHsmKey(coreKey, keyType, objectClassType, this.getProvider());
        }catch (NoSuchAlgorithmException e) {
            throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR, e.getMessage());
        }
    }
    
	/**
	 * Synchronized on the keystore instance, the same lock held by engineSetKeyEntry and
	 * engineStore, so the alias check and the import that follows do not interleave with those
	 * calls.
	 */
	private synchronized CloudHsmKey importKeyOnHsm(Session session, String alias, Key key)
                throws CloudHsmKeyStoreException, Exception {
                
	        CloudHsmKey importedKey = null;
	        // A key already on the HSM is not imported again. It is accepted only if it belongs to
	        // this provider and its HSM label equals the alias.
	        if (key instanceof CloudHsmKey) {
	        	
	        	logger.debug("key is already a CloudHsmKey, not importing onto HSM");
	            
	            KeyUtil.validateKeyProvider(((CloudHsmKey) key), this.getProvider());
	            
	            importedKey = (CloudHsmKey) key;

	            HashMap<KeyAttribute, Object> attrMap = new HashMap<KeyAttribute, Object>();
	            // LABEL is the only attribute requested; the stored label comes back in the result
	            // map.
	            attrMap.put(KeyAttribute.LABEL, "");
	            HashMap<KeyAttribute, Object> retrievedLabelAttribute = this.getCoreAttributeValues(session,
	                                                                        importedKey.getCoreKey(),
	                                                                        attrMap);
	            String keyLabel = (String) retrievedLabelAttribute.get(KeyAttribute.LABEL);
	            logger.trace("Retrieved keyLabel of the key on HSM");

	            // Requiring the label to match means later label lookups by this alias find this
	            // key; a key labelled "k1" set under alias "k2" is rejected.
	            if (!keyLabel.equals(alias)){
	                throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_ALIAS, 
	                                                                MessageFormat.format(ErrorMessages.KEYSTORE_ALIAS_NOT_MATCH_KEY_LABEL.getMessage(), 
	                                                                                        alias, 
	                                                                                        keyLabel));
	            }
	        } else {

	        	logger.debug("key is not a CloudHsmKey, importing onto HSM");
	            // Rejects an alias already used by one or more HSM labels or by a local entry,
	            // before any key material is sent.
	            if (engineContainsAlias(alias)) {
	                throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_ALIAS, 
	                        MessageFormat.format(ErrorMessages.KEYSTORE_ALIAS_ALREADY_EXISTS.getMessage(), alias));
	            }

	            logger.debug("Key algorithm is " + key.getAlgorithm());

	            try {

	                KeyAttributesMap attributesMap = new KeyAttributesMap();
	                // The alias becomes the LABEL of the new HSM object, which is how engineGetKey
	                // and engineContainsAlias find it later.
	                attributesMap.put(KeyAttribute.LABEL, alias);

	                // Algorithm names are compared without regard to case. Symmetric keys send
	                // their encoded bytes as VALUE, while RSA, EC and EdDSA keys are passed whole
	                // for ImportKey to read.
	                if (key.getAlgorithm().equalsIgnoreCase(Algorithm.AES.toString())) {
	                		
	                    attributesMap.put(KeyAttribute.VALUE, key.getEncoded());
	                    importedKey = ImportKey.importAesKey(session, attributesMap, this.getProvider());

	                } else if (key.getAlgorithm().equalsIgnoreCase(Algorithm.DES_EDE.toString())) {
	                    attributesMap.put(KeyAttribute.VALUE, key.getEncoded());
	                    importedKey = ImportKey.importTripleDesKey(session, attributesMap, this.getProvider());
	                } else if (key.getAlgorithm().equalsIgnoreCase(Algorithm.GENERIC_SECRET.toString()) ||
	                        key.getAlgorithm().equalsIgnoreCase(Algorithm.HMAC_SHA1.toString()) ||
	                        key.getAlgorithm().equalsIgnoreCase(Algorithm.HMAC_SHA224.toString()) ||
	                        key.getAlgorithm().equalsIgnoreCase(Algorithm.HMAC_SHA256.toString()) ||
	                        key.getAlgorithm().equalsIgnoreCase(Algorithm.HMAC_SHA384.toString()) ||
	                        key.getAlgorithm().equalsIgnoreCase(Algorithm.HMAC_SHA512.toString())) {

	                    attributesMap.put(KeyAttribute.VALUE, key.getEncoded());
	                    importedKey = ImportKey.importGenericSecretKey(session, attributesMap, this.getProvider());
	                } else if (key.getAlgorithm().equalsIgnoreCase(Algorithm.RSA.toString())) {
	                    importedKey = ImportKey.importRsaKey(session, key, attributesMap, this.getProvider());
	                } else if (key.getAlgorithm().equalsIgnoreCase(Algorithm.EC.toString())){
	                    importedKey = ImportKey.importEcKey(session, key, attributesMap, this.getProvider());
	                } else if (key.getAlgorithm().equalsIgnoreCase(Algorithm.EdDSA.toString())) {
	                    importedKey = ImportKey.importEdDSAKey(session, key, attributesMap, this.getProvider());
	                } else {
	                	// Any other algorithm name is rejected with UNSUPPORTED, and nothing has
	                	// been imported at that point.
	                	throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.UNSUPPORTED,
	                			MessageFormat.format(ErrorMessages.KEYSTORE_SET_ENTRY_UNSUPPORTED.getMessage(), 
                                key.getAlgorithm()));
	                }
	            } catch (InvalidKeyException e) {
	                // InvalidKeyException from an import becomes INVALID_KEY, and the message
	                // names the key's class rather than its algorithm.
	                throw new CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause.INVALID_KEY,
                                MessageFormat.format(ErrorMessages.KEYSTORE_SET_ENTRY_UNSUPPORTED.getMessage(), 
                                                                        key.getClass().getSimpleName()));

	            } catch (AddAttributeException e) {
	            	// A failure while adding an attribute to the import request is reported as an
	            	// unexpected internal error.
	            	throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR, e);
	            } 
	        }
	        return importedKey;
    }
	
	/**
     * Returns true only if the attribute in that map is absent or matching the one we passed
     *
     * @param findSpecOriginalDoNotModify the key attribute map
     * @param builder the finder the attribute is added to when absent from the map
     * @param attribute the attribute to check
     * @param desiredValue the value the attribute should have
     * @return true if the attribute was absent and has been added, or already equals desiredValue
     */
    private static boolean updateKeyAttributeValue(KeyAttributesMap findSpecOriginalDoNotModify, CloudHsmObjectFinder builder, KeyAttribute attribute, Object desiredValue) {
        // The spec is only read. Missing attributes are added to the finder, never to the map.
        Object currentValue = findSpecOriginalDoNotModify.get(attribute);
        if (currentValue == null) {
            try {
                // When the spec lacks the attribute, the searched value is added to the finder, so
                // the search is limited to that type or class.
                builder.addAttribute(new CoreAttribute(attribute, desiredValue));
                return true;
            } catch (Exception ex) {
                throw ErrorHandling.asCloudhsmException(ex);
            }
        } else {
            // When the spec has the attribute, it is compared with == against the searched value;
            // false makes findAllKeysFor skip this pass. On a match, the spec's own entry reaches
            // the finder later through the loop in findAllKeysFor.
            return currentValue == desiredValue;
        }
    }

    /**
     * Finds the keys of the given key type and object class that match the
     * remaining attributes of the spec.
     *
     * @param provider provider object
     * @param searchKeyType key type to search for
     * @param searchObjectType object class to search for
     * @param findSpecOriginalDoNotModify the key attribute map
     * @return stream of matching keys, empty if the spec conflicts with the searched type or class
     */
    private static Stream<CoreKey> findAllKeysFor(CloudHsmProvider provider, KeyType searchKeyType, ObjectClassType searchObjectType, KeyAttributesMap findSpecOriginalDoNotModify) {
        CloudHsmObjectFinder builder;
        try {
            builder = provider.getSession().createFindObjectsBuilder();
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }

        // KEY_TYPE is checked before OBJECT_CLASS. A spec whose value differs from the searched
        // one ends this pass with an empty stream, and no search runs.
        if (updateKeyAttributeValue(findSpecOriginalDoNotModify, builder, KeyAttribute.KEY_TYPE, searchKeyType)) {
            if (!updateKeyAttributeValue(findSpecOriginalDoNotModify, builder, KeyAttribute.OBJECT_CLASS, searchObjectType)) {
                return Stream.empty();
            }
        } else {
            return Stream.empty();
        }

        // Every spec entry is then added, including KEY_TYPE or OBJECT_CLASS when the spec itself
        // supplied them.
        for (Map.Entry<KeyAttribute, Object> attribute:findSpecOriginalDoNotModify.entrySet()) {
            KeyAttribute attributeType = attribute.getKey();
            Object objectValue = attribute.getValue();
            try {
                builder.addAttribute(new CoreAttribute(attributeType, objectValue));
            } catch (Exception ex) {
                throw ErrorHandling.asCloudhsmException(ex);
            }
        }
        List<CoreKey> coreKeys;
        try {
            // Arrays.asList wraps the found array as a fixed-size list so it can be streamed.
            coreKeys = Arrays.asList(builder.find());
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        } 
        return coreKeys.stream();
    }

    /**
     * Finds all keys of the supported key types and object classes that match
     * the given specification.
     *
     * @param provider  provider object
     * @param findSpec  The keyspec for finding the keys given
     * @return List of {@link Key} keys in the current findSpec
     * @throws IllegalArgumentException if the provider or findSpec is null
     */
    private static List<Key> findAll(CloudHsmProvider provider, KeyAttributesMap findSpec) throws IllegalArgumentException {
        // These checks come first because findAllKeysFor dereferences both the provider and the
        // spec.
        if (provider == null) {
            throw new IllegalArgumentException("Provider supplied was null");
        }
        if (findSpec == null) {
            throw new IllegalArgumentException("Attributes supplied was null");
        }

        List<Key> keys = new ArrayList<>();

        // Seven searches run, one per type and class pair: generic secret, AES and triple DES
        // secret keys, then RSA and EC public and private keys. Each hit is wrapped in the
        // matching key class without fetching its attributes again.
        List<GenericSecretKey> genericSecretKeys = findAllKeysFor(provider, KeyType.GENERIC_SECRET, ObjectClassType.SECRET_KEY, findSpec)
                .map(key -> new GenericSecretKey(key, provider)).collect(Collectors.toList());
        List<AesKey> aesKeys = findAllKeysFor(provider, KeyType.AES, ObjectClassType.SECRET_KEY, findSpec)
                .map(key -> new AesKey(key, provider)).collect(Collectors.toList());
        List<TripleDesKey> desKeys = findAllKeysFor(provider, KeyType.DESEDE, ObjectClassType.SECRET_KEY, findSpec)
                .map(key -> new TripleDesKey(key, provider)).collect(Collectors.toList());
        List<CloudHsmRsaPublicKey> publicRsaKeys = findAllKeysFor(provider, KeyType.RSA, ObjectClassType.PUBLIC_KEY, findSpec)
                .map(key -> new CloudHsmRsaPublicKey(key, provider)).collect(Collectors.toList());
        List<CloudHsmRsaPrivateCrtKey> privateRsaKeys = findAllKeysFor(provider, KeyType.RSA, ObjectClassType.PRIVATE_KEY, findSpec)
                .map(key -> new CloudHsmRsaPrivateCrtKey(key, provider)).collect(Collectors.toList());
        List<CloudHsmEcPublicKey> publicEcKeys = findAllKeysFor(provider, KeyType.EC, ObjectClassType.PUBLIC_KEY, findSpec)
                .map(key -> new CloudHsmEcPublicKey(key, provider)).collect(Collectors.toList());
        List<CloudHsmEcPrivateKey> privateEcKeys = findAllKeysFor(provider, KeyType.EC, ObjectClassType.PRIVATE_KEY, findSpec)
                .map(key -> new CloudHsmEcPrivateKey(key, provider)).collect(Collectors.toList());

        // Results are appended in a fixed order, so the returned list is grouped by type and class
        // in that order.
        keys.addAll(genericSecretKeys);
        keys.addAll(aesKeys);
        keys.addAll(desKeys);
        keys.addAll(publicRsaKeys);
        keys.addAll(privateRsaKeys);
        keys.addAll(publicEcKeys);
        keys.addAll(privateEcKeys);

        return keys;
    }
}
