// Stand-in for the form-posting connection of com.zoho.url.connection, a separate HTTP library
// that no registry serves. It really sends the request through the JDK's HttpURLConnection.
package com.zoho.url.connection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ZAPostBodyURLConnection implements AutoCloseable {

	private final String url;
	private final int timeout;
	private final String method;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final StringBuilder body = new StringBuilder();
	private boolean skipHostNameVerification;
	private boolean followRedirect;
	private HttpURLConnection connection;

	/**
	 * The two leading flags are taken but not used: their callers always pass false, and nothing
	 * tells what they mean. The timeout is in milliseconds.
	 */
	public ZAPostBodyURLConnection(boolean firstFlag, boolean secondFlag, String url, int timeout, String method) {
		this.url = url;
		this.timeout = timeout;
		this.method = method;
	}

	public void addHeaderParam(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * The name and value come already URL-encoded and are joined as they are.
	 */
	public void addBodyParam(String name, String value) {
		if (body.length() > 0) {
			body.append("&");
		}
		body.append(name).append("=").append(value);
	}

	public void setSkipHostNameVerification(boolean skipHostNameVerification) {
		this.skipHostNameVerification = skipHostNameVerification;
	}

	public void setFollowRedirect(boolean followRedirect) {
		this.followRedirect = followRedirect;
	}

	/**
	 * Not applied: the JDK follows redirects up to its own limit.
	 */
	public void setRedirectCount(int redirectCount) {
	}

	/**
	 * Not applied: the stand-in's settings hold nothing.
	 */
	public void setConnectionSettings(ZAURLConnectionSettings connectionSettings) {
	}

	/**
	 * A URL that is not absolute throws IllegalArgumentException, and an unknown host
	 * UnknownHostException.
	 */
	public ZAURLConnectionResponse invokeUrl() throws Exception {
		connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		if (skipHostNameVerification && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		}
		connection.setRequestMethod(method);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setInstanceFollowRedirects(followRedirect);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		headers.forEach(connection::setRequestProperty);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
		String response = "";
		if (in != null) {
			try (InputStream stream = in) {
				response = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return new ZAURLConnectionResponse(code, response);
	}

	@Override
	public void close() {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
