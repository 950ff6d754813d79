/*
 * Represents one interface of the context's realm, identified by the name given at construction.
 * Each accessor asks the realm's interface manager again. getInterfaceStatus looks the name up and
 * logs an error if it is absent, getInterface derives the interface from that status, and the two
 * inner callables registered in addSearchableObjects call these when invoked. The instance ID uses
 * the stored name, while the instance name comes from the live interface and falls back to "n/a".
 */
package com.zallador.cmp.umprovider97.model;

import com.pcbsys.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.pcbsys.nirvana.nAdminAPI.nInterface;
import com.pcbsys.nirvana.nAdminAPI.nInterfaceManager;
import com.pcbsys.nirvana.nAdminAPI.nInterfaceStatus;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.util.KpiAccessor;
import com.zallador.cmp.umprovider97.ResourceMessageFormatter;
import com.zallador.cmp.umprovider97.UmErrorKeys;
import com.zallador.cmp.umprovider97.context.UMMonitoringContext;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UMInterfaceModel extends UMNodeModel<nRealmNode> {
	private static final Logger LOG = LogManager.getLogger(UMInterfaceModel.class);
	
	public final static String MODELTYPE_UM_INTERFACE = "com.zallador.um.realm.interface";
	private String interfaceName;

	public UMInterfaceModel(UMMonitoringContext context, String name) throws MonitoringContextException {
		super(context, context.getOrCreateRealmNode());
		interfaceName = name;
	}

	@Override
	protected void addSearchableObjects(KpiAccessor aKpiAccessor) {
		super.addSearchableObjects(aKpiAccessor);
		
		// Registers both callables together; each calls back into this model, so they read the
		// interface state at the moment they are invoked.
		aKpiAccessor.addObjectCallables(new Callable [] { new InterfaceCallable(), new InterfaceStatusCallable() });
	}
	
	
	/**
	 * Inner non-static class, so an instance needs an enclosing UMInterfaceModel whose realm node
	 * it queries.
	 */
	public class InterfaceCallable implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			return UMInterfaceModel.this.getInterface();
		}
	};
	
	public class InterfaceStatusCallable implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			return UMInterfaceModel.this.getInterfaceStatus();
		}
	};

	/**
	 * Only the last ';' segment is used as the interface name, e.g.
	 * "com.zallador.um.realm.interface;ctx;if0" gives "if0".
	 */
	public static UMInterfaceModel createFromId(UMMonitoringContext context, String instanceId) throws MonitoringContextException {
		String [] parts = instanceId.split(";");
		String interfaceName = parts[parts.length-1];
		return new UMInterfaceModel(context, interfaceName);
	}
			
	
	@Override
	public String getModelType() {
		return MODELTYPE_UM_INTERFACE;
	}

	@Override
	protected boolean isConnected() {
		return getNode().isConnected();
	}
	
	public String getInterfaceName() {
		return interfaceName;
	}

	nInterfaceManager getInterfaceManager() {
		return getNode().getInterfaceManager();
	}

	public nInterface getInterface() throws nAdminIllegalArgumentException {
		// A missing interface gives null here instead of an exception. In the non-null branch the
		// status is looked up a second time, so the interface manager is asked twice.
		return getInterfaceStatus() == null ? null : getInterfaceStatus().getInterface();
	}
	

	public nInterfaceStatus getInterfaceStatus() throws nAdminIllegalArgumentException {
		nInterfaceStatus aInterfaceStatus = getInterfaceManager().findInterface(getInterfaceName());
		if (aInterfaceStatus == null) {
			// Logging instead of throwing lets callers treat a missing interface as a null result.
			LOG.error(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0057,getInterfaceName()));
		}
		return aInterfaceStatus;
	}

	@Override
	public String getModelInstanceName() throws MonitoringContextException {
		// When the interface is missing, getInterface returns null and the resulting exception is
		// caught, so the name stays "n/a" after logging.
		String name =  "n/a";
		try {
			name = this.getInterface().getName();
		} catch (Exception e) {
			LOG.error(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0058,getInterfaceName()));
		}		
		return  name;
	}
	
	@Override
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();
		instanceID.append(this.getModelType());
		instanceID.append(";");
		instanceID.append(this.getMonitoringContext().getInstanceID());
		instanceID.append(";");
		// Uses the stored name rather than the live one, so the ID stays the same when the
		// interface cannot be found, and createFromId can recover the name from it.
		instanceID.append(this.getInterfaceName());

		return instanceID.toString();
	}

	public String getAdapterAlias() throws Exception {
		return this.getInterface().getAdapaterAlias();
	}
    /**
     * Package-private access to the inherited getAttributeValue.
     */
    AttributeValue testAv(String attName) throws MonitoringContextException {
    	return getAttributeValue(attName);
    
    }

}
