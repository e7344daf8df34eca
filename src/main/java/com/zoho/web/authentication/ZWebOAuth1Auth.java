/*
 * Signs a request with OAuth 1.0 HMAC-SHA1 and places the protocol parameters either in an
 * Authorization header or in the query string. setAuthInfo builds the signing key from the encoded
 * consumer and token secrets joined by "&", then branches on appendTokenIn. The header path fills
 * a sorted header map, signs it, and formats it with getOAuthHeader. Every other value fills a
 * sorted request-parameter map, signs it, and appends the encoded pairs to queryParams. Both paths
 * share signatureGeneration, and the nonce and timestamp are fresh on each call, so every call
 * yields a new signature.
 */
package com.zoho.web.authentication;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class ZWebOAuth1Auth extends ZWebAuthentication {
	
	/**
	 * The appendTokenIn value that selects header placement; any other value selects the query
	 * string.
	 */
	private static final int HEADER = 0;
	private final String consumerKey;
	private final String consumerSecret;
	/**
	 * In header mode this replaces the "OAuth" scheme word, and in query mode it replaces the
	 * "oauth_token" parameter name; an empty value keeps the defaults.
	 */
	private final String tokenPrefix;
	private final int appendTokenIn;
	private final String accessToken;
	private final String tokenSecret;

	public ZWebOAuth1Auth(String url, String urlMethod, String consumerKey, String consumerSecret, String tokenPrefix, int appendTokenIn, String accessToken, String tokenSecret) {
		super(2, url, urlMethod);
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.tokenPrefix = tokenPrefix;
		this.appendTokenIn = appendTokenIn;
		this.accessToken = accessToken;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Header-mode overload: setAuthInfo passes an empty requestParameters map, so only these
	 * header entries and any URL query pairs are signed.
	 */
	private static void addAllRequestParams(Map<String, String> headerMap, Map<Object, Object> requestParameters, String keyString, String method, String api, String consumerKey, String token) throws Exception {

		headerMap.put("oauth_version", "1.0");
		headerMap.put("oauth_signature_method", "HMAC-SHA1");
		// The nonce is a Random long as decimal text and may be negative, such as "-42".
		headerMap.put("oauth_nonce", Long.toString(new Random().nextLong()));
		// The timestamp is in seconds since the epoch.
		headerMap.put("oauth_timestamp", Long.toString((System.currentTimeMillis() / 1000)));
		headerMap.put("oauth_consumer_key", consumerKey);
		headerMap.put("oauth_token", token);

		String signature = signatureGeneration(keyString, requestParameters, headerMap, method, api);
		// The signature is percent-encoded here because getOAuthHeader writes values as they
		// stand.
		signature = URLEncoder.encode(signature, StandardCharsets.UTF_8);
		headerMap.put("oauth_signature", signature);

	}

	/**
	 * Request parameters contribute encoded names and raw values, while header parameters
	 * contribute raw names and encoded values. Each map iterates in key order because setAuthInfo
	 * passes TreeMaps. The base string uses the request method and the URL without its query, whose
	 * pairs are signed as they stand in the URL, sorted in with the others.
	 */
	private static String signatureGeneration(String keyString, Map<Object, Object> requestParameters, Map<String, String> headerMap, String method, String url) throws Exception {

		// Get an hmac_sha1 key from the raw key bytes
		byte[] keyBytes = keyString.getBytes(StandardCharsets.UTF_8);
		// The key is the raw UTF-8 of "consumerSecret&tokenSecret" as built in setAuthInfo.
		SecretKey key = new SecretKeySpec(keyBytes, "HmacSHA1");

		// Get an hmac_sha1 Mac instance and initialise with the signing
		// key
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(key);

		// *************************************************************
		// Normalization of query parameters
		// *************************************************************

		StringBuilder sb = new StringBuilder();

		if (requestParameters != null) {
			Iterator<Object> iter = requestParameters.keySet().iterator();
			int i = 0;
			while (iter.hasNext()) {
				// Keys are cast to String, so any other key type throws ClassCastException.
				String param = (String) iter.next();
				// "realm" and "oauth_signature" from request parameters MUST NOT be
				// included in the signature
				if (!"oauth_signature".equals(param) && !"realm".equals(param)) {
					if (i > 0) {
						sb.append("&");
					}
					// Values are appended unencoded; in query mode they are the raw values set by
					// the second addAllRequestParams.
					String value = requestParameters.get(param).toString();
					// URLEncoder turns a space into "+" and leaves "*", so the replacements give
					// "a b*" → "a%20b%2A".
					sb.append(URLEncoder.encode(param, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")).append("=").append(value);
				}

				// The counter includes skipped keys, so a skipped first key makes the next pair
				// start with "&", which is stripped below.
				i++;
			}
		}
		String normalizedParams = sb.toString();

		if (normalizedParams.startsWith("&")) {
			normalizedParams = normalizedParams.substring(1);
		}
		if (headerMap != null) {
			StringBuilder querySb = new StringBuilder();
			Iterator<String> keyItr = headerMap.keySet().iterator();
			int i = 0;
			while (keyItr.hasNext()) {
				String param = keyItr.next();
				// "realm" and "oauth_signature" from header map MUST NOT be included in the signature
				if (!"oauth_signature".equals(param) && !"realm".equals(param)) {
					if (i > 0) {
						querySb.append("&");
					}
					String value = headerMap.get(param);
					querySb.append(param).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));
				}
				i++;
			}

			// In header mode the request part is empty, so "" + "&a=1" becomes "&a=1", and its
			// leading "&" is removed next.
			normalizedParams += ("&" + querySb);
			if (normalizedParams.startsWith("&")) {
				normalizedParams = normalizedParams.substring(1);
			}
		}

		// *************************************************************
		// Generation of signature base string
		// *************************************************************
		int queryStart = url.indexOf('?');
		if (queryStart >= 0) {
			String[] pairs = (normalizedParams + "&" + url.substring(queryStart + 1)).split("&");
			// Pairs are sorted by name, then by the whole pair; for example "oauth_nonce=5&a=1"
			// becomes "a=1&oauth_nonce=5".
			Arrays.sort(pairs, Comparator.comparing((String pair) -> pair.split("=", 2)[0]).thenComparing(Comparator.naturalOrder()));
			normalizedParams = String.join("&", pairs);
			url = url.substring(0, queryStart);
		}
		// Base string = method&enc(url)&enc(params); the method is used as passed, without
		// changing its case.
		String sbs = method + "&" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&" + URLEncoder.encode(normalizedParams, StandardCharsets.UTF_8);

		// *************************************************************
		// Generation of signature value
		// *************************************************************

		byte[] text = sbs.getBytes(StandardCharsets.UTF_8);

		// The 20-byte HMAC-SHA1 result becomes 28 base64 characters.
		return Base64.encodeBase64String(mac.doFinal(text));
	}

	/**
	 * Query-mode overload: all protocol entries go into requestParameters, and the signature is
	 * stored unencoded because getQueryParamString encodes it later.
	 */
	private static void addAllRequestParams(Map<Object, Object> requestParameters, String keyString, String method, String api, String consumerKey, String token, String headerPrefix) throws Exception {
		requestParameters.put("oauth_consumer_key", consumerKey);
		// With a prefix, the token is both signed and sent under that name instead of oauth_token.
		requestParameters.put(headerPrefix.isEmpty() ? "oauth_token" : headerPrefix, token);
		requestParameters.put("oauth_signature_method", "HMAC-SHA1");
		requestParameters.put("oauth_timestamp", Long.toString((System.currentTimeMillis() / 1000)));
		requestParameters.put("oauth_nonce", Long.toString(new Random().nextLong()));
		requestParameters.put("oauth_version", "1.0");
		String signature = signatureGeneration(keyString, requestParameters, null, method, api);
		requestParameters.put("oauth_signature", signature);
	}

	private static String getOAuthHeader(Map<String, String> headerParams, String headerPrefix) {

		StringBuilder hpString = new StringBuilder();
		for (String key : headerParams.keySet()) {
			// Each entry is written as "k=v ,", with values unquoted.
			hpString.append(key).append("=").append(headerParams.get(key)).append(" ,");
		}
		hpString.deleteCharAt(hpString.lastIndexOf(","));
		// Removing the last "," and then the last space turns "a=1 ,b=2 ," into "a=1 ,b=2"; an
		// empty map would make lastIndexOf return -1 and throw.
		hpString.deleteCharAt(hpString.lastIndexOf(" "));
		return (headerPrefix.isEmpty() ? "OAuth " : headerPrefix + " ") + hpString;
	}

	private static String getQueryParamString(Map<Object, Object> requestParameters) {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<Object, Object> entry : requestParameters.entrySet()) {
			// Names and values are form-encoded, so spaces become "+", and each pair ends with
			// "&", including the last.
			buffer.append(URLEncoder.encode((String) entry.getKey(), StandardCharsets.UTF_8));
			buffer.append("=");
			buffer.append(URLEncoder.encode((String) entry.getValue(), StandardCharsets.UTF_8));
			buffer.append("&");
		}

		return buffer.toString();
	}

	@Override
	public void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception {
		Map<String, String> oauthHeader = new TreeMap<>();
		Map<Object, Object> requestParameters = new TreeMap<>();

		// Both secrets are encoded before joining, so an "&" inside a secret cannot shift the
		// split point.
		String keyString = URLEncoder.encode(consumerSecret, StandardCharsets.UTF_8) + "&" + URLEncoder.encode(tokenSecret, StandardCharsets.UTF_8);

		if (appendTokenIn == HEADER) {
			addAllRequestParams(oauthHeader, requestParameters, keyString, urlMethod, url, consumerKey, accessToken);
			// Any existing Authorization value in the map is replaced.
			headers.put("Authorization",getOAuthHeader(oauthHeader, tokenPrefix));
		}
		else
		{
			addAllRequestParams(requestParameters, keyString, urlMethod, url, consumerKey, accessToken, tokenPrefix);
			if (!requestParameters.isEmpty()) {
				String paramString = getQueryParamString(requestParameters);
				// Appended directly after whatever queryParams already holds, with no separator
				// added in front.
				queryParams.append(paramString);
			}
		}
	}
}
