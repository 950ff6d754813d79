// Stand-in for the messaging server's client library (admin API): a checked admin failure.
package com.pcbsys.nirvana.nAdminAPI;

public class nBaseAdminException extends Exception {
	public nBaseAdminException(String message) {
		super(message);
	}
}
