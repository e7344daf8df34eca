/*
 * Runs the OAuth 2 scheme against a local endpoint, checking what it sends (path, Authorization
 * header, form body) and how it turns replies into headers, query strings, expiry times and
 * connector errors. Each test sets status and reply before the call, because the handler reads
 * them at request time, then asserts on the fields that the handler filled.
 */
package com.zoho.web.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sun.net.httpserver.HttpServer;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

/**
 * Runs against a token endpoint on 127.0.0.1 that records each request and answers with the
 * status and body that the test set.
 */
class ZWebOAuth2AuthTest {

	private static final int AUTHORIZATION_CODE = 0;
	private static final int PASSWORD = 2;
	private static final int CLIENT_CREDENTIALS = 3;
	private static final int REFRESH = 4;

	/**
	 * These fields hold only the most recent request, so after two calls they show the second.
	 */
	private HttpServer server;
	private String base;
	private int status = 200;
	private String reply = "{\"access_token\":\"tok\"}";
	private String path;
	private String authorization;
	private Map<String, String> body;

	@BeforeEach
	void startEndpoint() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the real one after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			path = exchange.getRequestURI().toString();
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			body = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				body.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopEndpoint() {
		server.stop(0);
	}

	/**
	 * Fixes the client id and secret, the refresh endpoint, the refresh token old-refresh and a
	 * password with a space that must survive form encoding.
	 */
	private ZWebOAuth2Auth auth(int grantType, String tokenURL, String tokenPrefix, int appendTokenIn, int clientCredentialsIn, boolean extraParamInBody) {
		return new ZWebOAuth2Auth("http://api.host/data", "GET", "client", "secret", grantType, tokenURL, base + "/refresh", null, tokenPrefix, appendTokenIn, clientCredentialsIn, "", "old-refresh", "user", "pass word", 0L, extraParamInBody, new String[0], null);
	}

	private static void assertError(ZWebConnectorError error, Executable call) {
		// This works because the connector exception's message is the error's name.
		assertEquals(error.name(), assertThrows(ZWebConnectorException.class, call).getMessage());
	}

	@Test
	void passwordGrantFetchesTokenIntoBearerHeader() throws Exception {
		HashMap<String, String> headers = new HashMap<>();
		auth(PASSWORD, base + "/token", "", 0, 0, false).setAuthInfo(headers, new StringBuilder());
		assertEquals("/token", path);
		// Map.of equality proves nothing else is posted; with client placement 0 the id and secret
		// travel in the body.
		assertEquals(Map.of("grant_type", "password", "username", "user", "password", "pass word", "client_id", "client", "client_secret", "secret"), body);
		assertEquals("Bearer tok", headers.get("Authorization"));
	}

	@Test
	void emptyTokenRefreshesIntoQuery() throws Exception {
		HashMap<String, String> headers = new HashMap<>();
		StringBuilder query = new StringBuilder();
		// With the refresh grant and an empty token, the call must go to the refresh URL, and
		// placement 1 appends access_token=tok& to the query.
		auth(REFRESH, base + "/token", "", 1, 0, false).setAuthInfo(headers, query);
		assertEquals("/refresh", path);
		assertEquals("refresh_token", body.get("grant_type"));
		assertEquals("access_token=tok&", query.toString());
		assertTrue(headers.isEmpty());
	}

	@Test
	void refreshTokenStoresWhatCameBack() throws Exception {
		ZWebOAuth2Auth auth = new ZWebOAuth2Auth("client", "secret", base + "/refresh", "POST", null, null, null, REFRESH, 0, false, "old-refresh", new String[0], null);
		// expires_in_sec of 60 should become now plus 60000 ms less a 5000 ms margin, so the
		// expiry lies between before+55000 and the current time+55000.
		reply = "{\"access_token\":\"new\",\"refresh_token\":\"new-refresh\",\"expires_in_sec\":60}";
		long before = System.currentTimeMillis();
		auth.refreshToken();
		assertEquals("refresh_token", body.get("grant_type"));
		assertEquals("old-refresh", body.get("refresh_token"));
		assertEquals("new", auth.getAccessToken());
		assertEquals("new-refresh", auth.getRefreshToken());
		assertTrue(auth.getExpiryTime() >= before + 55000 && auth.getExpiryTime() <= System.currentTimeMillis() + 55000);

		// A reply without refresh_token must keep the previous one, which is also what gets
		// posted, and no expiry field gives 0.
		reply = "{\"access_token\":\"newer\"}";
		auth.refreshToken();
		assertEquals("new-refresh", body.get("refresh_token"));
		assertEquals("new-refresh", auth.getRefreshToken());
		assertEquals(0L, auth.getExpiryTime());
	}

	@Test
	void clientCredentialsByBasicWithPrefixAndFormReply() throws Exception {
		reply = "access_token=form-tok&token_type=bearer";
		HashMap<String, String> headers = new HashMap<>();
		// Client placement 1 moves the credentials into a Basic header, leaving only grant_type in
		// the body, and prefix Token replaces Bearer; the reply is form-encoded, not JSON.
		auth(CLIENT_CREDENTIALS, base + "/token", "Token", 0, 1, false).setAuthInfo(headers, new StringBuilder());
		assertEquals("Basic Y2xpZW50OnNlY3JldA==", authorization);
		assertEquals(Map.of("grant_type", "client_credentials"), body);
		assertEquals("Token form-tok", headers.get("Authorization"));
	}

