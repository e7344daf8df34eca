/*
 * Checks OAuth 1 HMAC-SHA1 signing by rebuilding the expected signature from the parameters that
 * the scheme actually emitted, once read from the Authorization header and once from the query
 * string. Because every generated parameter comes back from the output, the test can recompute the
 * hash without knowing any of them in advance.
 */
package com.zoho.web.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.Test;

class ZWebOAuth1AuthTest {

	private static final String URL = "http://host/api/v1";

	/** The base string: the method, the encoded URL without its query, the encoded sorted name=encoded-value pairs. */
	private static String expectedSignature(String method, String url, Map<String, String> params) {
		// Query parameters of the request URL are signed with the OAuth ones but left out of the
		// base URL.
		String[] target = url.split("\\?");
		// TreeMap sorts by name: in the first test a=1 lands before the oauth_ names and z=2 after
		// them.
		Map<String, String> all = new TreeMap<>(params);
		if (target.length > 1) {
			all.putAll(split(target[1], "&"));
		}
		StringJoiner normalized = new StringJoiner("&");
		all.forEach((name, value) -> {
			if (!name.equals("oauth_signature")) {
				// Only values are encoded here, and URLEncoder writes a space as +.
				normalized.add(name + "=" + encode(value));
			}
		});
		String base = method + "&" + encode(target[0]) + "&" + encode(normalized.toString());
		// The key is the encoded consumer secret, &, then the encoded token secret:
		// consumer+secret&token%26secret.
		String key = encode("consumer secret") + "&" + encode("token&secret");
		return Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmac(base));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static Map<String, String> split(String text, String separator) {
		Map<String, String> params = new HashMap<>();
		for (String pair : text.split(separator)) {
			String[] nameValue = pair.split("=", 2);
			// Values come back URL-decoded; a pair without = would throw here.
			params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return params;
	}

	@Test
	void signsParametersIntoHeader() throws Exception {
		// Token and token secret hold / and & to exercise encoding; an empty prefix with 0 is
		// expected to sign into the header.
		ZWebOAuth1Auth auth = new ZWebOAuth1Auth(URL + "?z=2&a=1", "POST", "consumer", "consumer secret", "", 0, "access/token", "token&secret");
		HashMap<String, String> headers = new HashMap<>();
		StringBuilder query = new StringBuilder();
		auth.setAuthInfo(headers, query);

		String header = headers.get("Authorization");
		assertTrue(header.startsWith("OAuth "));
		// Header pairs are expected as unquoted, URL-encoded values separated by a space then a
		// comma.
		Map<String, String> params = split(header.substring("OAuth ".length()), " ,");
		assertEquals("consumer", params.get("oauth_consumer_key"));
		assertEquals("access/token", params.get("oauth_token"));
		assertEquals("HMAC-SHA1", params.get("oauth_signature_method"));
		assertEquals(expectedSignature("POST", URL + "?z=2&a=1", params), params.get("oauth_signature"));
		assertEquals("", query.toString());
	}

	@Test
	void signsParametersIntoQueryWithTokenPrefix() throws Exception {
		// Prefix authtoken with 1 is expected to move every parameter into the query and rename
		// oauth_token.
		ZWebOAuth1Auth auth = new ZWebOAuth1Auth(URL, "GET", "consumer", "consumer secret", "authtoken", 1, "token", "token&secret");
		HashMap<String, String> headers = new HashMap<>();
		StringBuilder query = new StringBuilder();
		auth.setAuthInfo(headers, query);

		assertTrue(headers.isEmpty());
		// The trailing & does no harm, since split drops trailing empty strings.
		assertTrue(query.toString().endsWith("&"));
		Map<String, String> params = split(query.toString(), "&");
		assertEquals("token", params.get("authtoken"));
		assertFalse(params.containsKey("oauth_token"));
		assertEquals(expectedSignature("GET", URL, params), params.get("oauth_signature"));
	}
}
