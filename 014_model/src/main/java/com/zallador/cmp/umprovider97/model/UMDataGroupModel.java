/*
 * Model of a data group node. It counts as connected when the realm node the group belongs to is
 * connected.
 */
package com.zallador.cmp.umprovider97.model;

import com.pcbsys.nirvana.nAdminAPI.nDataGroupNode;
import com.zallador.cmp.umprovider97.context.UMMonitoringContext;

public class UMDataGroupModel extends UMNodeModel<nDataGroupNode> {

	public final static String MODELTYPE_UM_DATA_GROUP = "com.zallador.um.realm.datagroup";

	public UMDataGroupModel(UMMonitoringContext context, nDataGroupNode node) {
		super(context, node);
	}
	
	@Override
	public String getModelType() {
		return MODELTYPE_UM_DATA_GROUP;
	}

	@Override
	protected boolean isConnected() {
		return getNode().getRealmNode().isConnected();
	}

}
