/*
 * Discovers the objects inside one Apama correlator and assembles them into a ManagedModel.
 * getModelInstances first pings the correlator, then walks the type names declared in the Apama
 * metamodel. For each type it recognises, it calls a helper that fetches the correlator info XML,
 * reads the matching section, and adds one model instance plus a parent-child relation per named
 * entry. The correlator helper instead adds the root instance. Every helper issues its own
 * web-service request on the shared context, so one discovery pass requests the correlator info
 * once per recognised type.
 */
package com.zallador.cmp.apamaprovider.model;

import com.zallador.cmp.apamaprovider.context.ApamaInputContext;
import com.zallador.cmp.apamaprovider.context.ApamaMonitoringContext;
import com.zallador.cmp.apamaprovider.metamodel.ApamaMetaModel;
import com.zallador.cmp.apamaprovider.ping.ApamaProviderPing;
import com.zallador.cmp.apamaprovider.util.ApamaWebServiceClient;
import com.zallador.cmp.apamaprovider.util.ApamaXmlUtil;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModelException;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApamaModelInstance {

	private final static Logger LOG = LogManager
			.getLogger(ApamaModelInstance.class);

	private String agentType = null;
	private ApamaMonitoringContext context = null;

	/**
	 * Rejects a null context up front with ModelException, so every helper can dereference it.
	 */
	public ApamaModelInstance(ApamaMonitoringContext context)
			throws ModelException {
		if (context == null) {
			throw new ModelException(ModelDefines.messageFormatter
					.getFormattedMessage("CMPAPME0007"));
		} else {
			this.context = context;
		}
	}

	/**
	 * Returns null rather than an empty model when the ping fails, so callers can tell an
	 * unreachable correlator apart from one with no objects.
	 */
	public ManagedModel getModelInstances() throws ModelException,
			MonitoringContextException, IOException {
		ManagedModel discoveryModel = new ManagedModel();

		ApamaProviderPing pingProvider = new ApamaProviderPing(this.context);

		if (!pingProvider.ping()) {
			LOG.trace("Ping failed for context " + this.context.getInstanceID());
			return null;
		}

		try {
			// Discovery covers only the types the metamodel declares, and a declared type with no
			// branch below adds nothing. The order in which the helpers run follows the map's key
			// iteration.
			Map<String, MetaModelType> modelTypes = ApamaMetaModel
					.getMetaModel().getModelTypes();
			for (String type : modelTypes.keySet()) {
				if (type.equals("com.zallador.apama.correlator")) {
					addCorrelatorInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.eventtype")) {
					addEventTypeInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.timer")) {
					addTimerInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.containertype")) {
					addContainerTypeInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.monitor")) {
					addMonitorInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.listener")) {
					addListenerInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.aggregate")) {
					addAggregateInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.context")) {
					addContextInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.receiver")) {
					addReceiverInstancesToDiscovery(discoveryModel);
				}
				if (type.equals("com.zallador.apama.pluginreceiver")) {
					addPluginReceiverInstancesToDiscovery(discoveryModel);
				}

			}
		} catch (MetaModelException e) {
			// A metamodel load failure is logged and rethrown as ModelException carrying only its
			// message.
			LOG.error(e.getMessage());
			throw new ModelException(e.getMessage());
		}
		return discoveryModel;
	}

	/**
	 * Adds the correlator itself and makes its ID the root of the model. The other helpers hang
	 * their instances under this root through parent-child relations.
	 */
	private void addCorrelatorInstancesToDiscovery(ManagedModel discoveryModel)
			throws ModelException {
		CorrelatorModel model = new CorrelatorModel(this.context);
		discoveryModel.addModelInstance(model.getModelInstance());
		discoveryModel.setRootInstanceID(model.getModelInstanceID());

		discoveryModel.setRootInstanceID(model.getModelInstanceID());
		LOG.trace("Adding correlator model instance "
				+ model.getModelInstanceName());
	}

	/**
	 * Fetches the correlator info afresh, pulls the eventTypes entries, and adds an EventTypeModel
	 * per name together with its relation to the correlator.
	 */
	private void addEventTypeInstancesToDiscovery(ManagedModel discoveryModel)
			throws MonitoringContextException, ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		// When the info is empty, nothing is added for this type and no error is raised.
		if (ApamaXmlUtil.hasResult(infoString)) {

			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "eventTypes");
			// Names come back in XML order, and each becomes its own model linked to the
			// correlator.
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				EventTypeModel model = new EventTypeModel(this.context, name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}
	}

	/**
	 * Timer entries come from the timers section and become TimerModel instances under the
	 * correlator.
	 */
	private void addTimerInstancesToDiscovery(ManagedModel discoveryModel)
			throws ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		if (ApamaXmlUtil.hasResult(infoString)) {

			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "timers");
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				TimerModel model = new TimerModel(this.context, name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}
	}

	/**
	 * Container type entries come from the containerTypes section and become ContainerTypeModel
	 * instances.
	 */
	private void addContainerTypeInstancesToDiscovery(
			ManagedModel discoveryModel) throws ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		if (ApamaXmlUtil.hasResult(infoString)) {

			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "containerTypes");
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				ContainerTypeModel model = new ContainerTypeModel(this.context,
						name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}

	}

	private void addListenerInstancesToDiscovery(ManagedModel discoveryModel)
			throws ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		if (ApamaXmlUtil.hasResult(infoString)) {

			// Listener instances are read from the javaApplications section of the correlator
			// info, not from a section named after listeners.
			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "javaApplications");
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				ListenerModel model = new ListenerModel(this.context, name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}

	}

	/**
	 * Monitor entries come from the monitors section and become MonitorModel instances under the
	 * correlator.
	 */
	private void addMonitorInstancesToDiscovery(ManagedModel discoveryModel)
			throws ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		if (ApamaXmlUtil.hasResult(infoString)) {

			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "monitors");
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				MonitorModel model = new MonitorModel(this.context, name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}

	}

	/**
	 * Builds AggregateModel instances from the aggregates section, the same section AggregateModel
	 * later searches when it reports ObjectStatus.
	 */
	private void addAggregateInstancesToDiscovery(ManagedModel discoveryModel)
			throws ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		if (ApamaXmlUtil.hasResult(infoString)) {

			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "aggregates");
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				AggregateModel model = new AggregateModel(this.context, name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}
	}

	/**
	 * Context entries come from the contexts section and become ContextModel instances.
	 */
	private void addContextInstancesToDiscovery(ManagedModel discoveryModel)
			throws ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		if (ApamaXmlUtil.hasResult(infoString)) {

			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "contexts");
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				ContextModel model = new ContextModel(this.context, name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}
	}

	/**
	 * Receiver entries come from the receivers section and become ReceiverModel instances.
	 */
	private void addReceiverInstancesToDiscovery(ManagedModel discoveryModel)
			throws ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		if (ApamaXmlUtil.hasResult(infoString)) {

			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "receivers");
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				ReceiverModel model = new ReceiverModel(this.context, name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}
	}

	/**
	 * Plugin receiver entries come from the pluginReceivers section and become PluginReceiverModel
	 * instances.
	 */
	private void addPluginReceiverInstancesToDiscovery(
			ManagedModel discoveryModel) throws ModelException {

		ApamaInputContext input = this.context.getInputToContext();

		String infoString = ApamaWebServiceClient.getInstance()
				.getResponseStringForCorrelatorInfo(input);

		if (ApamaXmlUtil.hasResult(infoString)) {

			NodeList instances = ApamaXmlUtil.findModelInstancesFromXml(
					infoString, "pluginReceivers");
			List<String> names = getInstanceNames(instances);
			for (String name : names) {
				PluginReceiverModel model = new PluginReceiverModel(
						this.context, name);
				discoveryModel.addModelInstance(model.getModelInstance());
				discoveryModel.addModelInstanceRelation(model
						.getModelInstanceRelation());
				LOG.trace("Adding eventType model instance "
						+ model.getModelInstanceName());
			}

		}
	}

	/**
	 * For each instance element, takes the text of the first nested prop element whose name
	 * attribute is "name", e.g. <prop name="name">avg</prop> gives "avg". An element with no such
	 * prop contributes nothing, and a null NodeList returns null.
	 */
	private List<String> getInstanceNames(NodeList instances)
			throws ModelException {

		if (instances == null)
			return null;

		List<String> instNames = new ArrayList<String>();
		for (int i = 0; i < instances.getLength(); i++) {
			// Items are cast to Element, so the NodeList from ApamaXmlUtil is expected to hold
			// only element nodes.
			Element e = (Element) instances.item(i);
			NodeList props = e.getElementsByTagName("prop");
			for (int j = 0; j < props.getLength(); j++) {
				Element ep = (Element) props.item(j);
				if (ep.getAttribute("name").equals("name")) {
					instNames.add(ep.getFirstChild().getNodeValue());
					// Stopping at the first matching prop means each instance element yields at
					// most one name.
					break;
				}
			}
		}
		return instNames;
	}

}
