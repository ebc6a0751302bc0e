/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/** A plain mail to one or more comma-separated addresses. */
public class Email {

	private final String to;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private String from;
	private String subject;
	private String body;

	public Email(final String to) {
		this.to = to;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public void setFrom(final String from) {
		this.from = from;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	public void addHeader(final String name, final String value) {
		headers.put(name, value);
	}

	public String getTo() {
		return to;
	}

	public String getFrom() {
		return from;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String toString() {
		return "Email[to=" + to + ", from=" + from + ", subject=" + subject + "]";
	}
}
