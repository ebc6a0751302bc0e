package net.brilara.snotify.atlassian.common.enums;

/**
 * The source from where a key shall be retrieved.
 *
 */
public enum EncryptionKeySource {

  /**
   * The key shall be retrieved from a key server.
   */
  KEYSERVER,

  /**
   * The key is fetched from the Jira keystore.
   */
  KEYSTORE,

  /**
   * The key is fetched from the specified LDAP.
   */
  LDAP,

  /**
   * The user specified the key in his settings and it shall now be applied.
   */
  USER,

  /**
   * The source of the key is not know or could not be determined.
   */
  UNKNOWN;
}