	@Test
	void endpointErrorsMapToConnectorErrors() {
		ZWebOAuth2Auth auth = auth(PASSWORD, base + "/token", "", 0, 0, false);
		// Status 400 with invalid_code gives INVALID_CODE and with invalid_grant
		// INVALID_CREDENTIALS; 401 gives CLIENT_INVALID; a 200 reply with no access_token also
		// gives INVALID_CODE.
		status = 400;
		reply = "{\"error\":\"invalid_code\"}";
		assertError(ZWebConnectorError.WEB_OAUTH_INVALID_CODE, auth::generateAccessToken);
		reply = "{\"error\":\"invalid_grant\"}";
		assertError(ZWebConnectorError.WEB_OAUTH_INVALID_CREDENTIALS, auth::generateAccessToken);
		status = 401;
		reply = "{\"error\":\"invalid client\"}";
		assertError(ZWebConnectorError.WEB_OAUTH_CLIENT_INVALID, auth::generateRefreshToken);
		status = 200;
		reply = "{\"token_type\":\"bearer\"}";
		assertError(ZWebConnectorError.WEB_OAUTH_INVALID_CODE, auth::generateAccessToken);
	}

	@Test
	void badTokenUrlsGiveUrlErrors() {
		// A relative token URL maps to the access-token URL error; the reserved .invalid domain
		// never resolves, so the refresh call fails on an unknown host.
		assertError(ZWebConnectorError.WEB_OAUTH_INVALID_ACCESSTOKEN_URL, auth(PASSWORD, "token", "", 0, 0, false)::generateAccessToken);
		ZWebOAuth2Auth unknownHost = new ZWebOAuth2Auth("client", "secret", "http://oauth.host.invalid/refresh", "POST", null, null, null, REFRESH, 0, false, "old-refresh", new String[0], null);
		assertError(ZWebConnectorError.WEB_OAUTH_INVALID_REFRESHTOKEN_URL, unknownHost::refreshToken);
	}

	@Test
	void expiryUnitsFollowFieldAndDomain() throws Exception {
		ZWebOAuth2Auth auth = auth(PASSWORD, base + "/token", "", 0, 0, false);
		reply = "{\"access_token\":\"tok\",\"expires_in_sec\":3600}";
		// A seconds field: 3600 s becomes 3600000 ms, less the 5000 ms margin, so now plus
		// 3595000.
		assertExpiry(3600 * 1000 - 5000, auth.generateAccessToken());
		reply = "{\"access_token\":\"tok\",\"expires_in\":3600}";
		// From a host outside oauthDomain, expires_in is taken as milliseconds, so 3600 less 5000
		// puts the expiry 1400 ms in the past.
		assertExpiry(3600 - 5000, auth.generateAccessToken());
		// Listing the endpoint's host in oauthDomain makes expires_in count as seconds.
		auth.oauthDomain = new String[] {"127.0.0.1"};
		assertExpiry(3600 * 1000 - 5000, auth.generateAccessToken());
		reply = "{\"access_token\":\"tok\"}";
		assertEquals(0L, auth.generateAccessToken().getLong("expires_in"));
	}

	private static void assertExpiry(long fromNow, JSONObject token) {
		// The returned expires_in is an absolute time in ms; removing the expected offset must
		// land within the last 2 s.
		long expiry = token.getLong("expires_in") - fromNow;
		assertTrue(expiry <= System.currentTimeMillis() && expiry > System.currentTimeMillis() - 2000, token.toString());
	}

	@Test
	void extraParamInBodyMovesTokenUrlQueryIntoBodyOnEveryCall() throws Exception {
		// With extraParamInBody the token URL's query goes into the body and off the path; two
		// calls check that the first does not use it up.
		ZWebOAuth2Auth auth = auth(PASSWORD, base + "/token?resource=files&scope=read", "", 0, 0, true);
		auth.generateAccessToken();
		auth.generateAccessToken();
		assertEquals("/token", path);
		assertEquals("files", body.get("resource"));
		assertEquals("read", body.get("scope"));

		ZWebOAuth2Auth refresh = new ZWebOAuth2Auth("client", "secret", base + "/refresh?resource=files", "POST", null, null, null, REFRESH, 0, true, "old-refresh", new String[0], null);
		refresh.refreshToken();
		refresh.refreshToken();
		assertEquals("/refresh", path);
		assertEquals("files", body.get("resource"));
	}

	@Test
	void authorizationCodeGrantPostsTheCodeFromTheTokenUrl() throws Exception {
		// The code grant reads code=abc from the token URL's query and posts it with the client
		// credentials.
		assertEquals("tok", auth(AUTHORIZATION_CODE, base + "/token?code=abc", "", 0, 0, true).generateAccessToken().getString("access_token"));
		assertEquals(Map.of("grant_type", "authorization_code", "code", "abc", "client_id", "client", "client_secret", "secret"), body);
	}
}
