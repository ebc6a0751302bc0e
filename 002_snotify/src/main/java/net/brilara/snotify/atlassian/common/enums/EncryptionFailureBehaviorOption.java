package net.brilara.snotify.atlassian.common.enums;

/**
 * Possible behaviors if encryption of an email fails.
 * 
 */
public enum EncryptionFailureBehaviorOption {

  /**
   * The email shall be sent unencrypted.
   */
  ALLOW,

  /**
   * The email shall be sent unencrypted and the sender shall be notified that the receiver
   * received an unencrypted email.
   */
  REPORT,

  /**
   * The email shall not be sent at all.
   */
  BLOCK;
}
