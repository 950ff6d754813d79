// Stand-in for the messaging server's client library: the realm URL a session connects to.
package com.pcbsys.nirvana.client;

public class nSessionAttributes {
	private final String url;

	public nSessionAttributes(String realmUrl) {
		this.url = realmUrl;
	}

	/** The realm's URL as a connection string: protocol://host:port/. */
	public String getConnectionDetail(int index) {
		if (index != 0) {
			throw new IndexOutOfBoundsException("one connection detail, asked for " + index);
		}
		return url.endsWith("/") ? url : url + "/";
	}

	@Override
	public String toString() {
		return "nSessionAttributes[" + url + "]";
	}
}
