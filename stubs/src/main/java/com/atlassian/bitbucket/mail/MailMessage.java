/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.mail;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A mail to be sent by {@link MailService}. */
public class MailMessage {

	private final Set<String> to;
	private final String subject;
	private final String text;
	private final Map<String, String> headers;

	private MailMessage(final Builder builder) {
		this.to = Collections.unmodifiableSet(new LinkedHashSet<>(builder.to));
		this.subject = builder.subject;
		this.text = builder.text;
		this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
	}

	public Set<String> getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * This builder sets only recipients, subject, text and headers, while Bitbucket's MailMessage
	 * builder also takes a sender, copy recipients and attachments.
	 */
	public static class Builder {

		private final Set<String> to = new LinkedHashSet<>();
		private final Map<String, String> headers = new LinkedHashMap<>();
		private String subject;
		private String text;

		public Builder to(final String... addresses) {
			to.addAll(List.of(addresses));
			return this;
		}

		public Builder subject(final String value) {
			this.subject = value;
			return this;
		}

		public Builder text(final String value) {
			this.text = value;
			return this;
		}

		public Builder header(final String name, final String value) {
			headers.put(name, value);
			return this;
		}

		public MailMessage build() {
			if (to.isEmpty()) {
				throw new IllegalStateException("A mail needs a recipient.");
			}
			return new MailMessage(this);
		}
	}
}
