// Stand-in for the messaging server's client library: options of a queue reader, and the batch size of a peek.
package com.pcbsys.nirvana.client;

public class nQueueReaderContext {
	final int batchSize;

	public nQueueReaderContext() {
		this(Integer.MAX_VALUE);
	}

	nQueueReaderContext(int batchSize) {
		this.batchSize = batchSize;
	}
}
