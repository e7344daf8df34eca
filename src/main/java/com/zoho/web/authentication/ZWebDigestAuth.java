/*
 * Builds an HTTP Digest Authorization header from a server challenge. setWWWAuthenticate stores
 * the challenge, and setAuthInfo only acts once a challenge starting with "Digest" or "DIGEST" is
 * present. It turns the request URL into the path-plus-query target and passes it to the parsing
 * getDigestAuthHeader. That overload pulls realm, qop, nonce, opaque and algorithm from the
 * challenge and hands them to the second overload, which hashes HA1, HA2 and the response with MD5
 * and writes the header text.
 */
package com.zoho.web.authentication;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class ZWebDigestAuth extends ZWebAuthentication {
	
	
	private static final Logger LOGGER = Logger.getLogger(ZWebDigestAuth.class.getName());
	
	private final String username;
	private final String password;

	/**
	 * The server's challenge; it stays null until setWWWAuthenticate runs, and while null
	 * setAuthInfo leaves the headers alone.
	 */
	String wwwAuthenticate;

	public ZWebDigestAuth(String url, String urlMethod, String username, String password) {
		super(4, url, urlMethod);
		this.username = username;
		this.password = password;
		this.wwwAuthenticate = null;
	}

	/**
	 * The scheme name is dropped and the rest is split on the commas outside quotes, so a quoted
	 * list such as qop="auth,auth-int" stays one value. Each piece must contain "=".
	 */
	private static String getDigestAuthHeader(String username, String password, String respAuthHeader, String urlMethod, String urlPath) throws Exception {
		// The lookahead splits on a comma only when an even number of quotes follows it, so
		// `realm="r", qop="a,b"` yields ` realm="r"` and ` qop="a,b"`.
		String[] respAuthHeaderArr = respAuthHeader.substring("Digest".length()).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		String realm = null, qop = null, nonce = null, opaque = null, algorithm = null;
		for (String value : respAuthHeaderArr) {
			// The limit of 2 keeps any "=" inside a value, such as base64 padding in a nonce.
			String[] headerParam = value.split("=", 2);
			String paramName = headerParam[0].trim();
			String paramValue = headerParam[1].trim();
			if (paramValue.startsWith("\"") && paramValue.endsWith("\"")) {
				paramValue = paramValue.substring(1, paramValue.length() - 1);
			}
			if (paramName.equalsIgnoreCase("realm")) {
				realm = paramValue;
			} else if (paramName.equalsIgnoreCase("qop")) {
				// Spaces are removed so that "auth, auth-int" matches the "auth,auth-int"
				// comparison in the other overload.
				qop = paramValue.replace(" ", "");
			} else if (paramName.equalsIgnoreCase("nonce")) {
				nonce = paramValue;
			} else if (paramName.equalsIgnoreCase("opaque")) {
				opaque = paramValue;
			} else if (paramName.equalsIgnoreCase("algorithm")) {
				algorithm = paramValue;
			}
		}
		// Parameters missing from the challenge are passed as null, and names not matched above,
		// such as stale, are dropped.
		return getDigestAuthHeader(username, password, realm, urlMethod, urlPath, nonce, qop, opaque, algorithm);
	}

	private static String getDigestAuthHeader(String username, String password, String realm, String urlMethod, String urlPath, String nonce, String qop, String opaque, String algorithm) throws Exception {
		String nonceCount = "00000001";	// Fixed nonce count value
		String randomNumber = Long.toString(new SecureRandom().nextLong());
		byte[] nonceByte = randomNumber.getBytes(StandardCharsets.UTF_8);
		// The cnonce is the first 8 base64 characters of the decimal text of a random long, so it
		// is new on each call.
		String cnonce = Base64.encodeBase64String(nonceByte).substring(0,8);
		// Check whether algorithm is null or empty
		if (algorithm == null || algorithm.isEmpty()) {
			// The defaulted name is also the one reported in the header's algorithm field.
			algorithm = "MD5";
		}
		MessageDigest md = MessageDigest.getInstance("MD5");
		// HA1 = MD5(username:realm:password), using the platform default charset for the bytes.
		byte[] digest = md.digest((username + ":" + realm + ":" + password).getBytes());
		String HA1 = digestToString(digest);
		// Check whether algorithm is MD5-sess
		if (algorithm.equalsIgnoreCase("MD5-sess")) {
			// For MD5-sess, HA1 is hashed again with the nonce and this call's cnonce.
			digest = md.digest((HA1 + ":" + nonce + ":" + cnonce).getBytes());
			HA1 = digestToString(digest);
		}
		String HA2 = "";
		// Checks whether qop is null or auth
		if (qop == null || qop.equalsIgnoreCase("auth") || qop.equalsIgnoreCase("auth,auth-int") || qop.equalsIgnoreCase("auth-int,auth")) {
			// A client answers with one qop, so a server offering both gets auth.
			qop = (qop == null) ? null : "auth";
			// HA2 = MD5(method:uri).
			digest = md.digest((urlMethod + ":" + urlPath).getBytes());
			HA2 = digestToString(digest);
		}	else {
			// Check whether qop is kind of auth-int
			if (qop.equalsIgnoreCase("auth-int")) {
					digest = md.digest("".getBytes());
					String entityBody = digestToString(digest);
					// For auth-int, HA2 = MD5(method:uri:MD5 of zero bytes).
					digest = md.digest((urlMethod + ":" + urlPath + ":" + entityBody).getBytes());
					HA2 = digestToString(digest);
				
			} else {
				// Any other qop leaves HA2 empty and qop unchanged, so that value still enters the
				// response hash and the header.
				LOGGER.log(Level.INFO, "Unknown qop value :: {0}", qop);
			}
		}
		
		// Generate the response value
		if (qop == null) {
			// With no qop, response = MD5(HA1:nonce:HA2).
			digest = md.digest((HA1 + ":" + nonce + ":" + HA2).getBytes());
		}
		else {
			// With a qop, the nc, cnonce and qop values join the hash and must match those written
			// into the header below.
			digest = md.digest((HA1 + ":" + nonce + ":" + nonceCount + ":" + cnonce + ":" + qop + ":" + HA2).getBytes());
		}
		String responseHash = digestToString(digest);

		StringBuilder authHeader = new StringBuilder("Digest username=\"" + username + "\"");
		if (realm != null) {
			authHeader.append(", realm=\"").append(realm).append("\"");
		} 
		if (nonce != null) {
			authHeader.append(", nonce=\"").append(nonce).append("\"");
		}
		// The uri written here must equal the urlPath hashed into HA2.
		authHeader.append(", uri=\"").append(urlPath).append("\", algorithm=\"").append(algorithm).append("\"");
		if (qop != null) {
			authHeader.append(", qop=\"").append(qop).append("\"");
		}
		authHeader.append(", nc=\"").append(nonceCount).append("\", cnonce=\"").append(cnonce).append("\", response=\"").append(responseHash).append("\"");
		if (opaque != null) {
			authHeader.append(", opaque=\"").append(opaque).append("\"");
		}
		return authHeader.toString();
	}

	@Override
	public void setAuthInfo(HashMap<String,String> headers, StringBuilder queryParams) throws Exception {
		// Only these two exact prefixes are accepted; "digest" in lower case is skipped.
		if (wwwAuthenticate == null || !(wwwAuthenticate.startsWith("Digest") || wwwAuthenticate.startsWith("DIGEST"))) {
			return;		// Only digest authentication is handled here
		}
		// A malformed url makes this throw, and the exception leaves setAuthInfo.
		URL reqURL = new URL(url);
		// The uri field carries the request target: the path, "/" when empty, and any query string.
		String urlPath = reqURL.getPath().isEmpty() ? "/" : reqURL.getPath();
		if (reqURL.getQuery() != null) {
			urlPath += "?" + reqURL.getQuery();
		}
		// Any earlier Authorization value in the map is replaced.
		headers.put("Authorization", getDigestAuthHeader(username, password, wwwAuthenticate, urlMethod, urlPath));	// Set the digest authentication header
	}

	/**
	 * Must be called before setAuthInfo, or no header is added.
	 */
	public void setWWWAuthenticate(String www_authenticate) {
		this.wwwAuthenticate = www_authenticate;
	}
	
}
