// Stand-in for the response of com.zoho.url.connection, a separate HTTP library that no registry
// serves: the status code and the body, the body of an error status included.
package com.zoho.url.connection;

public class ZAURLConnectionResponse {

	private final int responseCode;
	private final String response;

	ZAURLConnectionResponse(int responseCode, String response) {
		this.responseCode = responseCode;
		this.response = response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseAsString() {
		return response;
	}
}
