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
 * The UMClusterQueueModel class defines a Queue that is part of an Universal Messaging Cluster.
 */
public class UMClusterQueueModel extends UMNodeModel<nLeafNode>{
	
	
	/**
	 * The name of the UM Meta Model.
	 */
	public static final String MODELTYPE_UM_CLUSTER_QUEUE = "com.zallador.um.cluster.queue";

	
	/**
	 * The UM Node to which this queue belongs.
	 */
	private nClusterNode clusterNode;
	
	/**
	 * The name of the queue.
	 */
	private String queuePath;


	/**
	 * Creates a new UMClusterQueueModel instance with the specified Universal Messaging Cluster Node and queue name.
	 * @param node the Universal Messaging Cluster Node for this queue.
	 * @param queuePath the name and path of this queue.
	 */
	UMClusterQueueModel(nClusterNode node, String queuePath) throws ModelException {
		// Every aggregate getter and getModelInstanceID dereference clusterNode, so a null node is
		// rejected here. queuePath is stored as given.
		if(node == null){
			throw new ModelException("nClusterNode should not be null!");
		}
		this.clusterNode = node;
		this.queuePath = queuePath;
	}

	@Override
	public String getModelInstanceID() {
		// The ID has the form type;clusterName;queuePath, for example
		// "com.zallador.um.cluster.queue;c1;/a/q". createFromId reads back only the text after
		// the last ';', so the round trip holds only while the queue path has no ';'.
		final StringBuilder instanceID = new StringBuilder();
		instanceID.append(getModelType());
		instanceID.append(";");
		instanceID.append(clusterNode.getName());
		instanceID.append(";");
		instanceID.append(queuePath);
		return instanceID.toString();
	}

	@Override
	public String getModelInstanceName() throws MonitoringContextException {
		return queuePath;
	}

	@Override
	public Properties getModelInstanceProperties() throws MonitoringContextException {
		final Properties umClusterProperties = new Properties();
		umClusterProperties.put("UMClusterName", clusterNode.getName());
		umClusterProperties.put("path",queuePath);
		return umClusterProperties;
	}

