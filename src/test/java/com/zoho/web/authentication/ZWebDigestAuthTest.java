/*
 * Drives the digest scheme through its public calls with fixed credentials and recomputes each
 * expected response with DigestUtils, so each check compares the Authorization header with an
 * independent MD5. A shared helper turns a challenge into the header's quoted fields, and the
 * tests cover qop choice, the default URI, missing or non-digest challenges, session hashing, the
 * no-qop form and auth-int.
 */
package com.zoho.web.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ZWebDigestAuthTest {

	private static final String URL = "http://host/dir/index.html?x=1";
	/**
	 * HA1 is MD5 of user:realm:password, with the realm r that every challenge here names.
	 */
	private static final String HA1 = DigestUtils.md5Hex("Mufasa:r:Circle Of Life");
	/**
	 * HA2 is MD5 of method:URI, and the URI keeps its query string, so x=1 is part of the hash.
	 */
	private static final String HA2 = DigestUtils.md5Hex("GET:/dir/index.html?x=1");

	private static Map<String, String> authorize(String challenge) throws Exception {
		return authorize(URL, challenge);
	}

	private static Map<String, String> authorize(String url, String challenge) throws Exception {
		ZWebDigestAuth auth = new ZWebDigestAuth(url, "GET", "Mufasa", "Circle Of Life");
		auth.setWWWAuthenticate(challenge);
		HashMap<String, String> headers = new HashMap<>();
		StringBuilder query = new StringBuilder();
		auth.setAuthInfo(headers, query);
		// Digest must leave the query empty in every case.
		assertEquals("", query.toString());
		Map<String, String> fields = new HashMap<>();
		// With no header the map stays empty, which the no-challenge test relies on.
		if (headers.containsKey("Authorization")) {
			assertTrue(headers.get("Authorization").startsWith("Digest "));
			// Only quoted pairs are captured, so a field sent unquoted would be missing from the
			// map.
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(headers.get("Authorization"));
			while (m.find()) {
				fields.put(m.group(1), m.group(2));
			}
		}
		return fields;
	}

	private static String response(String ha1, Map<String, String> f, String qop, String ha2) {
		// The response with qop is MD5 of HA1:nonce:count:cnonce:qop:HA2, with nonce n and count
		// 00000001 fixed and the client nonce read back from the header.
		return DigestUtils.md5Hex(ha1 + ":n:00000001:" + f.get("cnonce") + ":" + qop + ":" + ha2);
	}

	@Test
	void addsDigestHeaderForChallenge() throws Exception {
		Map<String, String> f = authorize("Digest realm=\"r\", nonce=\"n\", qop=\"auth\", opaque=\"o\"");
		assertEquals("Mufasa", f.get("username"));
		assertEquals("/dir/index.html?x=1", f.get("uri"));
		assertEquals("o", f.get("opaque"));
		assertEquals(response(HA1, f, "auth", HA2), f.get("response"));

		f = authorize("Digest qop=\"auth, auth-int\", realm=\"r\", nonce=\"n\"");
		assertEquals("auth", f.get("qop"));
		assertEquals(response(HA1, f, "auth", HA2), f.get("response"));
		// A URL with no path must send / as the URI.
		assertEquals("/", authorize("http://host", "Digest realm=\"r\", nonce=\"n\"").get("uri"));
	}

	@Test
	void addsNothingWithoutDigestChallenge() throws Exception {
		assertTrue(authorize(null).isEmpty());
		assertTrue(authorize("Basic realm=\"r\"").isEmpty());
	}

	@Test
	void followsRfc2617ForSessionNoQopAndAuthInt() throws Exception {
		Map<String, String> f = authorize("Digest realm=\"r\", nonce=\"n\", qop=\"auth\", algorithm=\"MD5-sess\"");
		// For MD5-sess, HA1 is hashed again with the nonce and client nonce before the response is
		// computed.
		String sessionHa1 = DigestUtils.md5Hex(HA1 + ":n:" + f.get("cnonce"));
		assertEquals(response(sessionHa1, f, "auth", HA2), f.get("response"));

		f = authorize("Digest realm=\"r\", nonce=\"n\"");
		// Without qop the response is just MD5 of HA1:nonce:HA2, with no count or client nonce.
		assertEquals(DigestUtils.md5Hex(HA1 + ":n:" + HA2), f.get("response"));

		f = authorize("Digest realm=\"r\", nonce=\"n\", qop=\"auth-int\"");
		// For auth-int, HA2 also takes the MD5 of the request body, which is empty here.
		String intHa2 = DigestUtils.md5Hex("GET:/dir/index.html?x=1:" + DigestUtils.md5Hex(""));
		assertEquals(response(HA1, f, "auth-int", intHa2), f.get("response"));
	}
}
