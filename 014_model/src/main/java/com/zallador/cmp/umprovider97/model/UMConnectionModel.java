/*
 * Represents one client connection on the context's realm, identified only by its connection ID
 * string. Details are fetched on demand through the ConnectionHolder for the realm node, after
 * waiting for its initial updates, and then looked up by that ID. addSearchableObjects registers a
 * callable that performs this lookup when invoked, and getSubjects formats the subjects of the
 * same details.
 */
package com.zallador.cmp.umprovider97.model;

import com.pcbsys.nirvana.nAdminAPI.nBaseAdminException;
import com.pcbsys.nirvana.nAdminAPI.nConnectionDetails;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.util.KpiAccessor;
import com.zallador.cmp.umprovider97.context.UMMonitoringContext;
import com.zallador.cmp.umprovider97.util.ConnectionHolder;

import java.util.concurrent.Callable;

public class UMConnectionModel extends UMNodeModel<nRealmNode> {

	public final static String MODELTYPE_UM_CONNECTION = "com.zallador.um.realm.connection";
	private String connectionId;

	public UMConnectionModel(UMMonitoringContext context, String name) throws MonitoringContextException {
		// A MonitoringContextException from getOrCreateRealmNode is passed on to the caller of the
		// constructor.
		super(context, context.getOrCreateRealmNode());
		connectionId = name;
	}

	@Override
	protected void addSearchableObjects(KpiAccessor aKpiAccessor) {
		super.addSearchableObjects(aKpiAccessor);
		
		Callable<Object> connectionDetailsCallable = new Callable<Object>() {
			
			@Override
			public Object call() throws Exception {
				return UMConnectionModel.this.getConnectionDetails();
			}
		};
		aKpiAccessor.addObjectCallable(connectionDetailsCallable);
	}
	
	public static UMConnectionModel createFromId(UMMonitoringContext context, String instanceId) throws MonitoringContextException {
		// The connection ID is the last ';' segment, e.g.
		// "com.zallador.um.realm.connection;ctx;abc" gives "abc". The context part is ignored and
		// the given context is used instead.
		String [] parts = instanceId.split(";");
		String connectionId = parts[parts.length-1];
		return new UMConnectionModel(context, connectionId);
	}
	
	@Override
	public String getModelType() {
		return MODELTYPE_UM_CONNECTION;
	}

	@Override
	protected boolean isConnected() {
		return getNode().isConnected();
	}
	
	public String getConnectionId() {
		return connectionId;
	}

	public nConnectionDetails getConnectionDetails() {
		
		try {
			ConnectionHolder ch = ConnectionHolder.get(getNode());
			// Blocks until the holder's initial updates have arrived before the details map is
			// read, so a call can wait.
			ch.waitForInitialUpdates();
			// An ID missing from the map gives null. Admin exceptions are rethrown unchecked so
			// that getters built on this method need not declare them.
			return (nConnectionDetails) ch.getConnectionDetails().get(getConnectionId());
		} catch(nBaseAdminException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getModelInstanceName() {
		return getConnectionId();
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
	
    /**
     * Package-private access to the inherited getAttributeValue.
     */
    AttributeValue testAv(String attName) throws MonitoringContextException {
    	return getAttributeValue(attName);
    
    }

	public String getSubjects() {
	   StringBuilder sb = new StringBuilder();
		// Joined with ", ", e.g. subjects a and b give "a, b". An unknown ID gives no value.
		nConnectionDetails details = getConnectionDetails();
		if (details == null) {
			return null;
		}
		for (String nextSubject : details.getSubject()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(nextSubject);
		}
		return sb.toString();
	}
}
