/*
 * Exposes an EdDSA private key as a PrivateKey, answering getEncoded and getFormat by querying the
 * core key through a session taken from the provider.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.Session;

import java.security.PrivateKey;
import java.util.Optional;

/**
 * private key support for EdDSA key type
 */
class CloudHsmEdDSAPrivateKey extends CloudHsmEdDSAKey implements PrivateKey {

  CloudHsmEdDSAPrivateKey(CoreKey coreKey, CloudHsmProvider provider)
      throws IllegalStateException {
    super(coreKey, provider);
  }

  /**
   * Returns null both when the core key yields no bytes and when the lookup throws, so a caller
   * cannot tell a refused export from a failure.
   */
  @Override
  public byte[] getEncoded() {
    logger.trace("getEncoded called");
    // A session is requested from the provider on each call and kept only in this local variable.
    Session session = getProvider().getSession();
    Optional<byte[]> maybeBytes;
    try {
      maybeBytes = getCoreKey().getEncoded(session);
      if (maybeBytes.isPresent()) {
        logger.debug("Returning getEncoded bytes");
        return maybeBytes.get();
      }
    } catch (Exception ex) {
      // Errors are logged and null is returned.
      logger.info(ex);
      return null;
    }
    logger.debug("getEncoded not supported for this key");
    return null;
  }

  /**
   * Unlike getEncoded, failures here are rethrown as CloudHSM exceptions; only an empty format
   * result gives null.
   */
  @Override
  public String getFormat() {
    logger.trace("getFormat called");
    Session session = getProvider().getSession();
    Optional<String> maybeFormat;
    try {
      maybeFormat = getCoreKey().getEncodedFormat(session);
      if (maybeFormat.isPresent()) {
        logger.debug("Key export is possible, returning the format");
        return maybeFormat.get();
      }
    } catch (Exception ex) {
      throw ErrorHandling.asCloudhsmException(ex);
    }
    logger.debug("getFormat not supported for this key");
    return null;
  }
}
