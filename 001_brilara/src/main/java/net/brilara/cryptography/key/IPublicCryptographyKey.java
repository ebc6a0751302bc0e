/*
 * A key that also gives its public key material as encoded bytes.
 */
package net.brilara.cryptography.key;

import java.io.IOException;

public interface IPublicCryptographyKey<T> extends ICryptographyKey<T> {

	byte[] getEncoded() throws IOException;
}
