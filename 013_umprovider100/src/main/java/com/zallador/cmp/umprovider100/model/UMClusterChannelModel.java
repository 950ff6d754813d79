/*
 * Builds one model for a channel path across a cluster and turns it into a ModelInstance whose ID
 * createFromId can parse back into a model. The cluster node and path are set once in the
 * constructor, and every getter reads the cluster live rather than caching anything. Each
 * statistic getter walks the cluster's member realms and skips those not connected. It flattens
 * each connected realm's tree with findLeafNodes and combines the values of the leaves whose
 * absolute path equals channelPath. A realm that goes offline therefore drops out of the figures
 * on the next read.
 */
package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nContainer;
import com.pcbsys.nirvana.nAdminAPI.nDataGroupsContainer;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * One channel path viewed across a whole cluster. Each statistic is summed (the cache hit ratio
 * averaged) over the leaf nodes with that absolute path in every member realm that is currently
 * connected.
 */
public class UMClusterChannelModel extends UMNodeModel<nLeafNode> {
	/**
	 * Returned by getModelType and used as the first field of the instance ID.
	 */
	public static final String MODELTYPE_UM_CLUSTER_CHANNEL = "com.zallador.um.cluster.channel";

	/**
	 * Never null once constructed, because the constructor throws on null.
	 */
	private nClusterNode clusterNode;
	/**
	 * Compared against leaf absolute paths and also used as the instance name; the statistic
	 * getters call equals on it, so it must be non-null before any figure is read.
	 */
	private String channelPath;

	/**
	 * Package-private, so instances come from createFromId or from code in this package; the path
	 * is stored as given, without checks.
	 */
	UMClusterChannelModel(nClusterNode clusterNode, String channelPath) throws ModelException {
		if (clusterNode == null)
			throw new ModelException("nClusterNode should not be null!");
		this.clusterNode = clusterNode;
		this.channelPath = channelPath;
	}

	@Override
	public String getModelType() {
		return MODELTYPE_UM_CLUSTER_CHANNEL;
	}

