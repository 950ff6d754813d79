// Stand-in for the messaging server's client library: a realm's client session: finds its channels and queues.
package com.pcbsys.nirvana.client;

import java.util.Map;
import java.util.function.BooleanSupplier;

public class nSession {
	private final nSessionAttributes attributes;
	private final BooleanSupplier connected;
	private final Map<String, nChannel> channels;
	private final Map<String, nQueue> queues;

	/** Built by the realm node from what the realm server sent. */
	public nSession(nSessionAttributes attributes, BooleanSupplier connected, Map<String, nChannel> channels,
			Map<String, nQueue> queues) {
		this.attributes = attributes;
		this.connected = connected;
		this.channels = channels;
		this.queues = queues;
	}

	public boolean isConnected() {
		return connected.getAsBoolean();
	}

	public nSessionAttributes getAttributes() {
		return attributes;
	}

	public nChannel findChannel(nChannelAttributes attributes) throws nBaseClientException {
		nChannel channel = channels.get(attributes.getName());
		if (channel == null) {
			throw new nBaseClientException("no channel " + attributes.getName());
		}
		return channel;
	}

	public nQueue findQueue(nChannelAttributes attributes) throws nBaseClientException {
		nQueue queue = queues.get(attributes.getName());
		if (queue == null) {
			throw new nBaseClientException("no queue " + attributes.getName());
		}
		return queue;
	}
}
