/*
 * Fixes the algorithm to EdDSA for EdDSA keys, passing the core key and provider up to
 * CloudHsmKey.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;

/**
 * Base support for EdDSA key types
 */
abstract class CloudHsmEdDSAKey extends CloudHsmKey {

  CloudHsmEdDSAKey(CoreKey coreKey, CloudHsmProvider provider)
      throws IllegalStateException {
    super(coreKey, Algorithm.EdDSA, provider);
  }
}
