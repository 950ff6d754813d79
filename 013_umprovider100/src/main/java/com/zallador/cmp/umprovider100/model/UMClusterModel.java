/*
 * Builds one monitoring model for a whole cluster, with the cluster name as both instance name and
 * ID field. Status and count getters walk the member realms live on each call and skip
 * disconnected members when summing. The online and quorum flags come straight from the cluster
 * node rather than from the member realms.
 */
package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;

import java.util.Enumeration;
import java.util.Properties;

public class UMClusterModel extends UMNodeModel<nClusterNode> {
	public static final String MODELTYPE_UM_CLUSTER = "com.zallador.um.cluster";
	/**
	 * Never null once constructed, because the constructor throws on null.
	 */
	private nClusterNode clusterNode = null;

	public UMClusterModel(nClusterNode clusterNode) throws ModelException {
		if (clusterNode == null) {
			throw new ModelException("nClusterNode should not be null!");
		}
		this.clusterNode = clusterNode;
	}

	@Override
	public String getModelType() {
		return MODELTYPE_UM_CLUSTER;
	}

	@Override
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

	@Override
	public String getModelInstanceName() {
		return this.clusterNode.getName();
	}

	@Override
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(getModelType());
		instanceID.append(ModelDefines.FIELD_ID_SEPARATOR);
		instanceID.append(getModelInstanceName());
		// Example: cluster "c1" gives "com.zallador.um.cluster;c1".
		return instanceID.toString();
	}

	@Override
	public Properties getModelInstanceProperties() throws MonitoringContextException {
		Properties umClusterProperties = new Properties();
		umClusterProperties.put("UMClusterName", getModelInstanceName());
		return umClusterProperties;
	}

	@Override
	public ModelInstance getModelInstance() throws ModelException, MonitoringContextException {
		return createModelInstance();
	}

	private ModelInstance createModelInstance() throws MonitoringContextException {
		ModelInstance instance = new ModelInstance();
		instance.setMetaModelType(getModelType());
		instance.setModelInstanceID(getModelInstanceID());
		instance.setModelName(getModelInstanceName());
		instance.setModelInstanceProperties(getModelInstanceProperties());
		return instance;
	}

	/**
	 * A null cluster gives null instead of the ModelException the constructor would throw.
	 */
	public static UMClusterModel createFromId(nClusterNode clusterNode) throws ModelException {
		if (clusterNode != null)
			return new UMClusterModel(clusterNode);
		else
			return null;
	}

	/**
	 * Package-private so other models in this package can reach the wrapped cluster.
	 */
	nClusterNode getClusterNode() {
		return this.clusterNode;
	}

	@Override
	public AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {
		// Passes the name through to the parent unchanged.
		return super.getAttributeValue(attributeName);
	}

	public String getRealmNames() {
		StringBuilder res = new StringBuilder();
		// Lists every member, disconnected ones included: members r1 and r2 give "r1, r2", and no
		// members give "".
		Enumeration<nRealmNode> memberNodes = this.clusterNode.getNodes();
		while (memberNodes.hasMoreElements()) {
			nRealmNode memberNode = memberNodes.nextElement();
			if (res.length() > 0) {
				res.append(", ");
			}
			res.append(memberNode.getName());
		}
		return res.toString();
	}

	@Override
	public boolean getObjectStatus() {
		// True when at least one member realm is connected, through isConnected.
		return isConnected();
	}

	public boolean getIsOnline() {
		// Read from the cluster node itself, not derived from member connection states.
		return clusterNode.isOnline();
	}

	public boolean getHasQuorum() {
		return clusterNode.hasquorum();
	}

	/**
	 * Only connected members count: 4 and 6 connections on connected realms give 10, whatever the
	 * disconnected ones hold.
	 */
	public long getTotalNoOfConnections() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long number = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected())
				number += node.getTotalConnections();
		}
		return number;
	}

	public long getCurrentNoOfConnections() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long number = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected())
				number += node.getCurrentConnections();
		}
		return number;
	}

	/**
	 * Counts connected members: three members with two connected give 2.
	 */
	public long getCurrentNoOfRealms() {
		long activeNo = 0;
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected())
				activeNo++;
		}
		return activeNo;
	}

	public long getCurrentNoOfQueues() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long number = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected())
				number += node.getNoOfQueues();
		}
		return number;
	}

	public long getCurrentNoOfTopics() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long number = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected())
				number += node.getNoOfChannels();
		}
		return number;
	}

	public long getCurrentNoOfThreads() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long number = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected())
				number += node.getNoOfThreads();
		}
		return number;
	}

	public long getTotalConsumed() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long number = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected())
				number += node.getTotalSubscribed();
		}
		return number;
	}

	/**
	 * Sums published totals of connected members only.
	 */
	public long getTotalPublished() {
		Enumeration<nRealmNode> memberNodes = clusterNode.getNodes();
		long number = 0;
		while (memberNodes.hasMoreElements()) {
			nRealmNode node = memberNodes.nextElement();
			if (node.isConnected())
				number += node.getTotalPublished();
		}
		return number;
	}
}
