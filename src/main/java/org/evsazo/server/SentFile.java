/*
 * Holds the attributes of one sent file as a map, tagged with a token fixed at construction.
 */
package org.evsazo.server;

import java.util.HashMap;

public class SentFile extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	private String _token;

	public SentFile(String token) {
		_token = token;
	}

	public String getToken() {
		return _token;
	}
}
