package com.beltatix.core.data;

import java.util.EnumSet;

/**
 * identifier is what the vpn_type column holds; the splash test expects "ikev2-eap" there.
 */
public enum VpnType {
  /** Its server is checked against a CA certificate. */
  IKEV2_EAP("ikev2-eap", EnumSet.of(Feature.CERTIFICATE));

  public enum Feature {
    CERTIFICATE
  }

  /** The value stored in the vpn_type column. */
  public final String identifier;
  private final EnumSet<Feature> features;

  VpnType(String identifier, EnumSet<Feature> features) {
    this.identifier = identifier;
    this.features = features;
  }

  /**
   * True only for features listed at construction; IKEV2_EAP has CERTIFICATE alone.
   */
  public boolean has(Feature feature) {
    return features.contains(feature);
  }
}
