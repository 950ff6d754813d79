/*
 * Wraps the input settings needed to reach a remote JMX agent and builds its RMI service URL from
 * host and port. The open connector and MBean server connection are mutable state shared by
 * getOrCreateMBeanServer, ping and destroyContext. A failed ping or destroyContext clears both
 * fields, so the next getOrCreateMBeanServer call connects again.
 */
package com.zallador.cmp.eventroutingprovider.context;

import com.zallador.cmp.eventroutingprovider.EventRoutingErrorKeys;
import com.zallador.cmp.eventroutingprovider.ResourceMessageFormatter;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.PingObject;
import com.zallador.cmp.provider.ping.PingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the settings for one Event Routing JMX endpoint. It opens one MBean server connection on
 * first use and reuses it for later calls until a ping fails or the context is destroyed.
 */
public class EventRoutingMonitoringContext extends MonitoringContext {

	private static final Logger LOG = LogManager.getLogger(EventRoutingMonitoringContext.class);

	private EventRoutingInputContext inputContext = null;

	private MBeanServerConnection mBeanServerConnection;

	private JMXConnector jmxConnector;

	private static final String TRUST_STORE = "javax.net.ssl.trustStore";
	private static final String TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	public EventRoutingMonitoringContext(EventRoutingInputContext context) {
		super();
		if (context == null) {
			throw new IllegalArgumentException(ResourceMessageFormatter.get(EventRoutingErrorKeys.CMPERTE0054));
		}
		this.inputContext = context;
	}

	@Override
	public EventRoutingInputContext getInputToContext() {
		return inputContext;
	}

	/**
	 * Returns host and port joined by a colon, such as "h:9999". The constructor rejects a null
	 * input context, so the null branch is not reached through it.
	 */
	public String getInstanceID() {
		if(inputContext != null) {

			return (inputContext.getHostName() + ":" + inputContext.getPort());
		}
		// Should never come here. Cant fetch hostname or port.
		return null;
	}

	public String getJMXServerUrl() {
		String url = "service:jmx:rmi://" + inputContext.getHostName() + "/jndi/rmi://" + inputContext.getHostName()
				+ ":" + inputContext.getPort() + "/jmxrmi";
		LOG.trace("Event Routing JMX service Url is: " + url);
		return url;
	}

	public void destroyContext() {
		closeConnection();
	}

	/**
	 * Clears the connection before closing so no caller reuses it. A failed close is only logged,
	 * and the connector is dropped either way.
	 */
	private void closeConnection() {
		mBeanServerConnection = null;
		if (jmxConnector != null) {
			try {
				jmxConnector.close();
			} catch (IOException e) {
				LOG.trace("Event Routing JMX connector close failed.", e);
			}
			jmxConnector = null;
		}
	}

	/**
	 * Connects only when no connection is cached. Credentials are added only when the user name
	 * and password are both non-null and non-empty.
	 */
	public MBeanServerConnection getOrCreateMBeanServer() throws IOException {
		if(mBeanServerConnection == null) {

			Map<String,Object> env = new HashMap<String,Object>();
			env.put("jmx.remote.protocol.provider.pkgs", "jmx.remote.protocol.provider.pkgs");
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");

			if(inputContext.getUserName() != null && inputContext.getPassword() != null &&
					!inputContext.getUserName().isEmpty() && !inputContext.getPassword().isEmpty()) {
				env.put("jmx.remote.credentials", new String[] { inputContext.getUserName(), inputContext.getPassword() });
			}

			// Trust store settings, when configured, are set as the system properties that the
			// connector's SSL sockets read; the connector ignores them in its environment.
			if (inputContext.getTrustStore() != null && !inputContext.getTrustStore().isEmpty()) {
				// These are JVM-wide properties, so they apply to every SSL connection in the
				// process, not just this context.
				System.setProperty(TRUST_STORE, inputContext.getTrustStore());
				System.setProperty(TRUST_STORE_PASSWORD, inputContext.getTrustStorePassword() != null ? inputContext.getTrustStorePassword() : "");
			}

			// Built from the host and port alone; the credentials travel in env.
			JMXServiceURL address = new JMXServiceURL(getJMXServerUrl());

			JMXConnector connector = JMXConnectorFactory.connect(address, env);
			// Stored before asking for the MBean server connection, so that if that call fails,
			// closeConnection can still close the connector.
			jmxConnector = connector;
			mBeanServerConnection = connector.getMBeanServerConnection();
			LOG.trace("Event Routing mBean server connection was created.");
		}
		return mBeanServerConnection;
	}

	public boolean ping() throws PingException {
		PingObject pingObject = getPingObject();
		pingObject.startPing();
		try {
			MBeanServerConnection mbsc = getOrCreateMBeanServer();
			// The count is discarded; the call just proves the connection answers, and any failure
			// closes it so the next ping reconnects.
			mbsc.getMBeanCount();
		} catch (RuntimeException ex) {
			closeConnection();
			pingObject.stopPing(PingObject.State.PING_FAIL);
			throw ex;
		} catch (IOException ex) {
			closeConnection();
			pingObject.stopPing(PingObject.State.PING_FAIL, ex);
			throw new PingException("Failed to ping Event Routing JMX on " + inputContext.getHostName() + ":"
					+ inputContext.getPort(), ex);
		}
		pingObject.stopPing(PingObject.State.PING_SUCCESS);
		return true;
	}
}
