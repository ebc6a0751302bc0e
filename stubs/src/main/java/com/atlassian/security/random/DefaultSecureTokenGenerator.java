/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.security.random;

import java.security.SecureRandom;
import java.util.HexFormat;

/** Random tokens from SecureRandom. */
public final class DefaultSecureTokenGenerator {

	private static final DefaultSecureTokenGenerator INSTANCE = new DefaultSecureTokenGenerator();

	private final SecureRandom random = new SecureRandom();

	private DefaultSecureTokenGenerator() {
	}

	public static DefaultSecureTokenGenerator getInstance() {
		return INSTANCE;
	}

	public String generateToken() {
		final byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}
}
