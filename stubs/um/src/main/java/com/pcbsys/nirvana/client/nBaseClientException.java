// Stand-in for the messaging server's client library: a checked client failure.
package com.pcbsys.nirvana.client;

public class nBaseClientException extends Exception {
	public nBaseClientException(String message) {
		super(message);
	}
}
