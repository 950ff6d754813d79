// Stand-in for the messaging server's client library: a queue found through a session, with its events.
package com.pcbsys.nirvana.client;

import java.util.List;

public class nQueue {
	private final List<nConsumeEvent> events;

	public nQueue(List<nConsumeEvent> events) {
		this.events = events;
	}

	public nQueueReader createReader(nQueueReaderContext context) throws nBaseClientException {
		return new nQueueReader(events.toArray(new nConsumeEvent[0]));
	}

	// The stand-in's readers hold nothing on the realm, so there is nothing to release.
	public void destroyReader(nQueueReader reader) {
	}
}
