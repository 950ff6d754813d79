// Stand-in for the messaging server's client library (admin API): a channel or queue of a realm and its statistics.
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.nChannelAttributes;

import java.util.Map;

public class nLeafNode extends nNode {
	private final nRealmNode realm;
	private final boolean queue;
	private final boolean clusterWide;
	private final Map<String, String> stats;

	nLeafNode(nRealmNode realm, String path, boolean queue, boolean clusterWide, Map<String, String> stats) {
		super(path.substring(path.lastIndexOf('/') + 1), path);
		this.realm = realm;
		this.queue = queue;
		this.clusterWide = clusterWide;
		this.stats = stats;
	}

	public boolean isChannel() {
		return !queue;
	}

	public boolean isQueue() {
		return queue;
	}

	public boolean isClusterWide() {
		return clusterWide;
	}

	public nRealmNode getRealm() {
		return realm;
	}

	public nChannelAttributes getAttributes() {
		nChannelAttributes attributes = new nChannelAttributes();
		attributes.setName(getAbsolutePath());
		return attributes;
	}

	private long stat(String name) {
		return Long.parseLong(stats.getOrDefault(name, "0"));
	}

	private float rate(String name) {
		return Float.parseFloat(stats.getOrDefault(name, "0"));
	}

	public long getTotalConsumed() {
		return stat("TotalConsumed");
	}

	public long getTotalPublished() {
		return stat("TotalPublished");
	}

	public long getTotalNoOfConnections() {
		return stat("TotalNoOfConnections");
	}

	public long getCurrentNoOfConnections() {
		return stat("CurrentNoOfConnections");
	}

	/** A queue counts the events it holds; a channel gives its stored count. */
	public long getCurrentNumberOfEvents() {
		return queue ? realm.eventCount(getAbsolutePath()) : stat("CurrentNumberOfEvents");
	}

	public long getOutboundJoinCount() {
		return stat("OutboundJoinCount");
	}

	public long getInboundJoinCount() {
		return stat("InboundJoinCount");
	}

	public long getUsedSpace() {
		return stat("UsedSpace");
	}

	public float getPublishRate() {
		return rate("PublishRate");
	}

	public float getConsumedRate() {
		return rate("ConsumedRate");
	}

	public float getCacheHitRatio() {
		return rate("CacheHitRatio");
	}

	public float getConnectionRate() {
		return rate("ConnectionRate");
	}
}
