// Stand-in for the messaging server's client library (admin API): one connection to a realm.
package com.pcbsys.nirvana.nAdminAPI;

public class nConnectionDetails {
	private final String id;
	private final String[] subject;

	nConnectionDetails(String id, String[] subject) {
		this.id = id;
		this.subject = subject;
	}

	public String getId() {
		return id;
	}

	public String[] getSubject() {
		return subject.clone();
	}
}
