// Stand-in for the messaging server's client library (admin API): a bad argument to an admin call.
package com.pcbsys.nirvana.nAdminAPI;

public class nAdminIllegalArgumentException extends nBaseAdminException {
	public nAdminIllegalArgumentException(String message) {
		super(message);
	}
}
