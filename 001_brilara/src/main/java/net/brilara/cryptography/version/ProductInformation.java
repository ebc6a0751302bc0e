package net.brilara.cryptography.version;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.brilara.cryptography.util.SecurityUtil;

/**
 * Product, version and host that are named in the cryptography headers of a message.
 */
public class ProductInformation {

	private final String product;
	private final String version;
	private final String host;

	/**
	 * Values are stored as given, and null is kept.
	 */
	public ProductInformation(final String product, final String version, final String host) {
		this.product = product;
		this.version = version;
		this.host = host;
	}

	/**
	 * The version in the manifest of the jar this class was loaded from.
	 */
	public static String loadVersion() {
		// Never null: a manifest value of null yields "<N/A>".
		return new FullVersion(SecurityUtil.getManifestValue("Bundle-Version")).getVersion();
	}

	public static String loadHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException e) {
			// Falls back to "localhost" when the local host name cannot be resolved.
			return "localhost";
		}
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	public String getHost() {
		return host;
	}
}
