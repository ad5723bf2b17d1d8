package com.beltatix.core.logic.profiles;

/**
 * Where certificates are kept. LOCAL is the app's own certificate store.
 */
public enum ProfileSource {
  /**
   * The name is also the store's folder name under the app's files dir, so renaming LOCAL moves
   * the certificate store.
   */
  LOCAL
}
