package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.pcbsys.nirvana.nAdminAPI.nInterface;
import com.pcbsys.nirvana.nAdminAPI.nInterfaceManager;
import com.pcbsys.nirvana.nAdminAPI.nInterfaceStatus;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.util.KpiAccessor;
import com.zallador.cmp.umprovider100.ResourceMessageFormatter;
import com.zallador.cmp.umprovider100.UmErrorKeys;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains the description of a Universal Messaging Interface.
 * The class also contains the methods to access the current state of the Universal Messaging Interface.
 * An UMInterfaceModel object is an instance of UMNodeModel.
 */
public class UMInterfaceModel extends UMNodeModel<nRealmNode>{
	
	private static final Logger LOG = LogManager.getLogger(UMInterfaceModel.class);
		
	/**
	 * The name of the UM Meta Model.
	 */
	public static final String MODELTYPE_UM_INTERFACE = "com.zallador.um.realm.interface";	

	/** The name of the interface from which this an interface status object is retrieved. */
	private String interfaceName;

	/**
	 * Creates an instance of UMInterfaceModel with the provided arguments.
	 * @param context the UMMonitoringContext that this model belongs to.
	 * @param name the name of the interface that this model represents.
	 */
	public UMInterfaceModel(final UMMonitoringContext context, String name) throws MonitoringContextException {
		// The model holds the context's realm node. The interface is identified only by name and
		// is resolved through the interface manager on each access.
		super(context, context.getOrCreateRealmNode());
		interfaceName = name;
	}

	@Override
	protected void addSearchableObjects(final KpiAccessor aKpiAccessor) {
		super.addSearchableObjects(aKpiAccessor);
		// Both callables resolve the interface when the accessor calls them, so each evaluation
		// repeats the lookup.
		aKpiAccessor.addObjectCallables(new Callable[] {
				new InterfaceCallable(),
				new InterfaceStatusCallable()
		});
	}
	
	/**
	 * Create this model from it's instance ID.
	 * @param context the monitoring context.
	 * @param instanceId the instance ID of the model that should be created.
	 * @return the new instance of this mode.
	 * @throws MonitoringContextException if the realm node cannot be obtained from the context.
	 */
	public static UMInterfaceModel createFromId(final UMMonitoringContext context, final String instanceId)
			throws MonitoringContextException
	{
		// Only the last ';'-separated part is used, for example "t;ctx;nsp0" gives "nsp0". An
		// interface name containing ';' does not survive the round trip.
		final String[] parts = instanceId.split(";");
		final String interfaceName = parts[parts.length - 1];
		return new UMInterfaceModel(context, interfaceName);
	}

	/**
	 * Gets the type of this model.
	 * @return the type of this model.
	 */
	@Override
	public String getModelType() {
		return MODELTYPE_UM_INTERFACE;
	}

	/**
	 * Is the model connected to its UM realm node?
	 * @return true if the node is connected
	 */
	@Override
	protected boolean isConnected() {
		return getNode().isConnected();
	}

	/**
	 * Gets the Name of the UM Interface that this model represents.
	 * @return the interface name
	 */
	public String getInterfaceName() {
		return interfaceName;
	}


	/**
	 * Gets the interface manager of the realm node attached to this model.
	 * @return the UM interface manager.
	 */
	nInterfaceManager getInterfaceManager() {
		return getNode().getInterfaceManager();
	}
	
	/**
	 * Get the {@link nInterface} associated with this model.
	 * @return the {@link nInterface} for this model, or null if the interface is not found
	 * @throws nAdminIllegalArgumentException if the interface lookup fails
	 */
	public nInterface getInterface() throws nAdminIllegalArgumentException {
		// When the interface is found, the lookup runs twice. When it is missing, the first call
		// logs the error once and null is returned.
		return getInterfaceStatus() == null ? null : getInterfaceStatus().getInterface();
	}

	/**
	 * Gets the {@link nInterfaceStatus} from the interface manager attached to the realm node for Universal Messaging.
	 * Logs an error if the interface is not found.
	 * @return the UM interface status
	 * @throws nAdminIllegalArgumentException if the interface lookup fails
	 */
	public nInterfaceStatus getInterfaceStatus() throws nAdminIllegalArgumentException {
		// A missing interface is not an exception. It is logged and returned as null, so callers
		// must handle null.
		nInterfaceStatus aInterfaceStatus = getInterfaceManager().findInterface(getInterfaceName());
		if (aInterfaceStatus == null){
			LOG.error(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0057, getInterfaceName()));
		}
		return aInterfaceStatus;
	}

	/**
	 * Gets the name of the interface that this model represents.
	 * @return the name of the nInterface that this {@code UMInterfaceModel} represents, or "n/a" if it cannot be retrieved.
	 */
	@Override
	public String getModelInstanceName() throws MonitoringContextException {
		// Any failure, including a null interface, is logged and reported as "n/a" instead of
		// propagating.
		String name = "n/a";
		try {
			name =  getInterface().getName();
		} catch (Exception e) {
			LOG.error(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0058, getInterfaceName()));
		}
		return name;
		
	}

	/**
	 * Calculates the model instance ID of this object.
	 * @return the instance ID of this model
	 */
	@Override
	public String getModelInstanceID() {
		// The configured interfaceName is used rather than the live name, so the ID stays stable
		// and parseable while the interface cannot be found.
		final StringBuilder instanceID = new StringBuilder();
		instanceID.append(getModelType());
		instanceID.append(";");
		instanceID.append(getMonitoringContext().getInstanceID());
		instanceID.append(";");
		instanceID.append(getInterfaceName());
		return instanceID.toString();
	}
	
	/**
	 * Gets the adapter alias of the interface that this model represents.
	 * @return the adapter alias
	 * @throws Exception if the interface cannot be retrieved
	 */
	public String getAdapterAlias() throws Exception {
		// A missing interface surfaces here as an exception, not as null.
		return getInterface().getAdapaterAlias();
	}
	
	/**
	 * Helper method for unit tests that want to get AttributeValue objects directly.
	 * @param attName the name of the attribute
	 * @return the value of the attribute
	 * @throws MonitoringContextException if the value cannot be retrieved
	 */
	AttributeValue testAv(String attName) throws MonitoringContextException {
		return getAttributeValue(attName);
	}

	/**
	 * This is an inner class so that the interface is read from this model each time call runs.
	 */
	public class InterfaceCallable implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			return getInterface();
		}
	}

	public class InterfaceStatusCallable implements Callable<Object> {
		@Override
		public Object call() throws Exception {
			return getInterfaceStatus();
		}
	}
}
