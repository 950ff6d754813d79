/*
 * Wraps one named object on a channel as a monitoring model, whose instance ID joins the model
 * type, context ID, channel name and object name with semicolons. createFromId reads the last two
 * parts of that ID back, finds the channel on the realm and registers a new node with the
 * context's node factory before building the model. The named object is looked up from the channel
 * on every call, and null stands for a failed lookup.
 */
package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.util.KpiAccessor;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import java.util.concurrent.Callable;

/**
 * Describes named object model class.
 */
public class UMNamedObjectModel extends UMNodeModel<nNamedObjectNode> {
	public static final String MODELTYPE_UM_NAMED_OBJECT = "com.zallador.um.realm.named.object";

	public UMNamedObjectModel(UMMonitoringContext context, nNamedObjectNode namedObject) {
		super(context, namedObject);
	}

	@Override
	protected void addSearchableObjects(KpiAccessor aKpiAccessor) {
		super.addSearchableObjects(aKpiAccessor);

		// Deferring the lookup to call time lets each KPI read fetch the current named object
		// instead of one captured when the model was built.
		Callable<Object> namedObjectCallable = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return getNamedObject();
			}
		};

		aKpiAccessor.addObjectCallable(namedObjectCallable);

	}

	// TODO Should have unit test
	public static UMNamedObjectModel createFromId(UMMonitoringContext context, String instanceId)
			throws MonitoringContextException {

		// The ID needs at least two parts; for example "type;ctx;orders;sub1" gives
		// namedObjectName "sub1" and channelName "orders".
		String[] parts = instanceId.split(";");
		String namedObjectName = parts[parts.length - 1];
		String channelName = parts[parts.length - 2];

		nNamedObjectNode namedObject;

		nRealmNode realm = context.getOrCreateRealmNode();

		try {
			// A missing channel or any lookup failure yields null rather than an exception.
			nLeafNode channel = (nLeafNode) realm.findNode(channelName);
			if (channel == null)
				return null;

			namedObject = new nNamedObjectNode(realm, channel, namedObjectName);
			context.getNodeFactory().put(namedObject);

			return new UMNamedObjectModel(context, namedObject);

		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getModelType() {
		return MODELTYPE_UM_NAMED_OBJECT;
	}

	public nChannel getChannel() {
		return getNode().getChannel();
	}

	public nNamedObject getNamedObject() {

		nNamedObject myNamedObject = null;
		try {
			// Any exception here, including from the channel lookup, leaves the result null.
			myNamedObject = getChannel().getNamedObject(getNamedObjectName());
		} catch (Exception e) {
			// returns null when the named object can't be looked up
		}

		return myNamedObject;
	}

	@Override
	public boolean isConnected() {
		// A null named object already counts as disconnected, whatever the realm reports.
		return getNamedObject() != null && getNode().getRealmNode().isConnected();
	}

	public String getNamedObjectName() {
		return getNode().getName();
	}

	@Override
	public String getModelInstanceName() {
		return getNamedObjectName();
	}

	@Override
	public String getModelInstanceID() {
		StringBuilder instanceID = new StringBuilder();

		instanceID.append(getModelType());
		instanceID.append(";");
		instanceID.append(getMonitoringContext().getInstanceID());
		instanceID.append(";");
		instanceID.append(getChannel().getName());
		instanceID.append(";");
		instanceID.append(getModelInstanceName());

		return instanceID.toString();
	}

	AttributeValue testAv(String attName) throws MonitoringContextException {
		return getAttributeValue(attName);
	}

    @Override
	protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {

		switch (attributeName) {
		case "OutstandingEvents":
			// The value is read under the shared-object attribute, then relabelled so callers get
			// back the ID they asked for.
			AttributeValue myValue = super.getAttributeValue("SharedNamedObjectOutstandingEvents");
			myValue.setAttrID("OutstandingEvents");
			return myValue;
		}

	    return super.getAttributeValue(attributeName);
	}
}
