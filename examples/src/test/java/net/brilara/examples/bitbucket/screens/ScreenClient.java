/*
 * Sends requests to the Bitbucket host example as one user, the way a browser session would. Each
 * instance has its own HttpClient and CookieManager, so cookies the host sets last for later calls
 * on the same instance but are not shared with other instances. Every request carries Basic
 * credentials. post and the three-argument upload first GET the same page to read its atl_token
 * field, and then send the form, so each of them makes two round trips. All calls block until the
 * response body has been read as a string.
 */
package net.brilara.examples.bitbucket.screens;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** A browser session of one host user: Basic authentication, cookies, the page's XSRF token. */
final class ScreenClient {

	/**
	 * The group matches only lowercase hexadecimal digits, so a token written in any other form is
	 * not found.
	 */
	private static final Pattern TOKEN = Pattern.compile("name=\"atl_token\" value=\"([0-9a-f]+)\"");

	/**
	 * The cookie store belongs to this instance, so two clients made for the same user keep
	 * separate sessions.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private final String base;
	private final String auth;

	ScreenClient(final String base, final String user) {
		this.base = base;
		// The password is the user name itself, so client "alice" sends the credentials
		// alice:alice.
		this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
	}

	HttpResponse<String> get(final String page) throws Exception {
		return send(request(page).GET());
	}

	/** The token of the session, as the page's form holds it. */
	String token(final String page) throws Exception {
		// Only the first atl_token field on the page counts.
		final Matcher matcher = TOKEN.matcher(get(page).body());
		// When the page has no such field the result is null, and string concatenation in post
		// then writes the text null as the token.
		return matcher.find() ? matcher.group(1) : null;
	}

	/** Posts the form with the session's token; "atl_token" in the fields overrides it. */
	HttpResponse<String> post(final String page, final Map<String, String> fields) throws Exception {
		// When the caller supplies atl_token, that value is sent and no GET is made. Otherwise the
		// page is fetched first, so {Update=Update} gives the body
		// "atl_token=<token>&Update=Update".
		final String token = fields.containsKey("atl_token") ? "" : "atl_token=" + token(page) + "&";
		// Keys and values are URL-encoded separately; the field order follows the map's iteration
		// order, which Map.of does not fix.
		final String body = token + fields.entrySet().stream()
				.map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
		return send(request(page).header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(body)));
	}

	HttpResponse<String> upload(final String page, final String button, final byte[] file) throws Exception {
		return upload(page, button, file, token(page));
	}

	/** Posts a multipart form with the token, the button and the file (none when null). */
	HttpResponse<String> upload(final String page, final String button, final byte[] file, final String token) throws Exception {
		// The boundary changes with each call, and the file bytes must not contain it or the part
		// would end early.
		final String boundary = "----screens" + System.nanoTime();
		final StringBuilder head = new StringBuilder();
		// The token comes first, then the field named after the button with the value "Upload", as
		// a submitting form would send them.
		for (final String[] field : new String[][] { { "atl_token", token }, { button, "Upload" } }) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0])
					.append("\"\r\n\r\n").append(field[1]).append("\r\n");
		}
		// The file part is always named "file" with the filename "key", and it has no content
		// length, so the closing delimiter marks where it ends.
		final byte[] start = head.append("--").append(boundary)
				.append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"key\"\r\n")
				.append("Content-Type: application/octet-stream\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
		// The CRLF in front of the closing delimiter belongs to the delimiter, not to the file
		// content.
		final byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The three publishers are sent in order; a null file gives an empty file part rather than
		// leaving the part out.
		return send(request(page).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.concat(BodyPublishers.ofByteArray(start),
						BodyPublishers.ofByteArray(file == null ? new byte[0] : file), BodyPublishers.ofByteArray(end))));
	}

	private HttpRequest.Builder request(final String page) {
		// The page is appended to base, which ends with a slash, so page names are given without
		// one.
		return HttpRequest.newBuilder(URI.create(base + page)).header("Authorization", auth);
	}

	private HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
		return http.send(request.build(), BodyHandlers.ofString());
	}

	/**
	 * Form encoding in UTF-8, which turns spaces into plus signs.
	 */
	private static String enc(final String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
