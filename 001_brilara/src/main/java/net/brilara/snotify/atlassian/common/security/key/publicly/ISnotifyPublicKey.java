package net.brilara.snotify.atlassian.common.security.key.publicly;

import java.io.IOException;

import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;

public interface ISnotifyPublicKey<T> extends ISnotifyKey<T> {

	/**
	 * Returns the key in its encoded byte form; implementations here return null when they hold no
	 * key.
	 */
	byte[] getEncoded() throws IOException;
}
