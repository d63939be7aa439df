/*
 * Builds a JCA provider backed by a CloudHSM cluster. Each constructor loads a configuration (the
 * default file, a given path, or JSON built from a config object) and opens a ConnectionManager
 * and one Session. It then asks the device which operations it supports, registers a
 * CloudHsmProviderService for each matching transformation, and tries an implicit login. Each
 * service builds its implementation by passing this provider in, which lets algorithm objects
 * reach the shared session through getSession. The two file-based constructors share a class-wide
 * flag, so only one such provider can exist per class loader until close clears the flag.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.CloudHsmProviderInformation;
import com.amazonaws.cloudhsm.jce.jni.DeviceInfo;
import com.amazonaws.cloudhsm.jce.jni.OperationConfig;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.LogoutException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AuthProvider;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 *
 * The AWS CloudHSM provider supports the following operations with support for
 * {@code Cipher}, {@code Signature} and {@code MessageDigest} interfaces:
 * <ul>
 * <li>AES/{ECB, CBC, CTR, GCM} with No Padding and PKCS#7 padding.</li>
 * <li>DESEDE/{ECB, CBC}. DESEDE supports No Padding and PKCS#7
 * padding.</li>
 * <li>AES-KWP with NoPadding.</li>
 * <li>RSA/{ECB} with PKCS#1, NoPadding and OAEP padding.</li>
 * <li>SHA-1+RSA, SHA224+RSA, SHA256+RSA, SHA384+RSA and SHA512+RSA. RSA padding
 * schemes: PKCS#1v1.5 and PSS</li>
 * <li>HmacSHA1, HmacSHA224, HmacSHA256, HmacSHA384 and HmacSHA512.</li>
 * <li>SHA1 and SHA2 family of hashes.</li>
 * </ul>
 *
 * The AWS CloudHSM provider supports the following key generation and key agreement
 * operations.
 *
 * <ul>
 * <li>Key generation for AES, RSA, EC and Generic Secret. Additionally
 * the provider also supports Triple DES key generation.</li>
 * <li>Elliptic Curve Diffie-Hellman Key Agreement.</li>
 * </ul>
 *
 * {@code CloudHsmProvider} supports the CloudHSMKeystore type
 *
 *
 * @see java.security.Signature
 * @see javax.crypto.Cipher
 * @see javax.crypto.KeyAgreement
 * @see java.security.KeyPairGenerator
 * @see javax.crypto.KeyGenerator
 * @see java.security.KeyStore
 * @see java.security.MessageDigest
 */
public class CloudHsmProvider extends AuthProvider implements Closeable {
    /**
     * Logger used before an instance has a connection id and cluster name, and also inside the
     * static nested service class, which has no instance logger.
     */
    private static final CloudHsmLogger staticLogger = new CloudHsmLogger(MethodHandles.lookup().lookupClass());

    /**
     * Keystore type. Use this as an input to {@link
     * java.security.KeyStore#getInstance(String)}
     */
    public static final String CLOUDHSM_KEYSTORE_TYPE = "CloudHSM";

    /**
     * Provider name.
     */
    public static final String PROVIDER_NAME = "CloudHSM";
    private static final String providerInfo = "CloudHSM JCE Provider";
    /**
     * The version passed to every Provider super constructor comes from
     * CloudHsmProviderInformation.
     */
    private static final Double providerVersion = CloudHsmProviderInformation.PROVIDER_VERSION;

    /**
     * Instance logger tagged with the connection id and cluster name. It is built only after the
     * ConnectionManager exists, so it cannot be used before that point in a constructor.
     */
    private final CloudHsmLogger logger;
    private final ConnectionManager connectionManager;
    /**
     * One session opened per provider at construction. It is shared by every algorithm object
     * created through getSession and closed in close.
     */
    private final Session session;

    /**
     * Records which constructor family built the provider, so that close clears
     * isAlreadyInstantiated only for the file-based (Default) mode.
     */
    private final ConstructorMode constructorMode;
    /**
     * Class-wide guard read and written only inside synchronized(CloudHsmProvider.class). While it
     * is true, both file-based constructors throw IllegalStateException.
     */
    private static boolean isAlreadyInstantiated = false;

