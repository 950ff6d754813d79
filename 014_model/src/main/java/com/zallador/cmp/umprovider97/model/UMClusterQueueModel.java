/*
 * Aggregates statistics of one queue across the members of a cluster, given the cluster node and
 * the queue's absolute path. Each metric getter walks the cluster's current member realms and
 * skips members that are not connected. It collects every leaf node under each remaining member
 * with findLeafNodes and combines the values of leaves whose absolute path equals the stored path.
 * Nothing is cached, so each getter call walks the node trees again. createFromId rebuilds an
 * instance from the ID that getModelInstanceID produces, and getModelInstance packages type, ID,
 * name and properties into a ModelInstance.
 */
package com.zallador.cmp.umprovider97.model;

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
 * Model of one queue path across every member of a cluster. Each metric getter adds up (or, for the
 * cache hit ratio, averages) the values from all connected members that hold a leaf node at exactly
 * that absolute path.
 */
public class UMClusterQueueModel extends UMNodeModel<nLeafNode> {
	/**
	 * Model type string; it also forms the first ';' segment of every instance ID this class
	 * builds.
	 */
	public final static String MODELTYPE_UM_CLUSTER_QUEUE                  = "com.zallador.um.cluster.queue";

	/**
	 * Cluster whose member realms are queried on each metric call; the constructor guarantees it
	 * is never null.
	 */
	private nClusterNode clusterNode;
	/**
	 * Compared with String.equals against each leaf's absolute path, so only an exact,
	 * case-sensitive match is counted.
	 */
	private String queuePath;

	/**
	 * Constructor of UMClusterQueueModel instances.
	 *
	 * @param aClusterNode
	 *            the cluster node
	 * @param _queuePath 
	 * 			  absolute path of the queue on the cluster members   
	 * @throws ModelException 
	 *            if the cluster node is null
	 */
	UMClusterQueueModel(nClusterNode aClusterNode, String _queuePath) throws ModelException {
		super();
		// Rejecting a null cluster here means no getter has to test clusterNode before calling
		// getNodes or getName on it.
		if (aClusterNode==null)
			throw new ModelException("nClusterNode should not be null!");
		
		clusterNode = aClusterNode;
		queuePath = _queuePath;
	}

	@Override
	public String getModelInstanceID() {
		// The ID has the form type;clusterName;queuePath, e.g.
		// "com.zallador.um.cluster.queue;c1;/q1". createFromId keeps only the text after the
		// last ';', so a queue path containing ';' would not round-trip.
		StringBuilder instanceID = new StringBuilder();

		instanceID.append(this.getModelType());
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

		Properties umClusterProperties = new Properties();

		umClusterProperties.put("UMClusterName", clusterNode.getName());
		umClusterProperties.put("path", queuePath);

		return umClusterProperties;
	}

	@Override
	public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {

		return createModelInstance();
	}

	/**
	 * Builds a fresh ModelInstance on each call, reading name and properties from the fields, so
	 * two calls give equal but distinct objects.
	 */
	private ModelInstance createModelInstance() throws MonitoringContextException {
		ModelInstance instance = new ModelInstance();

		instance.setMetaModelType(this.getModelType());
		instance.setModelInstanceID(this.getModelInstanceID());
		instance.setModelName(this.getModelInstanceName());
		instance.setModelInstanceProperties(this.getModelInstanceProperties());

		return instance;
	}

	/**
	 * Takes the text after the last ';' as the queue path, e.g.
	 * "com.zallador.um.cluster.queue;c1;/q1" gives "/q1"; an ID with no ';' is used whole because
	 * lastIndexOf returns -1. A null cluster node or ID yields null instead of an exception, and
	 * the cluster name inside the ID is not compared with aClusterNode.
	 */
	public static UMClusterQueueModel createFromId(nClusterNode aClusterNode, String nextModelIdToQuery)
	throws MonitoringContextException, ModelException {
		UMClusterQueueModel myInstance = null;

		if (aClusterNode != null && nextModelIdToQuery != null) {
			// get path of node to get from the instance id
			String queueName = nextModelIdToQuery.substring(nextModelIdToQuery.lastIndexOf(";") + 1);
			myInstance = new UMClusterQueueModel(aClusterNode, queueName);
		}

		return myInstance;
	}

