// Stand-in for the messaging server's client library: an event held on a queue.
package com.pcbsys.nirvana.client;

public class nConsumeEvent {
	private final long timestamp;

	public nConsumeEvent(long timestamp) {
		this.timestamp = timestamp;
	}

	/** When the event was published, in ms since the epoch. */
	public long getTimestamp() {
		return timestamp;
	}
}
