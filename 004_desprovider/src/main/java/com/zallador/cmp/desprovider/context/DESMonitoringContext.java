package com.zallador.cmp.desprovider.context;

import com.zallador.cmp.desprovider.DESErrorKeys;
import com.zallador.cmp.desprovider.ResourceMessageFormatter;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides a context which is used to access an existing DES MW via
 * JMX.<br>
 * <br>
 * There is one Context instance for each instantiation of the provider. A
 * Context instance therefore maps to a specific DES MW instance. In various
 * methods the Context instance itself is used as a parameter to provide the
 * necessary information to the method.
 *
 */
public class DESMonitoringContext extends MonitoringContext {

	// Logger
	private static final Logger LOG = LogManager
			.getLogger(DESMonitoringContext.class);

	private static final String TRUST_STORE = "javax.net.ssl.trustStore";
	private static final String TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	private DESInputContext inputContext = null;

	private MBeanServerConnection mBeanServerConnection;

	private JMXConnector jmxConnector;

	/**
	 * Creates a new instance of a DESMonitoringContext object
	 * 
	 * @param inputContext The user credentials and location of DES
	 */
	public DESMonitoringContext(DESInputContext inputContext) {

		// Rejecting null here lets the other methods use inputContext without checking it.
		if(inputContext==null){
			throw new IllegalArgumentException(ResourceMessageFormatter.get(DESErrorKeys.CMPDESE0054));
		}
		this.inputContext = inputContext;
	}

	/**
	 * Returns the DES input context of the DES MW.
	 * 
	 * @return DESInputContext input context
	 */
	@Override
	public DESInputContext getInputToContext() {
		return inputContext;
	}

	/**
	 * This implementation returns the host name and port of the DES MW, e.g.
	 * "localhost:9090"
	 * 
	 * @return String ID
	 */
	public String getInstanceID() {
		if (inputContext != null) {
			// For example, host "localhost" and port 9090 give "localhost:9090".
			return inputContext.getHostName() + ":" + inputContext.getPort();
		} else {
			return null;
		}
	}

	/**
	 * Returns the JMX service URL to the DES MW.
	 * 
	 * @return String JMX service URL
	 */
	public String getJMXServerUrl() {
		String url = "service:jmx:rmi://" + inputContext.getHostName() + "/jndi/rmi://"
				+ inputContext.getHostName() + ":" + inputContext.getPort() + "/jmxrmi";
		LOG.trace("Event Routing JMX service Url is: " + url);
		return url;
	}

	/**
	 * Implementing the destroyContext method from MonitoringContext and closes
	 * the cached JMX connection.
	 */
	public void destroyContext() {
		closeConnection();
	}

	private void closeConnection() {
		mBeanServerConnection = null;
		if (jmxConnector != null) {
			try {
				jmxConnector.close();
			} catch (IOException e) {
				LOG.trace("Event Routing JMX connector could not be closed.", e);
			}
			jmxConnector = null;
		}
	}

	/**
	 * Creates a JMX connection for the corresponding DES MW.
	 * 
	 * @return MBeanServerConnection JMX MBean server connection
	 * @throws IOException on error
	 */
	public MBeanServerConnection getOrCreateMBeanServer() throws IOException {
		// Check if DES mBeanServerConnection exists.
		if (mBeanServerConnection == null) {

			// The connection is created on first use and reused afterwards. If connecting throws,
			// the field stays null, so the next call tries again.
			Map<String, Object> env = new HashMap<>();
			env.put("jmx.remote.protocol.provider.pkgs",
					"jmx.remote.protocol.provider.pkgs");
			env.put("java.naming.factory.initial",
					"com.sun.jndi.rmi.registry.RegistryContextFactory");
			// Credentials are sent only when both user name and password are non-empty. Otherwise
			// the connection is made without them.
			if (inputContext.getUserName() != null && inputContext.getPassword() != null
					&& !inputContext.getUserName().isEmpty() && !inputContext.getPassword().isEmpty()) {
				env.put("jmx.remote.credentials",new String[] { inputContext.getUserName(), inputContext.getPassword() });
			}
			// Set the trustStore system properties only if the trustStore exists. The connector
			// ignores them in env; its SSL sockets read them from the system.
			if(inputContext.getTrustStore()!=null && !inputContext.getTrustStore().isEmpty()){
				System.setProperty(TRUST_STORE, inputContext.getTrustStore());
				System.setProperty(TRUST_STORE_PASSWORD, inputContext.getTrustStorePassword() != null ? inputContext.getTrustStorePassword() : "");
			}
			// The connection is cached only after connect returns, so a partly built connection is
			// never stored.
			JMXServiceURL address = new JMXServiceURL(getJMXServerUrl());
			JMXConnector connector = JMXConnectorFactory.connect(address, env);
			mBeanServerConnection = connector.getMBeanServerConnection();
			jmxConnector = connector;
			LOG.trace("Event Routing mBean server connection was created.");
		}
		return mBeanServerConnection;
	}

	/**
	 * Pings the DES MW to check its availability.
	 * 
	 * @return boolean true is the ping is successful
	 * @throws PingException Ping failure exception
	 */
	public boolean ping() throws PingException {
		PingObject pingObject = getPingObject();
		pingObject.startPing();

		try {
			// getMBeanCount is a cheap remote round trip that proves the connection works. On an
			// IOException the ping is marked failed with its cause before PingException is thrown.
			getOrCreateMBeanServer().getMBeanCount();
		} catch(RuntimeException e) {
			closeConnection();
			pingObject.stopPing(PingObject.State.PING_FAIL, e);
			throw e;
		} catch(IOException e) {
			closeConnection();
			pingObject.stopPing(PingObject.State.PING_FAIL, e);
			throw new PingException("Failed to ping Event Routing JMX on " + inputContext.getHostName() + ":" + inputContext.getPort(), e);
		}
		// Success is recorded only after the remote call has returned.
		pingObject.stopPing(PingObject.State.PING_SUCCESS);
		return true;
	}
}
