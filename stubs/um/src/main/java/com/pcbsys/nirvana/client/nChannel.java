// Stand-in for the messaging server's client library: a channel found through a session, with its named objects.
package com.pcbsys.nirvana.client;

import java.util.List;

public class nChannel {
	private final String name;
	private final List<nNamedObject> namedObjects;

	public nChannel(String name, List<nNamedObject> namedObjects) {
		this.name = name;
		this.namedObjects = namedObjects;
	}

	/** The channel's absolute path in the realm. */
	public String getName() {
		return name;
	}

	public nNamedObject[] getNamedObjects() {
		return namedObjects.toArray(new nNamedObject[0]);
	}

	public nNamedObject getNamedObject(String objectName) throws nBaseClientException {
		for (nNamedObject namedObject : namedObjects) {
			if (namedObject.getName().equals(objectName)) {
				return namedObject;
			}
		}
		throw new nBaseClientException("no named object " + objectName + " on " + name);
	}
}
