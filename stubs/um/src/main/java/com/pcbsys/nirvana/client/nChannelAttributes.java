// Stand-in for the messaging server's client library: names a channel or queue to look up.
package com.pcbsys.nirvana.client;

public class nChannelAttributes {
	private String name;

	public nChannelAttributes() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
