package com.zoho.web.authentication;

import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;

/**
 * Base of the authentication schemes: each one is built for a request URL and method, and adds
 * what it needs to that request's headers or query string in setAuthInfo.
 */
public abstract class ZWebAuthentication {

	final int authType;
	final String url;
	final String urlMethod;

	protected ZWebAuthentication(int authType, String url, String urlMethod) {
		this.authType = authType;
		this.url = url;
		this.urlMethod = urlMethod;
	}

	public abstract void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception;

	/**
	 * Lowercase hex, two digits a byte, as HTTP Digest writes its hashes.
	 */
	static String digestToString(byte[] digest) {
		return Hex.encodeHexString(digest);
	}
}
