/*
 * Names three ways a failure to encrypt can be handled: allow, report, block.
 */
package net.brilara.cryptography.enums;

public enum EEncryptionFailureBehavior {

	ALLOW,

	REPORT,

	BLOCK;

}
