package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.nAdminAPI.nBaseAdminException;
import com.pcbsys.nirvana.nAdminAPI.nConnectionDetails;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.util.KpiAccessor;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;
import com.zallador.cmp.umprovider100.util.ConnectionHolder;

import java.util.concurrent.Callable;

/**
 * The UMConnectionModel class contains the description of a Universal Messaging Connection.
 * This class also contains the methods to access the current state of the Universal Messaging Connection.
 * An UMConnectionModel object is an instance of UMNodeModel
 */
public class UMConnectionModel extends UMNodeModel<nRealmNode>{
		
	/**
	 * The name of the UM Meta Model.
	 */
	public static final String MODELTYPE_UM_CONNECTION = "com.zallador.um.realm.connection";	

	/** The Universal Messaging connection name */
	private String connectionId;

	/**
	 * Creates a new instance of UMConnectionModel with provided arguments.
	 * @param context the UMMonitoringContext that this model belongs to.
	 * @param name the name of the connection.
	 */
	public UMConnectionModel(final UMMonitoringContext context, String name) throws MonitoringContextException {
		// The node is the context's realm node, created by the context if needed. The connection
		// itself is known only by name and is looked up on every access.
		super(context, context.getOrCreateRealmNode());
		connectionId = name;
	}
	
	@Override
	protected void addSearchableObjects(final KpiAccessor aKpiAccessor) {
		super.addSearchableObjects(aKpiAccessor);
		// The callable defers the lookup until the KPI accessor runs it, so each evaluation sees
		// current details rather than those at construction time.
		final Callable<Object> connectionDetailsCallable = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return getConnectionDetails();
			}
		};
		aKpiAccessor.addObjectCallable(connectionDetailsCallable);
	}

	/**
	 * Create this model from it's instance ID.
	 * @param context the monitoring context.
	 * @param instanceId the instance ID of the model that should be created.
	 * @return the new instance of this mode.
	 * @throws MonitoringContextException if the realm node cannot be obtained from the context.
	 */
	public static UMConnectionModel createFromId(final UMMonitoringContext context, final String instanceId)
			throws MonitoringContextException
	{
		// This takes the part after the last ';', for example
		// "com.zallador.um.realm.connection;ctx;conn1" gives "conn1". split drops trailing empty
		// parts, so "a;b;" gives "b". A connection ID containing ';' does not survive the round
		// trip.
		final String[] parts = instanceId.split(";");
		final String connectionId = parts[parts.length - 1];
		return new UMConnectionModel(context, connectionId);
	}

	/**
	 * Gets the type of this model.
	 * @return the type of this model.
	 */
	@Override	
	public String getModelType() {
		return MODELTYPE_UM_CONNECTION;
	}

	/**
	 * Checks if the UM Realm Node is connected.
	 * @return true if the UM realm node is connected
	 */
	@Override
	protected boolean isConnected() {
		return getNode().isConnected();
	}
	
	/**
	 * Gets the Name of the UM Connection
	 * @return the connection id
	 */
	public String getConnectionId() {
		return connectionId;
	}


	/**
	 * Gets the nConnectionDetails object for the connection in this UMConnectionModel.
	 * @return the UM Connection details object.
	 */
	public nConnectionDetails getConnectionDetails(){
		try {
			// The holder is looked up per realm node on every call.
			ConnectionHolder ch = ConnectionHolder.get(getNode());
			// This waits for the initial updates so that an early call does not read a map that
			// has not been filled yet.
			ch.waitForInitialUpdates();
			// The result is null when the ID is not present in the map.
			return ch.getConnectionDetails().get(getConnectionId());
		} catch (nBaseAdminException e) {
			// The checked admin exception is wrapped so that this getter and the callable above
			// need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the name of this model instance.
	 * @return the name of this model instance
	 */
	@Override
	public String getModelInstanceName() {
		return getConnectionId();
	}

	/**
	 * Calculates the model instance ID based on it name and type.
	 * @return the instance ID
	 */
	@Override
	public String getModelInstanceID() {
		// The ID has the form type;contextInstanceId;connectionId, which is the format
		// createFromId parses.
		final StringBuilder instanceID = new StringBuilder();
		instanceID.append(getModelType());
		instanceID.append(";");
		instanceID.append(getMonitoringContext().getInstanceID());
		instanceID.append(";");
		instanceID.append(getModelInstanceName());
		return instanceID.toString();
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

	public String getSubjects() {
		StringBuilder sb=new StringBuilder();
		final nConnectionDetails details = getConnectionDetails();
		if(details == null) {
			return null;
		}
		// Subjects are joined with ", ", so ["a","b"] gives "a, b" and an empty array gives "".
		for(String nextSubject: details.getSubject()) {
			if(sb.length()>0) {
				sb.append(", ");
			}
			sb.append(nextSubject);
		}
		return sb.toString();
	}
}
