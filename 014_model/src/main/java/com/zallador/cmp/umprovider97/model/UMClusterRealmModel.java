/*
 * Represents one member of a cluster through the cluster node and the member's name. The instance
 * name joins cluster and member with '~', and the ID prefixes that with the model type and the
 * context ID. createFromId splits such an ID back apart and looks the cluster up among the known
 * clusters.
 */
package com.zallador.cmp.umprovider97.model;

import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.zallador.cmp.umprovider97.context.UMMonitoringContext;

import java.util.Vector;

public class UMClusterRealmModel extends UMNodeModel<nClusterNode> {
	
	public final static String MODELTYPE_UM_CLUSTER_MEMBER = "com.zallador.um.cluster.realm"; //$NON-NLS-1$
	public final static String INSTANCE_NAME_SEPARATOR = "~"; //$NON-NLS-1$
	
	private String name = "";

	public UMClusterRealmModel(UMMonitoringContext context,	nClusterNode node, String name) {
		super(context, node);
		setName(name);
	}
	
	public void setName (String name){
		this.name = name;
	}
	
	public String getName (){
		return name;
	}
	
	/**
	 * @return True if the cluster is up and this node is the master cluster node
	 */
	public boolean isMaster() {
		String master = "n/a";
		
		// Any failure while reading the master, such as getMaster returning null, yields false
		// instead of an exception.
		try {
			master = getNode().getMaster().getName();
		} catch (Exception e) {
			return false;
		}
			
		// Compared by name only, so the member name must equal the master realm's name exactly.
		return  getName().equals(master);
	}

	/**
	 * @return The name of the cluster containing the realm node
	 */
	public String getClusterName() {
		return  getNode().getName();
	}	
	
	@Override
	public String getModelType() {
		return MODELTYPE_UM_CLUSTER_MEMBER;
	}

	@Override
	protected boolean isConnected() {
		// Connection is judged by the master realm alone; a null cluster node or master counts as
		// disconnected.
		return getNode() != null && getNode().getMaster() != null  && getNode().getMaster().isConnected();
	}
	
	@Override
	public String getModelInstanceName() {
		return getNode().getName() + INSTANCE_NAME_SEPARATOR + getName();
	}
	
	@Override
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(this.getModelType());
		instanceID.append(";");
		instanceID.append(this.getMonitoringContext().getInstanceID());
		instanceID.append(";");
		instanceID.append(getModelInstanceName());

		return instanceID.toString();
	}

	public static UMClusterRealmModel createFromId(UMMonitoringContext umContext, String nextModelIdToQuery) {
		// Expects the last ';' segment to be cluster~member, e.g. "type;ctx;c1~r2" gives cluster
		// c1 and member r2. A segment without '~' has no second part, so indexing nameParts[1]
		// throws.
		String [] partsOfInstanceName = nextModelIdToQuery.split(";");
		String instanceName = partsOfInstanceName[partsOfInstanceName.length-1];
		String [] nameParts = instanceName.split(INSTANCE_NAME_SEPARATOR);
		String clusterName = nameParts[0];
		String memberName = nameParts[1];
		Vector<nClusterNode> clusters = nClusterNode.getKnownClusters();

		// Returns null when the known-cluster list is null or no cluster in it has that name.
		if (clusters != null) {
			for (nClusterNode cluster : clusters) {
				if (cluster.getName().equals(clusterName)) {
					return new UMClusterRealmModel(umContext, cluster, memberName);
				}
			}
		}
		
		return null;
	}

}
