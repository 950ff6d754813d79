/*
 * Answers monitoring attribute queries by sending each requested model type to a matching model
 * class and merging the answers into one AttributeResult. getAttributeValues is the central path,
 * and getAttributeValue wraps a single lookup in a one-entry query that runs through the same
 * path. Realm channels, queues and data groups are resolved in two steps: an nNode is looked up
 * from a path embedded in the instance ID, then a model is chosen from the node's runtime type.
 * Failures on that path become status attributes instead of exceptions. A final pass fills every
 * requested instance that got no values with per-attribute error entries. All models share the one
 * monitoring context given to the constructor.
 */
package com.zallador.cmp.umprovider100.attribute;

import com.pcbsys.nirvana.nAdminAPI.nDataGroupNode;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nNode;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.umprovider100.ResourceMessageFormatter;
import com.zallador.cmp.umprovider100.UmErrorKeys;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;
import com.zallador.cmp.umprovider100.model.UMChannelModel;
import com.zallador.cmp.umprovider100.model.UMClusterChannelModel;
import com.zallador.cmp.umprovider100.model.UMClusterModel;
import com.zallador.cmp.umprovider100.model.UMClusterQueueModel;
import com.zallador.cmp.umprovider100.model.UMConnectionModel;
import com.zallador.cmp.umprovider100.model.UMDataGroupModel;
import com.zallador.cmp.umprovider100.model.UMInterfaceModel;
import com.zallador.cmp.umprovider100.model.UMNamedObjectModel;
import com.zallador.cmp.umprovider100.model.UMNodeModel;
import com.zallador.cmp.umprovider100.model.UMQueueModel;
import com.zallador.cmp.umprovider100.model.UMServerModel;
import com.zallador.cmp.umprovider100.model.UMThreadModel;
import com.zallador.cmp.umprovider100.util.DefaultDefines;
import com.zallador.cmp.umprovider100.util.NodeFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UMAttributeValues {

	private static Logger LOG = LogManager.getLogger(UMAttributeValues.class);

	/**
	 * Passed to every model built here; the constructor guarantees it is non-null.
	 */
	private UMMonitoringContext umContext;

	public UMAttributeValues(UMMonitoringContext monitoringContext) {
		if (monitoringContext == null) {
			throw new IllegalArgumentException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0043));
		}
		this.umContext = monitoringContext;
	}

	/**
	 * @param metaModelTypeID
	 *            : The type ID of the meta-model.
	 * @param modelInstanceID
	 *            : The instance ID of the model.
	 * @param attributeID
	 *            : The attribute ID of the attribute.
	 * @return Attribute value object
	 * @throws AttributeValueException
	 * @throws MonitoringContextException
	 * @throws ModelException
	 */
	public AttributeValue getAttributeValue(String metaModelTypeID, String modelInstanceID, String attributeID)
			throws AttributeValueException, MonitoringContextException, ModelException {
		// All three IDs must be non-empty, and each has its own error key, checked in this order.
		if (metaModelTypeID == null || metaModelTypeID.isEmpty()) {
			throw new AttributeValueException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0044));
		}
		if (modelInstanceID == null || modelInstanceID.isEmpty()) {
			throw new AttributeValueException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0045));
		}
		if (attributeID == null || attributeID.isEmpty()) {
			throw new AttributeValueException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0046));
		}

		// Reuses the batch path, so a single lookup gets the same dispatch, failure handling and
		// gap filling as a batch query.
		AttributeQuery attrQuery = new AttributeQuery();
		attrQuery.addAttributeAndInstanceToQuery(metaModelTypeID, attributeID, modelInstanceID);
		AttributeResult attrResult = getAttributeValues(attrQuery);
		return attrResult.getAttributeValueFromResult(metaModelTypeID, modelInstanceID, attributeID);
	}

	/**
	 * This method iterates over the model types of the attributeQuery, queries
	 * the matching models and returns the attribute values
	 * 
	 * @param attributeQuery
	 *            : The model types, instances and attributes to be queried.
	 * @return The Group of Attribute Values
	 * @throws AttributeValueException
	 * @throws MonitoringContextException
	 * @throws ModelException
	 */
	public AttributeResult getAttributeValues(AttributeQuery attributeQuery)
			throws AttributeValueException, MonitoringContextException, ModelException {
		// A null query is rejected, but a query with no model types returns an empty result.
		if (attributeQuery == null) {
			throw new AttributeValueException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0047));
		}
		AttributeResult attrResult = new AttributeResult();

		// Types are handled in the order the query returns them, and every branch adds to the same
		// attrResult.
		final String[] modelTypes = attributeQuery.getModelTypesToQuery();
		for (String modelType : modelTypes) {

			if ("com.zallador.um.realm".equals(modelType)) {
				// The realm server model is built directly from the context and asked once with
				// the full instance and attribute lists.
				UMServerModel umServerModel = new UMServerModel(umContext);
				AttributeResultByObject resultByObject = umServerModel.getAttributeValues(
						attributeQuery.getModelInstanceListToQuery(modelType),
						attributeQuery.getAttributesListToQuery(modelType));
				if (resultByObject != null) {
					attrResult.addAttributeValuesToResult(modelType, resultByObject);
				}
			}
			// Realm interface
			else if ("com.zallador.um.realm.interface".equals(modelType)) {
				String[] modelIdsToQuery = attributeQuery.getModelInstanceListToQuery(modelType);
				// One model is created per instance ID, but each call receives the full instance
				// and attribute lists for the type, not just that ID.
				for (String nextModelIdToQuery : modelIdsToQuery) {
					UMInterfaceModel umInterfaceModel = UMInterfaceModel.createFromId(umContext, nextModelIdToQuery);
					AttributeResultByObject resultByObject = umInterfaceModel.getAttributeValues(
							attributeQuery.getModelInstanceListToQuery(modelType),
							attributeQuery.getAttributesListToQuery(modelType));
					if (resultByObject != null) {
						attrResult.addAttributeValuesToResult(modelType, resultByObject);
					}
				}
			}
			// ThreadPool
			else if ("com.zallador.um.realm.threadpool".equals(modelType)) {
				String[] modelIdsToQuery = attributeQuery.getModelInstanceListToQuery(modelType);
				for (String nextModelIdToQuery : modelIdsToQuery) {
					UMThreadModel umThreadModel = UMThreadModel.createFromId(umContext, nextModelIdToQuery);
					AttributeResultByObject resultByObject = umThreadModel.getAttributeValues(
							attributeQuery.getModelInstanceListToQuery(modelType),
							attributeQuery.getAttributesListToQuery(modelType));
					if (resultByObject != null) {
						attrResult.addAttributeValuesToResult(modelType, resultByObject);
					}
				}
			}
			// Connections
			else if ("com.zallador.um.realm.connection".equals(modelType)) {
				String[] modelIdsToQuery = attributeQuery.getModelInstanceListToQuery(modelType);
				for (String nextModelIdToQuery : modelIdsToQuery) {
					UMConnectionModel umConnectionModel = UMConnectionModel.createFromId(umContext,
							nextModelIdToQuery);
					AttributeResultByObject resultByObject = umConnectionModel.getAttributeValues(
							attributeQuery.getModelInstanceListToQuery(modelType),
							attributeQuery.getAttributesListToQuery(modelType));
					if (resultByObject != null) {
						attrResult.addAttributeValuesToResult(modelType, resultByObject);
					}
				}
			}
			// cluster
			else if ("com.zallador.um.cluster".equals(modelType)) {
				// The cluster model comes from the context's cluster node; a null model adds
				// nothing here, and validateAttributeResult fills those instances later.
				UMClusterModel umClusterModel = UMClusterModel.createFromId(umContext.getOrCreateClusterNode());
				if (umClusterModel != null) {
					AttributeResultByObject resultByObject = umClusterModel.getAttributeValues(
							attributeQuery.getModelInstanceListToQuery(modelType),
							attributeQuery.getAttributesListToQuery(modelType));
					if (resultByObject != null) {
						attrResult.addAttributeValuesToResult(modelType, resultByObject);
					}
				}
			}
			// cluster channel
			else if ("com.zallador.um.cluster.channel".equals(modelType)) {
				String[] modelIdsToQuery = attributeQuery.getModelInstanceListToQuery(modelType);
				for (String nextModelIdToQuery : modelIdsToQuery) {
					UMClusterChannelModel umClusterChannelModel = UMClusterChannelModel
							.createFromId(umContext.getOrCreateClusterNode(), nextModelIdToQuery);
					// Null models are skipped without a record, so their instances also end up
					// with the error entries added by validateAttributeResult.
					if (umClusterChannelModel != null) {
						AttributeResultByObject resultByObject = umClusterChannelModel.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					}
				}

			}
			// Cluster Queue
			else if ("com.zallador.um.cluster.queue".equals(modelType)) {
				String[] modelIdsToQuery = attributeQuery.getModelInstanceListToQuery(modelType);
				for (String nextModelIdToQuery : modelIdsToQuery) {
					UMClusterQueueModel umClusterQueueModel = UMClusterQueueModel
							.createFromId(umContext.getOrCreateClusterNode(), nextModelIdToQuery);
					if (umClusterQueueModel != null) {
						AttributeResultByObject resultByObject = umClusterQueueModel.getAttributeValues(
								attributeQuery.getModelInstanceListToQuery(modelType),
								attributeQuery.getAttributesListToQuery(modelType));
						if (resultByObject != null) {
							attrResult.addAttributeValuesToResult(modelType, resultByObject);
						}
					}
				}
			}
			// Realm channel, queue and data group
			else if ("com.zallador.um.realm.channel".equals(modelType)
					|| "com.zallador.um.realm.queue".equals(modelType)
					|| "com.zallador.um.realm.datagroup".equals(modelType)) {
				// Each instance ID is expected to carry a node path after ';/', which getPath
				// extracts.
				final String[] instList = attributeQuery.getModelInstanceListToQuery(modelType);
				for (String inst : instList) {

					final String path = getPath(inst);
					if (path != null) {
						try {
							// findNode returns a future for a node under the realm node. A null
							// future is turned into an exception so the catch below records it
							// against this instance.
							NodeFuture<nNode> nodeFuture = umContext.getNodeFactory()
									.findNode(umContext.getOrCreateRealmNode(), path);
							if (nodeFuture == null) {
								throw new MonitoringContextException(
										ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0048, path));
							}
							// Blocks until the node is available. Any exception from the lookup or
							// the model is caught per instance, so the remaining instances are
							// still processed.
							nNode node = nodeFuture.get();
							UMNodeModel<?> umNodeModel = findNodeModel(node);
							if (umNodeModel != null) {
								AttributeResultByObject resultByObject = umNodeModel.getAttributeValues(
										attributeQuery.getModelInstanceListToQuery(modelType),
										attributeQuery.getAttributesListToQuery(modelType));
								if (resultByObject != null) {
									// These results are keyed by the type that the node model
									// reports, not by the requested modelType string.
									attrResult.addAttributeValuesToResult(umNodeModel.getModelType(), resultByObject);
								}
							} else {
								// The node was found but is neither a leaf nor a data group, so a
								// failed status entry is recorded for the instance.
								String msg = ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0049, inst, path);
								AttributeValue failedAttributValue = createFailedObjectStatusAttribute(msg);
								attrResult.addAttributeValueToResult(modelType, inst, failedAttributValue);
							}

						} catch (Exception e) {
							// The message combines the instance ID with the exception's localized
							// text.
							String msg = ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0050, inst,
									e.getLocalizedMessage());
							AttributeValue failedAttributValue = createFailedObjectStatusAttribute(msg);
							attrResult.addAttributeValueToResult(modelType, inst, failedAttributValue);
							e.printStackTrace();
						}

					} else {
						// Without ';/' in the instance ID no path can be derived, so the literal
						// text null is given as the path argument of the message.
						String msg = ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0051, inst, "null");
						AttributeValue failedAttributValue = createFailedObjectStatusAttribute(msg);
						attrResult.addAttributeValueToResult(modelType, inst, failedAttributValue);
					}
				}
			} else if ("com.zallador.um.realm.named.object".equals(modelType)) {
				String[] modelIdsToQuery = attributeQuery.getModelInstanceListToQuery(modelType);
				for (String nextModelIdToQuery : modelIdsToQuery) {
					UMNamedObjectModel umNamedObjectModel = UMNamedObjectModel.createFromId(umContext,
							nextModelIdToQuery);
					// A missing named object is recorded as a failed status entry, and the loop
					// moves on to the next ID.
					if (umNamedObjectModel == null) {
						String msg = ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0051, nextModelIdToQuery, "null");
						attrResult.addAttributeValueToResult(modelType, nextModelIdToQuery,
								createFailedObjectStatusAttribute(msg));
						continue;
					}
					AttributeResultByObject resultByObject = umNamedObjectModel.getAttributeValues(
							attributeQuery.getModelInstanceListToQuery(modelType),
							attributeQuery.getAttributesListToQuery(modelType));
					if (resultByObject != null) {
						attrResult.addAttributeValuesToResult(modelType, resultByObject);
					}
				}
			} else {
				// Unknown types are only logged, but their instances still get error entries from
				// validateAttributeResult.
				LOG.warn(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0052, modelType));
			}
		}
		// Must run after all branches, because it only fills instances that no branch answered.
		validateAttributeResult(attributeQuery, attrResult);
		return attrResult;
	}

	/**
	 * Leaf nodes become channel or queue models depending on isChannel, data group nodes become
	 * data group models, and any other node type gives null.
	 */
	private UMNodeModel<?> findNodeModel(nNode node) {
		UMNodeModel<?> umNodeModel = null;

		if (node instanceof nLeafNode) {
			nLeafNode lNode = (nLeafNode) node;
			if (lNode.isChannel()) {
				umNodeModel = new UMChannelModel(this.umContext, lNode);
			} else {
				umNodeModel = new UMQueueModel(this.umContext, lNode);
			}
		} else if (node instanceof nDataGroupNode) {
			nDataGroupNode dgNode = (nDataGroupNode) node;
			umNodeModel = new UMDataGroupModel(this.umContext, dgNode);
		}

		return umNodeModel;
	}

	/**
	 * Holds a single entry under the object status key with the value "false" and the given
	 * message, so the whole instance is marked failed rather than one attribute.
	 */
	private static AttributeValue createFailedObjectStatusAttribute(String exceptionMessage) {
		AttributeValue failedAttributValue = new AttributeValue();
		failedAttributValue.setAttrID(DefaultDefines.ObjectStatusKey.get());
		failedAttributValue.setAttrValue(Boolean.FALSE.toString());
		failedAttributValue.setAttrException(exceptionMessage);
		return failedAttributValue;
	}

	/**
	 * Returns everything after the ';' of the first ';/' separator, keeping the leading slash, or
	 * null when the separator is absent. For example, in "realm1;/sales/orders" the ';/' starts at
	 * index 6, so the path is "/sales/orders".
	 */
	private static String getPath(String instanceId) {
		String path = null;
		int slashLoc = instanceId.indexOf(";/");
		if (slashLoc > -1) {
			// rest of the string is the path
			path = instanceId.substring(slashLoc + 1);
		}
		return path;
	}

	/**
	 * Ensures every requested instance of every requested type has at least one value. An instance
	 * whose value array is null or empty gets one error entry per requested attribute from
	 * UMAttributeUtil. Instances that already hold any value, including a failed status entry, are
	 * left unchanged.
	 */
	private static void validateAttributeResult(AttributeQuery attributeQuery, AttributeResult attrResult)
			throws AttributeValueException {

		if (attributeQuery == null || attrResult == null) {
			return;
		}

		String[] modelTypeIds = attributeQuery.getModelTypesToQuery();

		for (String modelType : modelTypeIds) {
			for (String modelInstanceID : attributeQuery.getModelInstanceListToQuery(modelType)) {
				AttributeValue[] values = attrResult.getAttributeValuesFromResult(modelType, modelInstanceID);
				if (values == null || values.length <= 0) {
					AttributeValue[] attrValues = UMAttributeUtil
							.populateAttributeException(attributeQuery.getAttributesListToQuery(modelType));
					attrResult.addAttributeValuesToResult(modelType, modelInstanceID, attrValues);
				}
			}
		}
	}

	/**
	 * Single-type lookup that serves only the realm server type and returns null for every other
	 * type.
	 */
	public AttributeResultByObject getAttributeVaues(String modelType, String[] modelInstanceListToQuery,
			String[] attributesListToQuery) throws AttributeValueException, MonitoringContextException {
		if ("com.zallador.um.realm".equals(modelType)) {
			UMServerModel umServerModel = new UMServerModel(umContext);
			return umServerModel.getAttributeValues(modelInstanceListToQuery, attributesListToQuery);
		}
		return null;
	}
}
