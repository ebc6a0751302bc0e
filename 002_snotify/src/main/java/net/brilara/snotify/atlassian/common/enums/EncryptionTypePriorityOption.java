package net.brilara.snotify.atlassian.common.enums;

/**
 * Defines which types of cryptography algorithms shall be used.
 * 
 */
public enum EncryptionTypePriorityOption {

  /**
   * Use PGP keys and ignore S/MIME certificates.
   */
  PGP_ONLY,

  /**
   * Prefer PGP keys but fall back to S/MIME certificates.
   */
  PGP_PREFERED,

  /**
   * Use S/MIME certificates and ignore PGP keys.
   */
  SMIME_ONLY,

  /**
   * Prefer S/MIME certificates but fall back to PGP keys.
   */
  SMIME_PREFERED;
}
