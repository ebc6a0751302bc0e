package net.brilara.examples.host;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * The examples put all plugins on one class path, where the plain and the relocated BouncyCastle both name a handler
 * for the S/MIME content types ({@code META-INF/mailcap}), and the first one found would serve both. This handler,
 * named first in the examples' own {@code META-INF/mailcap}, hands each object to the handler of the BouncyCastle
 * whose classes made it; in a product each plugin has its own class loader.
 */
public class SmimeContentHandler implements DataContentHandler {

	private static final String RELOCATED = "net.brilara.thirdparty.";
	private static final String HANDLERS = "org.bouncycastle.mail.smime.handlers.";

	private final String handler;

	protected SmimeContentHandler(final String handler) {
		this.handler = handler;
	}

	private DataContentHandler delegate(final Object content) throws IOException {
		// Example: for "pkcs7_mime", relocated content gives
		// "net.brilara.thirdparty.org.bouncycastle.mail.smime.handlers.pkcs7_mime", anything else
		// "org.bouncycastle.mail.smime.handlers.pkcs7_mime".
		final String prefix = content != null && content.getClass().getName().startsWith(RELOCATED) ? RELOCATED : "";
		try {
			// A new delegate per call, found through this class's loader.
			return (DataContentHandler) Class.forName(prefix + HANDLERS + handler).getConstructor().newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new IOException("No content handler " + prefix + HANDLERS + handler, e);
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		try {
			// Without an object the plain BouncyCastle handler is chosen. Only writeTo can pick
			// the relocated one.
			return delegate(null).getTransferDataFlavors();
		} catch (final IOException e) {
			// This method cannot throw IOException, so a missing handler gives no flavors.
			return new DataFlavor[0];
		}
	}

	@Override
	public Object getTransferData(final DataFlavor flavor, final DataSource source)
			throws UnsupportedFlavorException, IOException {
		return delegate(null).getTransferData(flavor, source);
	}

	@Override
	public Object getContent(final DataSource source) throws IOException {
		return delegate(null).getContent(source);
	}

	@Override
	public void writeTo(final Object content, final String mimeType, final OutputStream out) throws IOException {
		delegate(content).writeTo(content, mimeType, out);
	}

	/**
	 * The mailcap names these classes, and the activation framework creates them by class name, so
	 * each needs a public no-arg constructor.
	 */
	public static class Pkcs7Mime extends SmimeContentHandler {
		public Pkcs7Mime() {
			super("pkcs7_mime");
		}
	}

	public static class XPkcs7Mime extends SmimeContentHandler {
		public XPkcs7Mime() {
			super("x_pkcs7_mime");
		}
	}

	public static class Pkcs7Signature extends SmimeContentHandler {
		public Pkcs7Signature() {
			super("pkcs7_signature");
		}
	}

	public static class XPkcs7Signature extends SmimeContentHandler {
		public XPkcs7Signature() {
			super("x_pkcs7_signature");
		}
	}

	public static class MultipartSigned extends SmimeContentHandler {
		public MultipartSigned() {
			super("multipart_signed");
		}
	}
}
