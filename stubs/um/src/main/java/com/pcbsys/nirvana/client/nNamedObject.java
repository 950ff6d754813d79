// Stand-in for the messaging server's client library: a named object (durable subscriber) of a channel.
package com.pcbsys.nirvana.client;

public class nNamedObject {
	private final String name;
	private final boolean persistent;
	private final boolean shared;
	private final long outstandingEvents;

	public nNamedObject(String name, boolean persistent, boolean shared, long outstandingEvents) {
		this.name = name;
		this.persistent = persistent;
		this.shared = shared;
		this.outstandingEvents = outstandingEvents;
	}

	public String getName() {
		return name;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public boolean isShared() {
		return shared;
	}

	public long getSharedNamedObjectOutstandingEvents() {
		return outstandingEvents;
	}
}
