package com.solrafen.snappii.network.exceptions;

import java.io.IOException;

/**
 * The server answered that the data source's authentication token has expired.
 */
public class AuthenticationTokenExpiredException extends IOException {
	public AuthenticationTokenExpiredException() {
		super("Authentication token expired");
	}
}
