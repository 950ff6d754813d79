/*
 * Checks that a broker endpoint responds, choosing the kind of check from the context's ping kind
 * and recording each attempt on the context's ping object. ping dispatches to one of three private
 * checks. Each reuses a client held by the monitoring context or creates one through it, then
 * makes one lightweight call and returns true if that call does not throw. Creation and call
 * failures become a PingException, which ping records as a failed ping before rethrowing it
 * wrapped.
 */
package com.zallador.cmp.brokerprovider.ping;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerMonitorClient;
import COM.activesw.api.client.BrokerServerClient;

import com.zallador.cmp.brokerprovider.ResourceMessageFormatter;
import com.zallador.cmp.brokerprovider.context.BrokerInputContext;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.brokerprovider.context.PingContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;

public class BrokerPing {

	private ResourceMessageFormatter messageFormatter = new ResourceMessageFormatter();

	public boolean ping(BrokerMonitoringContext monitoringContext) throws PingException {
		PingContext context = monitoringContext.getPingContext();
		PingObject pingObject = monitoringContext.getPingObject();
		// Started before the try so that every PingException path below can close the ping with
		// stopPing.
		pingObject.startPing();
		boolean pingResult = false;
		try {
			switch (context) {
			case BROKERSERVER:
				pingResult = pingBrokerServerClient(monitoringContext);
				break;
			case BROKERCLIENT:
				pingResult = pingBrokerClient(monitoringContext);
				break;
			case BROKERMONITOR:
				pingResult = pingBrokerMonitor(monitoringContext);
				break;
			default:
				// Thrown inside the try, so an unhandled ping kind is also recorded as PING_FAIL
				// before propagating.
				throw new PingException(messageFormatter.getFormattedMessage("CMPBKRE0056"));
			}
			pingObject.stopPing(pingResult ? PingObject.State.PING_SUCCESS : PingObject.State.PING_FAIL);
		} catch (PingException e) {
			// The original exception is passed along so the failed ping keeps its cause.
			pingObject.stopPing(PingObject.State.PING_FAIL, e);
			throw new PingException(e);
		}
		return pingResult;
	}

	private boolean pingBrokerServerClient(BrokerMonitoringContext brokerMonContext) throws PingException {
		BrokerServerClient serverClient = brokerMonContext.getBrokerServerClient();
		if (null == serverClient) {
			// The cast requires the context's input to be a BrokerInputContext.
			BrokerInputContext inputContext = (BrokerInputContext) brokerMonContext.getInputToContext();
			try {
				serverClient = BrokerMonitoringContext.createServerClient(inputContext.getHost(),
					String.valueOf(inputContext.getPort()),
					BrokerMonitoringContext.createBrokerConnectionDescriptorForNonEncryptedConnection(inputContext));
				// Storing the new client lets later pings reuse it instead of reconnecting.
				brokerMonContext.setBrokerServerClient(serverClient);
			} catch (MonitoringContextException e) {
				throw new PingException(e);
			}
		}
		try {
			// The result is discarded; only a successful round trip to the server matters.
			serverClient.getActiveProcessInfo();
		} catch (BrokerException e) {
			throw new PingException(e);
		}
		return true;
	}

	private boolean pingBrokerClient(BrokerMonitoringContext brokerMonContext) throws PingException {
		String brokerName = brokerMonContext.getBrokerNameForPingContext();
		// A missing broker name is rejected before any client lookup or creation.
		if (null == brokerName) {
			throw new PingException(messageFormatter.getFormattedMessage("CMPBKRE0057"));
		}
		BrokerAdminClient adminClient = brokerMonContext.getBrokerAdminClient(brokerName);
		if (null == adminClient) {
			try {
				adminClient = brokerMonContext.createAndSetBrokerClient(brokerName);
			} catch (MonitoringContextException e) {
				throw new PingException(e);
			}
		}
		try {
			adminClient.ping();
		} catch (BrokerException e) {
			throw new PingException(e);
		}
		return true;
	}

	private boolean pingBrokerMonitor(BrokerMonitoringContext brokerMonContext) throws PingException {
		BrokerMonitorClient monitorClient = brokerMonContext.getBrokerMonitorClient();
		if (null == monitorClient) {
			try {
				monitorClient = brokerMonContext.createAndSetMonitorClient();
			} catch (MonitoringContextException e) {
				throw new PingException(e);
			}
		}
		try {
			// The version is fetched only as a round trip check.
			monitorClient.getVersion();
		} catch (BrokerException e) {
			throw new PingException(e);
		}
		return true;
	}

}