	@Override
	public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
		return createModelInstance();
	}


	/**
	 * Creates a ModelInstance for this UMClusterQueueModel.
	 * @return the created ModelInstance
	 */
	private ModelInstance createModelInstance() throws MonitoringContextException {
		final ModelInstance instance = new ModelInstance();
		instance.setMetaModelType(getModelType());
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
		return instance;
	}

	/**
	 * Create a UMClusterQueueModel based on the supplied a cluster node and an instance id.
	 * @param clusterNode the cluster node of the queue
	 * @param instanceId an instance identifier whose last ';'-separated part is the path of the queue
	 * @return  a new instance of UMClusterQueueModel, or null if either argument is null
	 */
	public static UMClusterQueueModel createFromId(final nClusterNode clusterNode, final String instanceId) throws MonitoringContextException, ModelException {
		
		// A null argument yields null rather than an exception, so callers must check the result.
		if (clusterNode == null || instanceId == null) {
			return null;
		}
		// If there is no ';', lastIndexOf gives -1 and +1 gives 0, so the whole ID becomes the
		// path. For example "t;c1;/a/q" gives "/a/q" and "/a/q" stays "/a/q".
		final String queueName = instanceId.substring(instanceId.lastIndexOf(";")+1);
		return new UMClusterQueueModel(clusterNode, queueName);
	}

	/**
	 * Searches the enumeration for a leaf node with the specified name.
	 */
	private static nLeafNode findNodeByName(final String name, final Enumeration<nNode> nodes) throws ModelException, MonitoringContextException {
		// This is a depth-first search, and the first leaf whose absolute path equals name wins.
		// The result is null when nothing matches or the enumeration is empty.
		while(nodes.hasMoreElements()){
			final nNode nextNode = nodes.nextElement();
			// The match is on the full absolute path, not the short leaf name.
			if(nextNode instanceof nLeafNode && nextNode.getAbsolutePath().equals(name)){
				return (nLeafNode) nextNode;
			}
			else if(nextNode instanceof nRealmNode) {
				final nLeafNode lnode = findNodeByName(name, ((nRealmNode) nextNode).getNodes());
				if(lnode!=null){
					return lnode;
				}
			}
			else if(nextNode instanceof nContainer && !(nextNode instanceof nDataGroupsContainer)) {
				final nLeafNode lnode = findNodeByName(name, ((nContainer) nextNode).getNodes());
				if(lnode!=null){
					return lnode;
				}
			}
		}
		return null;
	}

	@Override
	public String getModelType() {
		return MODELTYPE_UM_CLUSTER_QUEUE;
	}

	@Override
	protected boolean isConnected() {
		// This is true as soon as one member realm is connected. A cluster with no members gives
		// false.
		boolean anyConnected = false;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode node = memberNodes.nextElement();
			if (node.isConnected()) {
				anyConnected = true;
				break;
			}
		}
		return anyConnected;
	}

	/**
	 * Counts the total amount of events consumed for this queue in all connected cluster nodes.
	 * @return the total amount of event consumed for this queue across all connected cluster nodes.
	 */
	public long getTotalConsumed(){

		// Only connected members are summed, so the total drops while a member is down. A leaf
		// with this path on several members is counted once per member. Each call walks every
		// member's whole node tree.
		long count = 0L;
		// Enumerations are single-use, so a fresh one is fetched from the cluster on each call.
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						count += n.getTotalConsumed();
					}
				}
			}
		}
		return count;
	}

	/**
	 * Counts the total amount of events published for this queue in all connected cluster nodes.
	 * @return the total amount of event published for this queue across all connected cluster nodes.
	 */
	public long getTotalPublished(){

		long count = 0L;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						count += n.getTotalPublished();
					}
				}
			}
		}
		return count;
	}

	/**
	 * Counts the total amount of publish rate for this queue in all connected cluster nodes.
	 * @return the total publish rate for this queue across all connected cluster nodes.
	 */
	public float getPublishRate() {

		// The per-member rates are added, not averaged. Two members at 3.0 each give 6.0.
		float rate = 0.0F;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						rate += n.getPublishRate();
					}
				}
			}
		}
		return rate;
	}

	/**
	 * Counts the total amount of consumed rate for this queue in all connected cluster nodes.
	 * @return the total consumed rate for this queue across all connected cluster nodes.
	 */
	public float getConsumedRate() {

		float rate = 0.0F;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						rate += n.getConsumedRate();
					}
				}
			}
		}
		return rate;
	}

	/**
	 * Averages the cache hit ratio for this queue in all connected cluster nodes.
	 * @return the average cache hit ratio for this queue across all connected cluster nodes.
	 */
	public float getCacheHitRatio() {

		// The ratios are averaged over matching leaves. Two connected members at 0.5 each give 0.5,
		// and no match gives 0.
		float ratio = 0.0F;
		int matches = 0;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						ratio += n.getCacheHitRatio();
						matches++;
					}
				}
			}
		}
		return matches > 0 ? ratio / matches : ratio;
	}

	/**
	 * Counts the total number of connections for this queue in all connected cluster nodes.
	 * @return the total number of connections for this queue across all connected cluster nodes.
	 */
	public long getTotalNoOfConnections() {

		// Like the other totals, this counts only connected members and adds one entry per member
		// holding the queue path.
		long noOfConnections = 0L;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						noOfConnections += n.getTotalNoOfConnections();
					}
				}
			}
		}
		return noOfConnections;
	}

	/**
	 * Counts the current number of connections for this queue in all connected cluster nodes.
	 * @return the current number of connections for this queue across all connected cluster nodes.
	 */
	public long getCurrentNoOfConnections() {

		long noOfConnections = 0L;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						noOfConnections += n.getCurrentNoOfConnections();
					}
				}
			}
		}
		return noOfConnections;
	}

	/**
	 * Counts the total amount of connection rate for this queue in all connected cluster nodes.
	 * @return the total connection rate for this queue across all connected cluster nodes.
	 */
	public float getConnectionRate() {

		float rate = 0.0F;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						rate += n.getConnectionRate();
					}
				}
			}
		}
		return rate;
	}

	/**
	 * Counts the current total amount of events for this queue in all connected cluster nodes.
	 * @return the current total amount of events for this queue across all connected cluster nodes.
	 */
	public long getCurrentNumberOfEvents() {

		// This is a sum of each connected member's current event count for the path, read at
		// slightly different moments.
		long noOfEvents = 0L;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						noOfEvents += n.getCurrentNumberOfEvents();
					}
				}
			}
		}
		return noOfEvents;
	}

	/**
	 * Counts the outbound joins for this queue in all connected cluster nodes.
	 * @return the total outbound joins for this queue across all connected cluster nodes.
	 */
	public long getOutboundJoinCount() {

		long noOfJoins = 0L;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						noOfJoins += n.getOutboundJoinCount();
					}
				}
			}
		}
		return noOfJoins;
	}

	/**
	 * Counts the current inbound joins for this queue in all connected cluster nodes.
	 * @return the total inbound joins for this queue across all connected cluster nodes.
	 */
	public long getInboundJoinCount() {

		long noOfJoins = 0L;
		final Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while(memberNodes.hasMoreElements()) {
			final nRealmNode memberNode = memberNodes.nextElement();
			if(memberNode.isConnected()) {
				final List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
				for (nLeafNode n : nodes) {
					if (queuePath.equals(n.getAbsolutePath())) {
						noOfJoins += n.getInboundJoinCount();
					}
				}
			}
		}
		return noOfJoins;
	}

	/**
	 * Recursively collects all leaf nodes from the enumeration and its containers.
	 */
	private List<nLeafNode> findLeafNodes(final Enumeration<nNode> nodes) {

		// Unlike findNodeByName, no container type is skipped here, so leaves under data groups
		// containers are included. An empty enumeration gives an empty list, and leaves come out
		// in depth-first order.
		final List<nLeafNode> lnodes = new ArrayList<nLeafNode>();
		while(nodes.hasMoreElements()){
			final nNode nextNode = nodes.nextElement();
			if (nextNode instanceof nLeafNode) {
				lnodes.add((nLeafNode) nextNode);
			} else if (nextNode instanceof nContainer) {
				lnodes.addAll(findLeafNodes(((nContainer) nextNode).getNodes()));
			}
		}
		return lnodes;
	}
}
