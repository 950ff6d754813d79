package com.zallador.cmp.umprovider100.model;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nQueue;
import com.pcbsys.nirvana.client.nQueueReader;
import com.pcbsys.nirvana.client.nQueueReaderContext;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.umprovider100.ResourceMessageFormatter;
import com.zallador.cmp.umprovider100.UmErrorKeys;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The UMQueueModel represents a queue on a UM Realm server.
 * 
 * The following attributes are calculated when reading the details for a queue. -
 * AgeOfOldestEvent - TimestampOfOldestEvent
 * 
 *
 */
public class UMQueueModel extends UMNodeModel<nLeafNode> {

	private static Logger LOG = LogManager.getLogger(UMQueueModel.class);

	public static final String MODELTYPE_UM_QUEUE = "com.zallador.um.realm.queue";

	public UMQueueModel(UMMonitoringContext context, nLeafNode node) {
		super(context, node);
	}

	@Override
	public String getModelType() {
		return MODELTYPE_UM_QUEUE;
	}


	@Override
	protected boolean isConnected() {
		nLeafNode n = getNode();
		if (n != null) {
			nRealmNode r = n.getRealm();
			if (r != null) {
				return r.isConnected();
			}
			else {
				// Without a realm the connection cannot be checked, so a node reporting used space
				// above zero is taken as connected.
				LOG.error(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0065, n.getAbsolutePath()));
				long usedSpace = n.getUsedSpace();
				return (usedSpace > 0);
			}
		} else {
			LOG.error(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0066, this.getClass().getName()));
			return false;
		}
	}

	/**
	 * Checks for attribute names that are specific to the UMQueueModel in order to add them to the
	 * kpis, otherwise passes the attribute name to the base class for further handling of "common"
	 * attributes
	 * 
	 * @param attributeName
	 * @return
	 * @throws MonitoringContextException 
	 */
	@Override
	protected AttributeValue getAttributeValue(String attributeName) throws MonitoringContextException {
		AttributeValue value = null;


		// A null name makes this switch throw NullPointerException, which getAttributeValues
		// records on that attribute's entry.
		switch (attributeName) {
			case "AgeOfOldestEvent":
				value = getAgeOfOldestEvent();
				break;
			case "TimestampOfOldestEvent":
				value = getTimestampOfOldestEvent();
				break;
			default:
				value = super.getAttributeValue(attributeName);
				break;
		}
		return value;
	}


	/**
	 * The query operation has been expanded to allow the quering of the age of the oldest event in
	 * the queue.
	 * 
	 * @return
	 */
	private AttributeValue getAgeOfOldestEvent() {
		AttributeValue result = new AttributeValue();

		try {
			nConsumeEvent[] events = getEvents(1);

			// No events, age of oldest is 0
			long ageMillis = 0;

			// An empty queue gives age 0. Example: now at 10000 ms and an oldest timestamp of 7500
			// ms give 2500.
			if (events != null && events.length > 0) {
				ageMillis = System.currentTimeMillis() - events[0].getTimestamp();
			}

			result.setAttrValue(String.valueOf(ageMillis));
			// The ID is set only on success, so a failed read returns an entry carrying just the
			// exception text.
			result.setAttrID("AgeOfOldestEvent");
		} catch (Exception e) {
			e.printStackTrace();
			result.setAttrException(e.getLocalizedMessage());
		}

		return result;
	}


	/**
	 * The query operation has been expanded to allow the quering of when the oldest event in the
	 * queue arrived
	 * 
	 * @return
	 */
	private AttributeValue getTimestampOfOldestEvent() {
		AttributeValue result = new AttributeValue();

		try {
			nConsumeEvent[] events = getEvents(1);

			// An empty queue returns an entry with neither ID nor value set.
			if (events != null && events.length > 0) {
				result.setAttrID("TimestampOfOldestEvent");
				result.setAttrValue(String.valueOf(events[0].getTimestamp()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setAttrException(e.getLocalizedMessage());
		}

		return result;
	}

	/**
	 * obtain at most batchSize events using the peek method of the queue reader
	 * 
	 * @param batchSize
	 * @return none, one or more events
	 * @throws nBaseClientException
	 * @throws MonitoringContextException 
	 */
	private nConsumeEvent[] getEvents(int batchSize) throws nBaseClientException, MonitoringContextException {
		nSession session = getNode().getRealm().getSession();

		// A disconnected session throws here, and both callers turn that into the entry's
		// exception text.
		if (!session.isConnected()) {
			throw new MonitoringContextException(
					ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0062, getPath()));
		}

		nChannelAttributes cAttrs = new nChannelAttributes();
		// The queue is found by the node's absolute path.
		cAttrs.setName(getPath());
		nQueue queue = session.findQueue(cAttrs);

		nQueueReaderContext context = new nQueueReaderContext();
		nQueueReader reader = queue.createReader(context);

		// A new reader is built on every call, and the first returned event is treated as the
		// oldest.
		try {
			return reader.peek(nQueueReader.createContext(batchSize));
		} finally {
			queue.destroyReader(reader);
		}
	}
}
