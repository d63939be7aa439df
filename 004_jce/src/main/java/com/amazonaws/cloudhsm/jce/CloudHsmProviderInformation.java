package com.amazonaws.cloudhsm.jce;

/**
 * Holds constant provider metadata only; the private constructor blocks instances, final blocks
 * subclasses.
 */
public final class CloudHsmProviderInformation {
  // Numeric form of the provider version.
  public static final Double PROVIDER_VERSION = 5.015000E6;
  public static final String NAME = "javalib";
  /**
   * Kept as a string, separate from the numeric version above.
   */
  public static final String VERSION = "unspecified";

  private CloudHsmProviderInformation() {
    // Utility class so no instance creation.
  }
}
