package net.brilara.snotify.atlassian.common.security.key;

/**
 * Enum that defines the validity of a key.
 */
public enum EKeyValidity {

  /**
   * The key is valid and a key fitting to the email address was found.
   */
  VALID,
  
  /**
   * The key seems to be valid but is invalid to encrypt the email that is addressed for sending.
   * This can be e.g. because the email address does not match the key.
   */
  INVALID,

  /**
   * During retrieval of the key an error occurred.
   */
  ERROR,

  /**
   * No key was found for the addressed email address.
   */
  NOT_FOUND;
}
