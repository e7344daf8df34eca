package com.zoho.web.error;

/**
 * The errors that the web connector's authentication reports.
 */
public enum ZWebConnectorError {
	WEB_OAUTH_INVALID_CODE,
	WEB_OAUTH_INVALID_CREDENTIALS,
	WEB_OAUTH_INVALID_ACCESSTOKEN_URL,
	WEB_OAUTH_CLIENT_INVALID,
	WEB_OAUTH_INVALID_REFRESHTOKEN_URL
}
