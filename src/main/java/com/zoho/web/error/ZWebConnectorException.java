package com.zoho.web.error;

/**
 * A web connector failure; its message is the name of the error, so a caller can tell which one
 * it got.
 */
public class ZWebConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZWebConnectorException(ZWebConnectorError error) {
		super(error.name());
	}
}