	/**
	 * Example: cluster "c1" and path "/a/b" give "com.zallador.um.cluster.channel;c1;/a/b".
	 * createFromId reads the path back from the last field.
	 */
	@Override
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(getModelType());
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		// createFromId splits at the last ';', so the ID parses back to the same path only while
		// the path itself contains no ';'.
		instanceID.append(clusterNode.getName());
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(channelPath);
		return instanceID.toString();
	}

	@Override
	public Properties getModelInstanceProperties() throws MonitoringContextException {
		Properties umClusterProperties = new Properties();
		// Property keys are "UMClusterName" and "path"; the cluster's name is read at each call.
		umClusterProperties.put("UMClusterName", clusterNode.getName());
		umClusterProperties.put("path", channelPath);
		return umClusterProperties;
	}

	@Override
	public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
		// A new ModelInstance is built on every call; nothing is cached between calls.
		return createModelInstance();
	}

	@Override
	public String getModelInstanceName() throws MonitoringContextException {
		return channelPath;
	}

	private ModelInstance createModelInstance() throws MonitoringContextException {
		// All four fields come from this class's own getters, so type, ID, name and properties
		// stay consistent with one another.
		ModelInstance instance = new ModelInstance();
		instance.setMetaModelType(getModelType());
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
		return instance;
	}

	public static UMClusterChannelModel createFromId(nClusterNode clusterNode, String instanceId)
			throws MonitoringContextException, ModelException {
		// Null arguments give null instead of the ModelException the constructor would throw.
		if (clusterNode == null || instanceId == null)
			return null;
		// the channel path is the last field of the instance ID
		String channelName = instanceId.substring(instanceId.lastIndexOf(";") + 1);
		return new UMClusterChannelModel(clusterNode, channelName);
	}

	private static nLeafNode findNodeByName(String nodeName, Enumeration<nNode> nodes)
			throws ModelException, MonitoringContextException {

		while (nodes.hasMoreElements()) {
			nNode nextNode = nodes.nextElement();

			if (nextNode instanceof nLeafNode && nextNode.getAbsolutePath().equals(nodeName))
				return (nLeafNode) nextNode;

			if (nextNode instanceof nRealmNode) {
				nLeafNode lnode = findNodeByName(nodeName, ((nRealmNode) nextNode).getNodes());
				if (lnode != null)
					return lnode;
			} else if (nextNode instanceof nContainer && !(nextNode instanceof nDataGroupsContainer)) {
				nLeafNode lnode = findNodeByName(nodeName, ((nContainer) nextNode).getNodes());
				if (lnode != null)
					return lnode;
			}
		}
		return null;
	}

	/**
	 * True as soon as one member realm reports connected; a cluster with no members gives false.
	 */
	protected boolean isConnected() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: realm A connected with 10 consumed, B connected with 5, C disconnected with 7,
	 * gives 15. Several matching leaves inside one realm would all be added.
	 */
	public long getTotalConsumed() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long count = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected())
				continue;
			// The whole leaf list is rebuilt on every call, so the cost grows with the number of
			// nodes in each connected realm.
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath()))
					count += n.getTotalConsumed();
			}
		}
		return count;
	}

	/**
	 * Same walk as getTotalConsumed, adding each matching leaf's published count.
	 */
	public long getTotalPublished() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long count = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected())
				continue;
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath()))
					count += n.getTotalPublished();
			}
		}
		return count;
	}

	/**
	 * Rates are added, not averaged: 2.5 and 1.5 from two realms give 4.0.
	 */
	public float getPublishRate() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		float rate = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected())
				continue;
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath()))
					rate += n.getPublishRate();
			}
		}
		return rate;
	}

	/**
	 * Same summing walk as getPublishRate, over consumed rates.
	 */
	public float getConsumedRate() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		float rate = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected())
				continue;
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath()))
					rate += n.getConsumedRate();
			}
		}
		return rate;
	}

	/**
	 * Ratios are averaged over the matching leaves, not added like the other figures. Two realms
	 * at 0.5 each give 0.5, and no member gives 0.
	 */
	public float getCacheHitRatio() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		float ratio = 0;
		int matches = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected())
				continue;
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath())) {
					ratio += n.getCacheHitRatio();
					matches++;
				}
			}
		}
		// With no matching leaf the ratio is still 0, and returning it directly avoids the NaN
		// that 0/0 gives in float arithmetic.
		return matches > 0 ? ratio / matches : ratio;
	}

	/**
	 * Total connections of the matching leaves, summed over connected realms.
	 */
	public long getTotalNoOfConnections() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long noOfConnections = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected())
				continue;
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath()))
					noOfConnections += n.getTotalNoOfConnections();
			}
		}
		return noOfConnections;
	}

	/**
	 * Current connections of the matching leaves, summed over connected realms.
	 */
	public long getCurrentNoOfConnections() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long noOfConnections = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected())
				continue;
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath()))
					noOfConnections += n.getCurrentNoOfConnections();
			}
		}
		return noOfConnections;
	}

	/**
	 * Connection rates of the matching leaves are added across connected realms.
	 */
	public float getConnectionRate() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		float rate = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected()) {
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath()))
					rate += n.getConnectionRate();
			}
		}
		return rate;
	}

	/**
	 * Current event counts of the matching leaves, summed over connected realms.
	 */
	public long getCurrentNumberOfEvents() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long noOfEvents = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected()) {
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath())) {
					noOfEvents += n.getCurrentNumberOfEvents();
				}
			}
		}
		return noOfEvents;
	}

	/**
	 * Outbound join counts of the matching leaves, summed over connected realms.
	 */
	public long getOutboundJoinCount() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long noOfJoins = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected()) {
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath())) {
					noOfJoins += n.getOutboundJoinCount();
				}
			}
		}
		return noOfJoins;
	}

	/**
	 * Inbound join counts of the matching leaves, summed over connected realms.
	 */
	public long getInboundJoinCount() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long noOfJoins = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (!memberNode.isConnected()) {
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			for (nLeafNode n : nodes) {
				if (channelPath.equals(n.getAbsolutePath())) {
					noOfJoins += n.getInboundJoinCount();
				}
			}
		}
		return noOfJoins;
	}

	// collects all leaf nodes below the given nodes, descending into containers
	private List<nLeafNode> findLeafNodes(Enumeration<nNode> nodes) {
		List<nLeafNode> lnodes = new ArrayList<>();
		while (nodes.hasMoreElements()) {
			nNode nextNode = nodes.nextElement();
			// Leaves are collected depth-first in enumeration order; any node that is neither a
			// leaf nor a container is dropped.
			if (nextNode instanceof nLeafNode)
				lnodes.add((nLeafNode) nextNode);

			else if (nextNode instanceof nContainer)
				lnodes.addAll(findLeafNodes(((nContainer) nextNode).getNodes()));
		}
		return lnodes;
	}
}
