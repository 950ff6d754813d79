// Stand-in for the messaging server's client library: reads a queue's events without consuming them.
package com.pcbsys.nirvana.client;

import java.util.Arrays;
import java.util.Comparator;

public class nQueueReader {
	private final nConsumeEvent[] events;

	nQueueReader(nConsumeEvent[] events) {
		this.events = events;
	}

	public static nQueueReaderContext createContext(int batchSize) {
		return new nQueueReaderContext(batchSize);
	}

	/** The oldest events first, at most the context's batch size. */
	public nConsumeEvent[] peek(nQueueReaderContext context) throws nBaseClientException {
		nConsumeEvent[] sorted = events.clone();
		Arrays.sort(sorted, Comparator.comparingLong(nConsumeEvent::getTimestamp));
		return Arrays.copyOf(sorted, Math.min(sorted.length, context.batchSize));
	}
}
