/*
 * Constant provider name and version values, held in a class that cannot be instantiated.
 */
package com.amazonaws.cloudhsm.jce;

public final class CloudHsmProviderInformation {

  /**
   * 5.017E6 is the Double value 5017000.0.
   */
  public static final Double PROVIDER_VERSION = 5.017E6;

  public static final String NAME = "javalib";

  public static final String VERSION = "unspecified";

  private CloudHsmProviderInformation() {};

}
