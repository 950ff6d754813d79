package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nDataGroupNode;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

/**
 * The UMDataGroupModel class contains the description of a Universal Messaging data group.
 */
public class UMDataGroupModel extends UMNodeModel<nDataGroupNode> {
	
	/**
	 * The name of the UM Meta Model.
	 */
	public static final String MODELTYPE_UM_DATA_GROUP = "com.zallador.um.realm.datagroup";

	/**
	 * Creates an instance of UMDataGroupModel with the provided arguments.
	 * @param context the monitoring context for this model.
	 * @param node the UM nDataGroupNode this model represents.
	 */
	public UMDataGroupModel(UMMonitoringContext context, nDataGroupNode node) {
		super(context, node);
	}

	/**
	 * Gets the type of this model.
	 * @return the type of this model.
	 */
	@Override
	public String getModelType() {
		return MODELTYPE_UM_DATA_GROUP;
	}
	
	@Override
	protected boolean isConnected() {
		// Connected state is taken from the realm the data group belongs to, not from the data
		// group node.
		return getNode().getRealmNode().isConnected();
	}


}