	/**
	 * Looks for a leaf node with a specific name in a Collection of nNode.
	 * Searches recursively in the children of nRealmNodes and of containers
	 * other than data group containers.
	 *
	 * @param nodeName
	 *            the name of the LeafNode to find
	 * @param nodeCollection
	 *            the collection to search
	 * @return the leaf node if found, else null
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	private static nLeafNode findNodeByName(String nodeName,
			Enumeration<nNode> nodeCollection) throws ModelException,
			MonitoringContextException {
		nLeafNode lnode;
		while (nodeCollection.hasMoreElements()) {
			nNode nextNode = nodeCollection.nextElement();
			// Depth-first search: the first match in enumeration order wins, and a match inside an
			// earlier realm or container is returned before later siblings are examined.
			if (nextNode instanceof nLeafNode
					&& nextNode.getAbsolutePath().equals(nodeName)) {
				return (nLeafNode) nextNode;
			} else if (nextNode instanceof nRealmNode) {

				lnode = findNodeByName(nodeName,
						((nRealmNode) nextNode).getNodes());
				if (lnode != null) {
					return lnode;
				}
			} else if (nextNode instanceof nContainer && !(nextNode instanceof nDataGroupsContainer)) {
				lnode = findNodeByName(nodeName,
						((nContainer) nextNode).getNodes());
				if (lnode != null) {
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
		// Becomes true as soon as one member realm is connected; a cluster with no members reports
		// false.
		boolean connected = false;
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		while(memberNodes.hasMoreElements()){
			nRealmNode node = memberNodes.nextElement();
			if(node.isConnected()){
				connected = true;
				break;
			}
		}
		return connected;
	}
	
	/**
	 * Sums the consumed count over each matching leaf of each connected member, e.g. two members
	 * holding /q1 with 10 and 5 consumed give 15. The other summing getters below use the same
	 * walk.
	 */
	public long getTotalConsumed() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		long count = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			// A disconnected member is skipped rather than queried, so its numbers drop out of the
			// total until it reconnects.
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 count += n.getTotalConsumed();
				 }
			 }
		}
        return count;
    }
	
	public long getTotalPublished() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		long count = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 count += n.getTotalPublished();
				 }
			 }
		}
        return count;
    }

	/**
	 * Rates are summed, not averaged: members publishing at 3.5 and 1.5 give 5.0. With no
	 * connected member or no matching leaf the result stays 0.
	 */
	public float getPublishRate() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		float rate = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 rate += n.getPublishRate();
				 }
			 }
		}
        return rate;
    }

	public float getConsumedRate() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		float rate = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 rate += n.getConsumedRate();
				 }
			 }
		}
        return rate;
    }

	/**
	 * Ratios are averaged over the matching leaves: two members at 0.5 report 0.5.
	 */
	public float getCacheHitRatio() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		float ratio = 0; 
		// Counts matching leaves across all connected members, so a member without the queue does
		// not lower the mean.
		int count = 0;
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 ratio += n.getCacheHitRatio();
					 count++;
				 }
			 }
		}
        // Returning 0 when nothing matched avoids 0f/0, which would give NaN.
        return count == 0 ? 0 : ratio / count;
    }

	public long getTotalNoOfConnections() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		long noOfConnections = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 noOfConnections += n.getTotalNoOfConnections();
				 }
			 }
		}
        return noOfConnections;
    }

	public long getCurrentNoOfConnections() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		long noOfConnections = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 noOfConnections += n.getCurrentNoOfConnections();
				 }
			 }
		}
        return noOfConnections;
    }

	public float getConnectionRate() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		float rate = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 rate += n.getConnectionRate();
				 }
			 }
		}
        return rate;
    }

	/**
	 * Events held on each member are added, e.g. 4 on one member and 6 on another give 10.
	 */
	public long getCurrentNumberOfEvents() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		long noOfEvents = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 noOfEvents += n.getCurrentNumberOfEvents();
				 }
			 }
		}
        return noOfEvents;
    }
	
	public long getOutboundJoinCount() {
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		long noOfJoins = 0; 
		while(memberNodes.hasMoreElements()){
			nRealmNode memberNode = memberNodes.nextElement();
			if(!memberNode.isConnected()){
				continue;
			}
			List<nLeafNode> nodes = findLeafNodes(memberNode.getNodes());
			 for (nLeafNode n : nodes) {
				 if(queuePath.equals(n.getAbsolutePath())){
					 noOfJoins += n.getOutboundJoinCount();
				 }
			 }
		}
        return noOfJoins;
    }
	
	 // Collects all leaf nodes, descending recursively into containers
	 private List<nLeafNode> findLeafNodes (Enumeration<nNode> nodeCollection){
		 // Builds a new flat list on each call. Unlike findNodeByName, it treats every nContainer,
		 // data group containers included, as a subtree and ignores nodes that are neither leaves
		 // nor containers.
		 List<nLeafNode> lnodes = new ArrayList<nLeafNode>();
		 while (nodeCollection.hasMoreElements()) {
			 nNode nextNode = nodeCollection.nextElement();
			 if (nextNode instanceof nLeafNode) {
				 lnodes.add(((nLeafNode)nextNode));
			 } else if(nextNode instanceof nContainer){
				 lnodes.addAll(findLeafNodes(((nContainer) nextNode).getNodes()));
			 }
		 }
		 return lnodes;
	 }
}
