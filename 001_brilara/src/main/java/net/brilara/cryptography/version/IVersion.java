package net.brilara.cryptography.version;

import java.util.Objects;

/**
 * Something that has a version string.
 */
public interface IVersion {

	String getVersion();

	/**
	 * Compares the version strings as they are.
	 */
	default boolean match(final String version) {
		// Exact and case-sensitive, so "2.1.0" does not match "2.1.0 (build)". Two null versions
		// match.
		return Objects.equals(getVersion(), version);
	}

	default boolean match(final IVersion version) {
		// A null version never matches; it does not throw.
		return version != null && match(version.getVersion());
	}
}