    /**
     * Filled only by setCallbackHandler. login falls back to it when no handler argument is
     * passed.
     */
    private Optional<CallbackHandler> callbackHandler = Optional.empty();
    /**
     * True when implicit login credentials were found and used. From then on, explicit login and
     * logout throw IllegalStateException.
     */
    private final boolean implicitLogin;

    static {
        try {
            // The native library is loaded once, when the class is initialized, before any
            // constructor can reach the JNI types.
            NativeLibraryLoader.loadLibrary();
        } catch (IOException | UnsatisfiedLinkError | IllegalArgumentException e) {
            // Load failures are wrapped in InternalException and thrown from the static
            // initializer, so the class cannot be initialized and no provider can be built.
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR,
                    MessageFormat.format(ErrorMessages.PROVIDER_ERROR_LOADING_NATIVE_FILE.getMessage(), e), e);
        }
    }

    /**
     * Constructor will check for implicit login credentials.
     *
     * The default constructor will accept at most one instance in each classloader.
     * Use the "config" file to configure the provider instance.
     *
     * @throws IOException on network issues
     * @throws ProviderInitializationException on initialization issues.
     * @throws LoginException on implicit login issues.
     */
    public CloudHsmProvider() throws IOException, ProviderInitializationException, LoginException {
        // The Provider super constructor must run first, before the lock is taken. Every
        // file-based provider is therefore registered under the fixed name "CloudHSM".
        super(PROVIDER_NAME, providerVersion, providerInfo);
        synchronized(CloudHsmProvider.class) {
            // A second file-based construction in the same class loader is rejected before any
            // connection is opened.
            if (isAlreadyInstantiated) {
                throw new IllegalStateException(ErrorMessages.PROVIDER_HSM_CONNECTION_ALREADY_INITIALIZED.getMessage());
            }

            // Building the connection manager initiates Core initialize.
            staticLogger.debug("Using default configure path to configure");
            // An empty path makes the connection use its default configuration location, and false
            // marks the value as a path rather than JSON.
            this.connectionManager = buildConnectionManager(Optional.empty(), false);
            // Built here because the logger needs the id and cluster name that only exist once the
            // connection is open.
            this.logger = new CloudHsmLogger(getClass(), connectionManager.getId(), connectionManager.getClusterName());

            this.session = createSession(this.connectionManager);
            // Needs the open connection (to query supported operations) and the instance logger,
            // so it must follow the two steps above.
            addSupportedAlgorithmsToProvider();
            // Runs after services are registered and the session exists, because login goes
            // through LoginManager with this provider.
            this.implicitLogin = attemptImplicitLogin();

            // Set only once every step has succeeded, so a constructor that throws leaves the flag
            // false and a retry is allowed.
            isAlreadyInstantiated = true;
            this.constructorMode = ConstructorMode.Default;
        }
    }

    /**
     * Constructor will check for implicit login credentials.
     *
     * @throws IOException on network issues
     * @throws ProviderInitializationException on initialization issues.
     * @throws LoginException on implicit login issues.
     */
    public CloudHsmProvider(final String path) throws IOException, ProviderInitializationException, LoginException {
        super(PROVIDER_NAME, providerVersion, providerInfo);
        synchronized(CloudHsmProvider.class) {
            if (isAlreadyInstantiated) {
                throw new IllegalStateException(ErrorMessages.PROVIDER_HSM_CONNECTION_ALREADY_INITIALIZED.getMessage());
            }

            // A null path is rejected explicitly rather than being treated as a request for the
            // default location.
            if (path == null) {
                throw new IllegalArgumentException(ErrorMessages.PROVIDER_CONFIG_FILE_PATH_CANNOT_BE_NULL.getMessage());
            }

            // Building the connection manager initiates Core initialize.
            staticLogger.debug("Using provided configure path to configure");
            // Same sequence as the default constructor, except that Optional.of(path) points the
            // connection at the caller's file.
            this.connectionManager = buildConnectionManager(Optional.of(path), false);
            this.logger = new CloudHsmLogger(getClass(), connectionManager.getId(), connectionManager.getClusterName());

            this.session = createSession(this.connectionManager);

            addSupportedAlgorithmsToProvider();
            this.implicitLogin = attemptImplicitLogin();

            isAlreadyInstantiated = true;
            this.constructorMode = ConstructorMode.Default;
        }
    }

    /**
     * Constructor will check for implicit login credentials.
     *
     * This constructor will build the configuration based on the passed-in {@link
     * CloudHsmProviderConfig}.
     *
     * @param providerConfig the configuration for the provider
     * @throws IOException on network issues
     * @throws ProviderInitializationException on initialization issues.
     * @throws LoginException on implicit login issues.
     */
    public CloudHsmProvider(final CloudHsmProviderConfig providerConfig) throws IOException, ProviderInitializationException, LoginException {
        // The name is computed before super runs, so a null config fails with
        // IllegalArgumentException instead of a NullPointerException. Each config-built provider
        // is named by its cluster's unique identifier, not "CloudHSM".
        super(validateConfigAndGetProviderName(providerConfig), providerVersion, providerInfo);
        // This constructor neither checks nor sets isAlreadyInstantiated, so several config-based
        // providers can exist side by side, and alongside one file-based provider.
        synchronized(CloudHsmProvider.class) {
            String configJson = providerConfig.toJson();
            staticLogger.debug("generated the json configuration: " + configJson);

            // Building the connection manager initiates Core initialize.
            this.connectionManager = buildConnectionManager(Optional.of(configJson), true);
            this.logger = new CloudHsmLogger(getClass(), connectionManager.getId(), connectionManager.getClusterName());

            this.session = createSession(this.connectionManager);

            addSupportedAlgorithmsToProvider();
            this.implicitLogin = attemptImplicitLogin();
            // Marked Config so that close on this provider leaves the file-based guard flag
            // untouched.
            this.constructorMode = ConstructorMode.Config;
        }
    }

    private static String validateConfigAndGetProviderName(final CloudHsmProviderConfig providerConfig) {
        if (providerConfig == null) {
            throw new IllegalArgumentException(ErrorMessages.PROVIDER_CONFIG_FILE_PATH_CANNOT_BE_NULL.getMessage());
        }

        // Throws NullPointerException if the config has no cluster, because getCluster is
        // dereferenced without a check.
        return providerConfig.getCluster().getClusterUniqueIdentifier();
    }

    /**
     * Returns a {@code String} with the device information.
     */
    @Override
    public String getInfo() {
        try {
            // Fetched from the device on every call rather than cached, so the text reflects the
            // current connection.
            final DeviceInfo deviceInfo = this.connectionManager.getConnection().getDeviceInfo();
            if (deviceInfo == null) {
                return null;
            }

            // A null DeviceInfo, or any exception while fetching it, makes getInfo return null
            // instead of throwing. Exceptions are logged.
            return deviceInfo.toString();
        } catch (final Exception e) {
            logger.error(MessageFormat.format(ErrorMessages.PROVIDER_DEVICE_INFO_EXCEPTION.getMessage(), e));
            return null;
        }
    }

    private ConnectionManager buildConnectionManager(final Optional<String> config, final boolean isJsonConfig)
            throws IOException, ProviderInitializationException {
        final String configMode = isJsonConfig ? "json" : "path";
        // Logs the raw config value, which for the JSON constructor is the full generated
        // configuration.
        staticLogger.debug("Configure " + configMode + ": " + config);

        return new ConnectionManager(config, isJsonConfig);
    }

    private Session createSession(final ConnectionManager connectionManager) {
        return connectionManager.createSession();
    }

    private SupportedTransformationFactory getSupportedTransformationFactory() {
        // The base factory is the default. It is replaced only when a class named
        // SideLoadedTransformationFactory is found on the class path.
        SupportedTransformationFactory factory = new SupportedTransformationFactory();

        try {
            // Looked up by name through reflection, so builds without that class still compile and
            // run.
            Class klass = Class.forName("com.amazonaws.cloudhsm.jce.provider.SideLoadedTransformationFactory");

            Constructor[] constructors = klass.getDeclaredConstructors();
            // The side-loaded class must declare exactly one constructor, and that constructor
            // must take no arguments.
            if (constructors.length != 1) {
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                        "Expected one and only one (default) constructor for SideLoadedTransformationFactory.");
            }

            if (constructors[0].getParameterCount() != 0) {
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                        "Expected one and only one (default) constructor for SideLoadedTransformationFactory.");
            }

            Object obj = constructors[0].newInstance();
            // Each InternalException thrown in this try is caught by the generic catch below and
            // passed through ErrorHandling.asCloudhsmException.
            if (!(obj instanceof SupportedTransformationFactory)) {
                throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
                        "SideLoadedTransformationFactory does not extend SupportedTransformationFactory.");
            }

            factory = (SupportedTransformationFactory)obj;
        } catch (ClassNotFoundException ex) {
            // A missing class is the normal case: the default factory is kept and only a debug
            // message is logged.
            logger.debug("SideLoadedTransformationFactory not available.");
        } catch (Exception ex) {
            throw ErrorHandling.asCloudhsmException(ex);
        }

        return factory;
    }

    /**
     * Lists the supported transformations for the current device.
     * @return the list of supported transformations
     */
    private Stream<Optional<SupportedTransformation>> getSupportedTransformations() {
        OperationConfig[] supportedOperationConfigs;
        try {
            // The device's list of OperationConfig entries decides which transformations are
            // registered. Operations the device does not report add nothing.
            supportedOperationConfigs = connectionManager.getConnection().getSupportedOperationConfigs();
        } catch (final Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }

        // A null list is treated as an internal error, which makes the constructor fail.
        if (supportedOperationConfigs == null) {
            throw new InternalException(
                    InternalExceptionCause.UNEXPECTED_ERROR,
                    "Unable to get list of supported operations for the provider");
        }

        SupportedTransformationFactory transforms = getSupportedTransformationFactory();
        logger.debug("Loading transformations from " + transforms.getClass().getSimpleName());

        // Each operation type fans out to zero or more Optional transformations. For example,
        // ECDSA_SIGN yields six signature variants (NONE and SHA-1 through SHA-512), and so does
        // ECDSA_VERIFY. Factory methods can return empty Optionals, which are dropped in
        // addSupportedAlgorithmsToProvider. The stream is parallel, so output order is not fixed.
        Stream<Optional<SupportedTransformation>> mappedTransformations =
            Arrays.stream(supportedOperationConfigs).parallel().flatMap(operationConfig -> {
            switch(operationConfig.getOperationType()) {
                // Paired operations such as encrypt and decrypt map to the same factory getter, so
                // one transformation may appear several times before distinct runs.
                case AES_CBC_ENCRYPT:
                case AES_CBC_DECRYPT:
                case AES_CBC_UNWRAP:
                    return Stream.of(transforms.getAesCbcNoPadding());
                case AES_CBC_PKCS7_PADDING_ENCRYPT:
                case AES_CBC_PKCS7_PADDING_DECRYPT:
                    return Stream.of(transforms.getAesCbcPadding());
                case AES_CTR_ENCRYPT:
                case AES_CTR_DECRYPT:
                    return Stream.of(transforms.getAesCtr());
                case AES_ECB_ENCRYPT:
                case AES_ECB_DECRYPT:
                    return Stream.of(transforms.getAesEcb());
                case AES_ECB_PKCS7_PADDING_ENCRYPT:
                case AES_ECB_PKCS7_PADDING_DECRYPT:
                    return Stream.of(transforms.getAesEcbPkcs5());
                case AES_GCM_ENCRYPT:
                case AES_GCM_DECRYPT:
                case AES_GCM_WRAP:
                case AES_GCM_UNWRAP:
                case AES_GCM_CLOUD_HSM_ENCRYPT:
                case AES_GCM_CLOUD_HSM_DECRYPT:
                case AES_GCM_CLOUD_HSM_WRAP:
                case AES_GCM_CLOUD_HSM_UNWRAP:
                    return Stream.of(transforms.getAesGcm());
                case AES_KEY_GENERATE:
                    return Stream.of(transforms.getAesKeyGen());
                case AES_KEY_IMPORT:
                    return Stream.of(transforms.getAesKeyImport());
                case AES_WRAP:
                case AES_UNWRAP:
                    return Stream.of(transforms.getAesWrapEcbNoPadding());
                case AES_PKCS5_PADDING_WRAP:
                case AES_PKCS5_PADDING_UNWRAP:
                    return Stream.of(transforms.getAesWrapEcbPkcs5Padding());
                case AES_ZERO_PADDING_WRAP:
                case AES_ZERO_PADDING_UNWRAP:
                    return Stream.of(transforms.getAesWrapEcbZeroPadding());
                case DES3_CBC_ENCRYPT:
                case DES3_CBC_DECRYPT:
                    return Stream.of(transforms.getDesedeCbcNoPadding());
                case DES3_CBC_PKCS7_PADDING_ENCRYPT:
                case DES3_CBC_PKCS7_PADDING_DECRYPT:
                    return Stream.of(transforms.getDesedeCbcPadding());
                case DES3_ECB_ENCRYPT:
                case DES3_ECB_DECRYPT:
                    return Stream.of(transforms.getDesedeEcb());
                case DES3_ECB_PKCS7_PADDING_ENCRYPT:
                case DES3_ECB_PKCS7_PADDING_DECRYPT:
                    return Stream.of(transforms.getDesedeEcbPadding());
                case DES3_DUKPT_CBC_DECRYPT:
                    return Stream.of(transforms.getDesedeDukptCbcZeroPadding());
                case DES3_DUKPT_ECB_DECRYPT:
                    return Stream.of(transforms.getDesedeDukptEcbZeroPadding());
                case DES3_KEY_GENERATE:
                    return Stream.of(transforms.getTripleDesKeyGen());
                case DES3_KEY_IMPORT:
                    return Stream.of(transforms.getTripleDesKeyImport());
                // A single EC_KEY_GENERATE capability also enables the Ed25519 and EdDSA key pair
                // generators.
                case EC_KEY_GENERATE:
                    return Stream.of(
                            transforms.getEcKeyPairGen(),
                            transforms.getEd25519KeyPairGen(),
                            transforms.getEdDsaKeyPairGen()
                    );
                case EC_KEY_IMPORT:
                    return Stream.of(transforms.getEcKeyImport());
                case ECDH_DERIVE_AES:
                case ECDH_DERIVE_GENERIC_SECRET:
                case ECDH_DERIVE_DES3:
                case ECDH_WITHOUT_DERIVATION:
                    return Stream.of(transforms.getEcdhKeyAgreement());
                case ECDSA_SIGN:
                case ECDSA_VERIFY:
                    return Stream.of(
                            transforms.getNoneWithEcdsa(),
                            transforms.getSha1WithEcdsa(),
                            transforms.getSha224WithEcdsa(),
                            transforms.getSha256WithEcdsa(),
                            transforms.getSha384WithEcdsa(),
                            transforms.getSha512WithEcdsa()
                    );
                case EDDSA_SIGN:
                case EDDSA_VERIFY:
                    return Stream.of(transforms.getEd25519Signature());
                case GENERIC_SECRET_KEY_GENERATE:
                    return Stream.of(
                            transforms.getGenericKeySha1Gen(),
                            transforms.getGenericKeySha224Gen(),
                            transforms.getGenericKeySha256Gen(),
                            transforms.getGenericKeySha384Gen(),
                            transforms.getGenericKeySha512Gen()
                    );
                case GENERIC_SECRET_KEY_IMPORT:
                    return Stream.of(
                            transforms.getGenericSecretKeyImport(),
                            transforms.getHmacSha1KeyImport(),
                            transforms.getHmacSha224KeyImport(),
                            transforms.getHmacSha256KeyImport(),
                            transforms.getHmacSha384KeyImport(),
                            transforms.getHmacSha512KeyImport()
                    );
                case HMAC_SIGN:
                case HMAC_VERIFY:
                    return Stream.of(
                            transforms.getHmacSha1(),
                            transforms.getHmacSha224(),
                            transforms.getHmacSha256(),
                            transforms.getHmacSha384(),
                            transforms.getHmacSha512()
                    );
                case RANDOM_GENERATE:
                    return Stream.of(transforms.getAesCtrDrbg());
                case RSA_AES_WRAP:
                case RSA_AES_UNWRAP:
                    return Stream.of(
                            transforms.getRsaAesOaep(),
                            transforms.getRsaAesOaepSha1(),
                            transforms.getRsaAesOaepSha224(),
                            transforms.getRsaAesOaepSha256(),
                            transforms.getRsaAesOaepSha384(),
                            transforms.getRsaAesOaepSha512()
                    );
                case RSA_KEY_GENERATE:
                    return Stream.of(transforms.getRsaKeyPairGen());
                case RSA_KEY_IMPORT:
                    return Stream.of(transforms.getRsaKeyImport());
                case RSA_ENCRYPT:
                case RSA_DECRYPT:
                case RSA_PKCS_ENCRYPT:
                case RSA_PKCS_DECRYPT:
                case RSA_PKCS_WRAP:
                case RSA_PKCS_UNWRAP:
                    return Stream.of(transforms.getRsaCipher());
                case RSA_PKCS_SIGN:
                case RSA_PKCS_VERIFY:
                    return Stream.of(
                            transforms.getNoneWithRsa(),
                            transforms.getSha1WithRsa(),
                            transforms.getSha224WithRsa(),
                            transforms.getSha256WithRsa(),
                            transforms.getSha384WithRsa(),
                            transforms.getSha512WithRsa()
                    );
                case ENCRYPT_RSA_NO_PADDING:
                case DECRYPT_RSA_NO_PADDING:
                    return Stream.of(transforms.getRsaNoPadding());
                case RSA_PKCS_OAEP_ENCRYPT:
                case RSA_PKCS_OAEP_DECRYPT:
                case RSA_PKCS_OAEP_WRAP:
                case RSA_PKCS_OAEP_UNWRAP:
                    return Stream.of(
                            transforms.getRsaOaep(),
                            transforms.getRsaOaepSha1(),
                            transforms.getRsaOaepSha224(),
                            transforms.getRsaOaepSha256(),
                            transforms.getRsaOaepSha384(),
                            transforms.getRsaOaepSha512()
                    );
                case RSA_PKCS_PSS_SIGN:
                case RSA_PKCS_PSS_VERIFY:
                    return Stream.of(
                            transforms.getRsaPss(),
                            transforms.getSha1WithRsaPss(),
                            transforms.getSha224WithRsaPss(),
                            transforms.getSha256WithRsaPss(),
                            transforms.getSha384WithRsaPss(),
                            transforms.getSha512WithRsaPss(),
                            transforms.getSha1WithRsaAndMgf1(),
                            transforms.getSha224WithRsaAndMgf1(),
                            transforms.getSha256WithRsaAndMgf1(),
                            transforms.getSha384WithRsaAndMgf1(),
                            transforms.getSha512WithRsaAndMgf1()
                    );
                case SHA_DIGEST:
                    return Stream.of(
                            transforms.getSha1Digest(),
                            transforms.getSha224Digest(),
                            transforms.getSha256Digest(),
                            transforms.getSha384Digest(),
                            transforms.getSha512Digest()
                    );
                case CMAC_SIGN:
                case CMAC_VERIFY:
                    return Stream.of(transforms.getAesCmac());
                // Operation types without a case here contribute nothing, so new device
                // capabilities stay hidden until they are mapped.
                default:
                    return Stream.empty();
            }
        });

        // Both keystore types are added regardless of what the device reports.
        Stream<Optional<SupportedTransformation>> defaultSupportedTransformations = Stream.of(
                transforms.getCloudhsmKeystore(),
                transforms.getCloudhsmKeystoreWithAttributes()
        );

        // distinct compares Optionals by their wrapped values, so duplicates from paired
        // operations collapse when the factory returns equal objects. Any number of empty
        // Optionals collapse to one.
        return Stream.concat(mappedTransformations, defaultSupportedTransformations).distinct();
    }

    private void addSupportedAlgorithmsToProvider() {
        logger.trace("Adding supported algorithms");

        // Empty Optionals mark transformations this factory does not offer, so only present ones
        // become services.
        this.getSupportedTransformations().filter(maybeTransform -> maybeTransform.isPresent()).forEach(wrappedTransformation -> {
            SupportedTransformation supportedTransformation = wrappedTransformation.get();
            String transformation = supportedTransformation.getTransformationString();
            Class<?> implementationClass = supportedTransformation.getServiceImplementation();
            logger.debug("Added: " + transformation + " = " + implementationClass + " to " + this.getName());
            // putService replaces any earlier service with the same type and algorithm, so
            // repeated transformations end up registered once.
            this.putService(new CloudHsmProviderService(supportedTransformation, this));
        });
    }

    /**
     * Package-private accessor used by algorithm implementations, which receive this provider in
     * their constructor.
     */
    Session getSession() {
        return this.session;
    }

    Optional<String> getClusterName() {
        return this.connectionManager.getClusterName();
    }

    long getId() {
        return this.connectionManager.getId();
    }

    /**
     * Returns whether implicit credentials were found and used. The result becomes the
     * implicitLogin field.
     */
    private boolean attemptImplicitLogin() throws LoginException {
        Optional<Credential> credential;
        try {
            // Credential lookup uses the system class loader and a SystemWrapper. Any failure
            // during lookup becomes an InternalException.
            credential = Credential.getImplicitLoginCredentials(ClassLoader.getSystemClassLoader(), new SystemWrapper());
        } catch (Exception ex) {
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, ex);
        }

        if (credential.isPresent()) {
            logger.debug("Implicit login credential found");
            try {
                // implicitLogin is still unassigned (false) at this point, so login's guard lets
                // this implicit call through. A null subject is required by login.
                this.login(null, credential.get().buildCallbackHandler());
            } catch (LoginException | RuntimeException e) {
                // The constructor fails, leaving no provider to close, so its connection and session
                // are released here.
                close();
                // The original exception is rethrown after cleanup. Because constructorMode is
                // still unset, close does not touch the guard flag, which has not been set either.
                throw e;
            }
        }

        return credential.isPresent();
    }

    /**
     * Log into a CloudHSM cluster using login credentials
     *
     * @param subject must be null.
     * @param handler the callback handler providing login credentials.
     * @throws LoginException if the login failed on the server
     */
    @Override
    public void login(final Subject subject, final CallbackHandler handler) throws LoginException {
        logger.debug("Calling login");
        // Once an implicit login has succeeded, the session's login state is managed only by the
        // provider, and explicit calls are refused.
        if (this.implicitLogin) {
            throw new IllegalStateException(ErrorMessages.LOGIN_EXPLICIT_LOGIN_UNAVAILABLE.getMessage());
        }

        // Only a null Subject is accepted; a non-null Subject throws IllegalArgumentException.
        if (subject != null) {
            throw new IllegalArgumentException(ErrorMessages.LOGIN_SUBJECT_IS_NOT_SUPPORTED.getMessage());
        }

        // A handler argument takes precedence over the one stored by setCallbackHandler. With
        // neither present, a LoginException is thrown.
        if (handler != null) {
            logger.debug("Using handler passed in login method");
            LoginManager.login(handler, this);
        } else if (this.callbackHandler.isPresent()) {
            logger.info("Using handler set using setCallbackHandler");
            LoginManager.login(callbackHandler.get(), this);
        } else {
            throw new LoginException(ErrorMessages.LOGIN_NO_CALLBACKHANDLER_FOUND.getMessage());
        }
    }

    /**
     * Log out.
     *
     * @throws LogoutException if the logout failed on the server
     */
    @Override
    public void logout() throws LogoutException {
        logger.debug("Calling logout");
        if (this.implicitLogin) {
            throw new IllegalStateException(ErrorMessages.LOGOUT_EXPLICIT_LOGOUT_UNAVAILABLE.getMessage());
        }

        // Blocked the same way as login when implicit login is active.
        LoginManager.logout(this);
    }

    /**
     * Set the CallbackHandler to be used to retrieve login credentials.
     *
     * @param handler the CallbackHandler.
     * @throws NullPointerException if CallbackHandler is {@code null}
     */
    @Override
    public void setCallbackHandler(CallbackHandler handler) {
        // Null is rejected here, so callbackHandler is either empty or holds a non-null handler.
        Objects.requireNonNull(handler);
        this.callbackHandler = Optional.of(handler);
    }

    /**
     * This is a CloudHSM specific implementation of {@code java.security.Provider#Service Provider.Service}.
     * This class derives from {@code Provider.Service} to provide AWS
     * CloudHSM specific algorithm handling.
     */
    final static class CloudHsmProviderService extends Service {
        /**
         * Supplies the service type, algorithm name and implementation class, and is consulted
         * again in newInstance.
         */
        private SupportedTransformation supportedTransformation;

        CloudHsmProviderService(final SupportedTransformation supportedTransformation, final CloudHsmProvider provider) {
            // Aliases and attributes are null, so each service is matched by its algorithm name
            // alone.
            super(provider,
                supportedTransformation.getServiceType().toString(),
                supportedTransformation.getServiceAlgorithm(),
                supportedTransformation.getServiceImplementation().getName(),
                null,
                null);

            this.supportedTransformation = supportedTransformation;
        }

        /**
         * Instantiates a new service algorithm implementation for the provider.
         */
        @Override
        public Object newInstance(final Object constructorParameter) throws NoSuchAlgorithmException {
            staticLogger.debug(
                MessageFormat.format(
                    "newInstance called for supported transformation with service algorithm={0}, serviceType={1}",
                    supportedTransformation.getServiceAlgorithm(),
                    supportedTransformation.getServiceType()
                )
            );

            // Implementations are always built from the provider alone. Any non-null constructor
            // parameter is rejected with InvalidParameterException.
            if (constructorParameter != null) {
                throw new InvalidParameterException(MessageFormat.format(
                    ErrorMessages.SERVICE_CONSTRUCTOR_PARAMS_NOT_NULL.getMessage(),
                    supportedTransformation.getServiceImplementation(),
                    supportedTransformation.getServiceAlgorithm()
                ));
            }

            final CloudHsmProvider cloudHsmProvider = (CloudHsmProvider) this.getProvider();

            // If the service has been removed from the provider
            // (e.g. by CloudHsmProvider.close)
            // then attempting to construct a new instance should fail.
            if (cloudHsmProvider.getService(this.getType(), this.getAlgorithm()) != this) {
                throw new NoSuchAlgorithmException(MessageFormat.format(
                    ErrorMessages.SERVICE_NOT_REGISTERED.getMessage(),
                    supportedTransformation.getServiceImplementation().getName(),
                    cloudHsmProvider.getName()
                ));
            }

            try {
                // Each implementation class must have a public constructor taking exactly a
                // CloudHsmProvider. Reflection failures are converted by
                // ErrorHandling.asCloudhsmException.
                return supportedTransformation.getServiceImplementation().getConstructor(CloudHsmProvider.class).newInstance(cloudHsmProvider);
            } catch(InstantiationException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
                throw ErrorHandling.asCloudhsmException(e);
            }
        }
    }

    @Override
    public void close() {
        synchronized(CloudHsmProvider.class) {
            // Only file-based providers clear the flag, allowing a new default or path-based
            // provider to be constructed afterward.
            if (this.constructorMode == ConstructorMode.Default) {
                isAlreadyInstantiated = false;
            }
        }

        logger.trace("Provider close called");
        // Each service is removed individually, and a failure is logged and skipped so that the
        // remaining services and the connection are still released.
        for(Service service : getServices()) {
            try {
                removeService(service);
            } catch(Exception ex) {
                logger.warn(ex);
            }
        }

        // ConnectionManager.close logs its own failures, so this call does not throw and the
        // session close below always runs.
        this.connectionManager.close();

        try {
            // Session close errors are logged rather than thrown, so close always finishes.
            this.session.close();
        } catch(Exception ex) {
            logger.warn(ex);
        }

        logger.debug("Provider closed.");
    }

    /**
     * Default covers both the no-argument and path constructors; Config covers the
     * CloudHsmProviderConfig constructor.
     */
    private static enum ConstructorMode {
        Default, Config;
    }
}
