package net.brilara.snotify.atlassian.gui;

import net.brilara.cryptography.version.IVersion;
import net.brilara.cryptography.version.ProductInformation;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The version of the installed mailer library: an internal mail is sent through the host, and the
 * mailer library records its version while it handles that mail.
 */
public abstract class AMailerVersion implements IVersion {

	private final ISnotifyAppProperties appProps;

	private String atlassianUrl;

	private ProductInformation productInfo;

	protected AMailerVersion(final ISnotifyAppProperties appProps) {
		if (appProps == null) {
			throw new IllegalArgumentException("Application Properties must not be null.");
		}
		this.appProps = appProps;
	}

	/**
	 * Clears the stored version, sends the internal mail and returns the version stored afterwards.
	 *
	 * @return version or {@code null}, if no mailer library recorded one
	 */
	@Override
	public String getVersion() {
		// Only a version recorded while this mail is handled counts, never one of an earlier run.
		appProps.setString(EProperty.MAILER_VERSION, null);
		// This must not return before the mail has been handled. Otherwise the read below finds
		// only the null written just before.
		sendInternalMail();
		return appProps.getString(EProperty.MAILER_VERSION);
	}

	/**
	 * Sends the internal mail through the host and waits for the mailer library to handle it.
	 */
	protected abstract void sendInternalMail();

	/**
	 * The HTML body of the internal mail, shown only when it is delivered after all.
	 */
	protected String createHtmlContent() {
		// 400 is only the starting capacity; the builder grows as needed.
		final StringBuilder html = new StringBuilder(400);
		html.append("<html><body><p>This is a test email of Security. Should you have received this, ")
				.append("the Security mailer library is not properly configured or missing entirely.</p>");
		// Every inserted value is escaped, so product data or a URL holding markup is shown as
		// text.
		if (productInfo != null) {
			html.append("<p>").append(escape(productInfo.getProduct())).append(' ')
					.append(escape(productInfo.getVersion())).append(" on ").append(escape(productInfo.getHost()))
					.append("</p>");
		}
		if (atlassianUrl != null) {
			// escapeHtml4 also turns a double quote into &quot;, so the URL cannot end the href
			// attribute early.
			html.append("<p><a href=\"").append(escape(atlassianUrl)).append("\">").append(escape(atlassianUrl))
					.append("</a></p>");
		}
		return html.append("</body></html>").toString();
	}

	private static String escape(final String text) {
		return StringEscapeUtils.escapeHtml4(text);
	}

	public ISnotifyAppProperties getAppProps() {
		return appProps;
	}

	/**
	 * Optional. While null, the link paragraph is left out of the mail.
	 */
	public void setAtlassianUrl(final String atlassianUrl) {
		this.atlassianUrl = atlassianUrl;
	}

	/**
	 * Optional. While null, the product paragraph is left out of the mail.
	 */
	public void setProductInfo(final ProductInformation productInfo) {
		this.productInfo = productInfo;
	}
}
