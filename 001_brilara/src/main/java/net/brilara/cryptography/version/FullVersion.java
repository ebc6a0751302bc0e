package net.brilara.cryptography.version;

/**
 * A version string as it is, e.g. "2.1.0 (2024-01-31 12:00:00)". A missing version reads as "&lt;N/A&gt;".
 */
public class FullVersion implements IVersion {

	public static final String NOT_AVAILABLE = "<N/A>";

	private final String version;

	public FullVersion(final String version) {
		// Null becomes "<N/A>", so getVersion never returns null and two missing versions match
		// each other.
		this.version = version == null ? NOT_AVAILABLE : version;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return version;
	}
}
