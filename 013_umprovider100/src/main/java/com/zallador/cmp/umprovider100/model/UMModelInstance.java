package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.nAdminAPI.nContainer;
import com.pcbsys.nirvana.nAdminAPI.nDataGroupNode;
import com.pcbsys.nirvana.nAdminAPI.nInterfaceManager;
import com.pcbsys.nirvana.nAdminAPI.nInterfaceStatus;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.pcbsys.nirvana.nAdminAPI.nThreadPool;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.relation.RelationType;
import com.zallador.cmp.umprovider100.ResourceMessageFormatter;
import com.zallador.cmp.umprovider100.UmErrorKeys;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Class for Creating the class hierarchy of models under UM
 * 
 * 
 */
public class UMModelInstance {

	private static final Logger LOG = LogManager.getLogger(UMModelInstance.class);

	private UMMonitoringContext umContext;

	private UMClusterModel clusterModel;

	/**
	 * Creates the context for the model creation
	 * 
	 * @param aContext
	 * @throws ModelException
	 */
	public UMModelInstance(UMMonitoringContext aContext) throws ModelException {
		if (aContext == null) {
			throw new ModelException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0007));
		}

		umContext = aContext;

	}

	/**
	 * Find all objects under UM server to monitor
	 * 
	 * @return {@link ManagedModel}
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	public ManagedModel getModelInstances() throws ModelException, MonitoringContextException {
		ManagedModel umDiscoveryModel = new ManagedModel();
		umDiscoveryModel.setManagedModelID("umManagedModel");
		umDiscoveryModel.setManagedModelVersion("9.10");

		// The server model must be added first because it sets the root instance ID. The
		// three-argument addModelInstanceRelation uses that ID as the parent of every channel,
		// queue, interface and thread model.
		createAndAddUmServerRealmModel(umDiscoveryModel);
		findAndAddSubModels(umDiscoveryModel);

		return umDiscoveryModel;
	}

	/**
	 * Creates a new {@link UMServerModel}
	 * 
	 * @throws MonitoringContextException
	 */
	private UMServerModel createAndAddUmServerRealmModel(ManagedModel umDiscoveryModel)
			throws ModelException, MonitoringContextException {

		UMServerModel serverModel = new UMServerModel(umContext);

		umDiscoveryModel.addModelInstance(serverModel.getModelInstance());
		umDiscoveryModel.setRootInstanceID(serverModel.getModelInstanceID());

		return serverModel;
	}

	/**
	 * Find the nRealm node and create all the model instances under it.
	 * 
	 * @throws MonitoringContextException
	 * @throws ModelException
	 */
	private void findAndAddSubModels(ManagedModel umDiscoveryModel)
			throws ModelException, MonitoringContextException {

		nRealmNode rNode = umContext.getOrCreateRealmNode();
		findAndAddSubModelsForRealmNode(umDiscoveryModel, rNode);

		// if the rNode is clustered add a modelInstance for the cluster
		if (rNode.isClustered()) {
			LOG.trace("UM Model 4(4) adding clusterModels");
			
			clusterModel = addClusterModel(umDiscoveryModel);
			// Assumes the cluster node's first child is a realm node. Only that realm's nodes are
			// walked for cluster-wide channels and queues.
			findAndAddClusterSubModels(umDiscoveryModel,
					((nRealmNode) clusterModel.getClusterNode().getNodes().nextElement()).getNodes(), clusterModel);
		}
	}

	/**
	 * Add new {@link UMClusterModel} model instance and new {@link UMClusterModel}
	 * model folder instance
	 * 
	 * @throws MonitoringContextException
	 * @throws ModelException
	 */
	private UMClusterModel addClusterModel(ManagedModel umDiscoveryModel)
			throws MonitoringContextException, ModelException {
		UMClusterFolderModel cfolderModel = new UMClusterFolderModel();
		// The folder instance is added without a relation to the root. The cluster model becomes
		// the folder's child, and each cluster channel or queue becomes a child of the cluster
		// model.
		umDiscoveryModel.addModelInstance(cfolderModel.getModelInstance());

		clusterModel = new UMClusterModel(umContext.getOrCreateClusterNode());
		addModelInstanceRelation(umDiscoveryModel, cfolderModel, clusterModel, RelationType.PARENTCHILD);

		return clusterModel;
	}

	/**
	 * find channels and create {@link UMClusterChannelModel} Queues and create
	 * {@link UMClusterQueueModel}
	 * 
	 * @param umDiscoveryModel
	 * @param nodes
	 * @param aClusterModel
	 * @return list of cluster sub models
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	private List<UMChannelModel> findAndAddClusterSubModels(ManagedModel umDiscoveryModel,
			Enumeration<nNode> nodes, UMClusterModel aClusterModel) throws ModelException, MonitoringContextException {
		List<UMChannelModel> clusterSubModels = new ArrayList<UMChannelModel>();
		while (nodes.hasMoreElements()) {
			nNode nextNode = nodes.nextElement();
			if (nextNode instanceof nLeafNode) {
				nLeafNode leafNode = (nLeafNode) nextNode;
				UMNodeModel<?> newNodeModel = null;
				// Only cluster-wide channels and queues become cluster models. Other leaf nodes
				// are skipped without logging.
				if (leafNode.isChannel() && leafNode.isClusterWide()) {
					newNodeModel = createClusterChannelModel(leafNode.getAbsolutePath());
					addModelInstanceRelation(umDiscoveryModel, aClusterModel, newNodeModel, RelationType.PARENTCHILD);

				} else if (leafNode.isQueue() && leafNode.isClusterWide()) {
					newNodeModel = createClusterQueueModel(leafNode.getAbsolutePath());
					addModelInstanceRelation(umDiscoveryModel, aClusterModel, newNodeModel, RelationType.PARENTCHILD);
				}

			} else if (nextNode instanceof nContainer) {
				nContainer nContainerNode = (nContainer) nextNode;
				// Containers are descended recursively, so cluster-wide leaves at any depth are
				// found.
				clusterSubModels
						.addAll(findAndAddClusterSubModels(umDiscoveryModel, nContainerNode.getNodes(), aClusterModel));

			} else {
				LOG.trace("This type of model is not supported by UMCluster monitoring.");
			}

		}
		return clusterSubModels;
	}

	/**
	 * Adds all sub models for realm
	 * 
	 * @param rNode
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	private List<UMChannelModel> findAndAddSubModelsForRealmNode(ManagedModel umDiscoveryModel, nRealmNode rNode)
			throws ModelException, MonitoringContextException {
		List<UMChannelModel> channelModels = new ArrayList<UMChannelModel>();
		Enumeration<nNode> nodes = rNode.getNodes();

		// Channels and queues are added before the authorization checks in the interface and
		// thread steps. If the realm is not authorised, the whole discovery still fails with
		// MonitoringContextException.
		LOG.trace("UM Model 1(4) adding channelModels");
		channelModels.addAll(findAndAddSubModelsForNodes(umDiscoveryModel, nodes));
		LOG.trace("UM Model 2(4) addInterfaceModels");
		addInterfaceModels(umDiscoveryModel, rNode);
		LOG.trace("UM Model 3(4) addThreadModels");
		addThreadModels(umDiscoveryModel, rNode);
		// TODO add connection models.
		LOG.trace("UM Model completed");
		return channelModels;
	}

	/**
	 * Find all channels/queues under node and add them to a list context and create
	 * relation from parent node
	 * 
	 * @param umDiscoveryModel
	 * @param nodes
	 * @return list of channel models found
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	private List<UMChannelModel> findAndAddSubModelsForNodes(ManagedModel umDiscoveryModel, Enumeration<nNode> nodes)
			throws ModelException, MonitoringContextException {
		List<UMChannelModel> channelModels = new ArrayList<UMChannelModel>();

		while (nodes.hasMoreElements()) {
			nNode nextNode = nodes.nextElement();
			// Every visited node is registered with the node factory before its type is checked.
			// This includes containers, data groups and nested realms.
			umContext.getNodeFactory().put(nextNode);
			if (nextNode instanceof nLeafNode) {
				nLeafNode leafNode = (nLeafNode) nextNode;
				UMNodeModel<?> newNodeModel = null;
				List<UMNamedObjectModel> durableSubscriberModels = new ArrayList<UMNamedObjectModel>();
				if (leafNode.isChannel()) {
					newNodeModel = createChannelModel(leafNode);
					findDurableSubscriberModels(leafNode, durableSubscriberModels);
				} else if (leafNode.isQueue()) {
					newNodeModel = createQueueModel(leafNode);
				} else {
					continue;
				}
				// Channels and queues are linked to the root instance, not to the data group or
				// container that holds them. Durable subscribers are linked to their channel.
				addModelInstanceRelation(umDiscoveryModel, newNodeModel, RelationType.PARENTCHILD);
				for (UMNamedObjectModel durableSubscriberModel : durableSubscriberModels) {
					addModelInstanceRelation(umDiscoveryModel, newNodeModel, durableSubscriberModel,
							RelationType.PARENTCHILD);
				}
			} else if (nextNode instanceof nDataGroupNode) {
				nDataGroupNode dgNode = (nDataGroupNode) nextNode;
				// A data group is linked to the root, and its children are then walked. Those
				// children are also linked to the root, not to the data group.
				UMNodeModel<?> newNodeModel = createDataGroupModel(dgNode);
				addModelInstanceRelation(umDiscoveryModel, newNodeModel, RelationType.PARENTCHILD);
				channelModels.addAll(findAndAddSubModelsForNodes(umDiscoveryModel, dgNode.getNodes()));

			} else if (nextNode instanceof nRealmNode) {
				nRealmNode realmNode = (nRealmNode) nextNode;
				channelModels.addAll(findAndAddSubModelsForRealmNode(umDiscoveryModel, realmNode));
			} else if (nextNode instanceof nContainer) {
				nContainer nContainerNode = (nContainer) nextNode;
				channelModels.addAll(findAndAddSubModelsForNodes(umDiscoveryModel, nContainerNode.getNodes()));

			}
		}
		return channelModels;
	}

	/**
	 * Find and add all durable subscriber models on a channel.
	 * 
	 * @param channelNode          channel node to find subscribers on
	 * @param durableSubscribers list in which to add found subscribers
	 * @throws MonitoringContextException
	 * @throws ModelException
	 */
	private void findDurableSubscriberModels(nLeafNode channelNode, List<UMNamedObjectModel> durableSubscribers)
			throws MonitoringContextException, ModelException {
		// The session comes from the context's realm node, not from the channel's own realm.
		nRealmNode realmNode = umContext.getOrCreateRealmNode();
		nSession session = realmNode.getSession();
		nChannelAttributes channelAttributes = channelNode.getAttributes();
		try {
			nChannel channel = session.findChannel(channelAttributes);
			nNamedObject[] namedObjects = channel.getNamedObjects();
			for (nNamedObject namedObject : namedObjects) {
				// Only named objects that are both persistent and shared count as durable
				// subscribers. A channel with no named objects adds none.
				if(namedObject.isPersistent() && namedObject.isShared()) {
					nNamedObjectNode namedNode = new nNamedObjectNode(realmNode, channelNode,  namedObject.getName());
					umContext.getNodeFactory().put(namedNode);
					durableSubscribers.add(createDurableSubscriberModel(namedNode));
				}
			}
		} catch (Exception e) {
			throw new ModelException(e);
		}
	}

	/**
	 * Creates relation between the root instance and a new child model.
	 * 
	 * @param umDiscoveryModel model to add the instance and relation to
	 * @param newNodeModel     the child model
	 * @param aRelationType    RelationType PARENTCHILD /SIBLINGS
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	private static void addModelInstanceRelation(ManagedModel umDiscoveryModel, UMNodeModel<?> newNodeModel,
			RelationType aRelationType) throws ModelException, MonitoringContextException {

		ModelInstance newModelInstance = newNodeModel.getModelInstance();
		umDiscoveryModel.addModelInstance(newModelInstance);
		// The parent is the root instance ID, so createAndAddUmServerRealmModel must have run
		// first.
		ModelInstanceRelation mr = new ModelInstanceRelation(aRelationType, umDiscoveryModel.getRootInstanceID(),
				newModelInstance.getModelInstanceID());
		umDiscoveryModel.addModelInstanceRelation(mr);

	}

	/**
	 * Creates relation between children and parent(=existingNodeModel).
	 * 
	 * @param umDiscoveryModel  model to add the instance and relation to
	 * @param existingNodeModel the parent model
	 * @param newNodeModel      the child model
	 * @param aRelationType     RelationType PARENTCHILD /SIBLINGS
	 * @throws ModelException
	 * @throws MonitoringContextException
	 */
	private static void addModelInstanceRelation(ManagedModel umDiscoveryModel, UMNodeModel<?> existingNodeModel,
			UMNodeModel<?> newNodeModel, RelationType aRelationType) throws ModelException, MonitoringContextException {

		ModelInstance newModelInstance = newNodeModel.getModelInstance();
		umDiscoveryModel.addModelInstance(newModelInstance);
		ModelInstanceRelation mr = new ModelInstanceRelation(aRelationType, existingNodeModel.getModelInstanceID(),
				newModelInstance.getModelInstanceID());
		umDiscoveryModel.addModelInstanceRelation(mr);

	}

	/**
	 * Creates a model per existing interface and a relation to it
	 * 
	 * @param umDiscoveryModel
	 * @param rNode
	 * @throws MonitoringContextException
	 * @throws ModelException
	 */
	private void addInterfaceModels(ManagedModel umDiscoveryModel, nRealmNode rNode)
			throws MonitoringContextException, ModelException {

		// Interface details are read only from an authorised realm. Otherwise a
		// MonitoringContextException stops the discovery.
		throwExceptionIfNotAuthorized(rNode);

		nInterfaceManager im = rNode.getInterfaceManager();
		Vector<nInterfaceStatus> ifs = im.getInterfaces();
		for (nInterfaceStatus nextInterface : ifs) {
			UMInterfaceModel newNodeModel = createInterfaceModel(nextInterface.getInterface().getName());

			addModelInstanceRelation(umDiscoveryModel, newNodeModel, RelationType.PARENTCHILD);
		}
	}

	/**
	 * Throws exeption if not isAuthorised
	 * 
	 * @param rNode
	 * @throws MonitoringContextException
	 */
	private static void throwExceptionIfNotAuthorized(nRealmNode rNode) throws MonitoringContextException {
		if (!rNode.isAuthorised()) {
			MonitoringContextException e = new MonitoringContextException(
					ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0059));
			LOG.warn("Throwing exception due to not authorized in nRealmNode", e);
			throw e;
		}
	}

	/**
	 * Creates a model per existing thread pool and a relation to it
	 * 
	 * @param umDiscoveryModel
	 * @param rNode
	 * @throws MonitoringContextException
	 * @throws ModelException
	 */
	private void addThreadModels(ManagedModel umDiscoveryModel, nRealmNode rNode)
			throws MonitoringContextException, ModelException {
		throwExceptionIfNotAuthorized(rNode);

		Vector<nThreadPool> tds = rNode.getThreadPoolDetails();

		// The thread pool list may come back null or empty. It is fetched again up to 5 more
		// times, 5 seconds apart: at most 6 calls and about 25 seconds of waiting. The log numbers
		// these retries #2 to #6.
		int trialNum = 1;
		while ((tds == null || tds.isEmpty()) && trialNum <= 5) {
			trialNum++;
			String issue = tds == null ? "null" : "empty";
			LOG.warn("UMModelInstance.addThreadModels() rNode.getThreadPoolDetails() is " + issue
					+ " trying rNode.getThreadPoolDetails() again trial #" + trialNum + " connected? "
					+ rNode.isConnected());
			// An interrupt stops the retries and keeps the thread's interrupt status.
			try {
				TimeUnit.SECONDS.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			tds = rNode.getThreadPoolDetails(); // try to get the details again
		}
		// Finding no thread pools after all retries is logged, not thrown. The model is returned
		// without thread models.
		if (tds == null || tds.isEmpty()) {
			LOG.error("Found no thread pools for rNode in context " + umContext.getInstanceID());
		} else {
			for (nThreadPool nextThreadDetail : tds) {
				UMThreadModel newNodeModel = createThreadModel(nextThreadDetail.getName());
				addModelInstanceRelation(umDiscoveryModel, newNodeModel, RelationType.PARENTCHILD);
			}
		}
	}

	/**
	 * Return a new instance of {@link UMChannelModel}
	 */
	private UMChannelModel createChannelModel(nLeafNode aChannelNode) {
		return new UMChannelModel(umContext, aChannelNode);
	}

	/**
	 * Return a new instance of {@link UMNamedObjectModel}
	 */
	private UMNamedObjectModel createDurableSubscriberModel(nNamedObjectNode namedNode) {
		return new UMNamedObjectModel(umContext, namedNode);
	}

	/**
	 * Return a new instance of {@link UMQueueModel}
	 */
	private UMQueueModel createQueueModel(nLeafNode aQueueNode) {
		return new UMQueueModel(umContext, aQueueNode);
	}

	/**
	 * Return a new instance of {@link UMDataGroupModel}
	 */
	private UMDataGroupModel createDataGroupModel(nDataGroupNode aDataGroupNode) {
		return new UMDataGroupModel(umContext, aDataGroupNode);
	}

	/**
	 * Return a new instance of {@link UMClusterChannelModel}
	 * 
	 * @throws ModelException
	 */
	private UMClusterChannelModel createClusterChannelModel(String fullPathToModelInstance) throws ModelException {
		// Cluster channel and queue models are keyed by the cluster node and the absolute path,
		// not by the leaf node itself.
		return new UMClusterChannelModel(umContext.getOrCreateClusterNode(), fullPathToModelInstance);
	}

	/**
	 * Return a new instance of {@link UMClusterQueueModel}
	 * 
	 * @throws ModelException
	 */
	private UMClusterQueueModel createClusterQueueModel(String fullPathToModelInstance) throws ModelException {
		return new UMClusterQueueModel(umContext.getOrCreateClusterNode(), fullPathToModelInstance);
	}

	/**
	 * Return a new instance of {@link UMInterfaceModel}
	 * 
	 * @throws MonitoringContextException
	 */
	private UMInterfaceModel createInterfaceModel(String anInterfaceName) throws MonitoringContextException {
		return new UMInterfaceModel(umContext, anInterfaceName);
	}

	/**
	 * Return a new instance of {@link UMConnectionModel}
	 * 
	 * @throws MonitoringContextException
	 */
	@SuppressWarnings("unused")
	private UMConnectionModel createConnectionModel(String aConnectionId) throws MonitoringContextException {
		return new UMConnectionModel(umContext, aConnectionId);
	}

	/**
	 * Return a new instance of {@link UMThreadModel}
	 * 
	 * @throws MonitoringContextException
	 */
	private UMThreadModel createThreadModel(String aThreadPoolName) throws MonitoringContextException {
		return new UMThreadModel(umContext, aThreadPoolName);
	}

}
