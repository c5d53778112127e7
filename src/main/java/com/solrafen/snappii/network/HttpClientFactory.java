package com.solrafen.snappii.network;

import com.squareup.okhttp.OkHttpClient;

/**
 * Each call gives a new client, so a caller may change its settings without touching the others'.
 */
public class HttpClientFactory {

	public static OkHttpClient createHttpClient() {
		return new OkHttpClient();
	}
}
