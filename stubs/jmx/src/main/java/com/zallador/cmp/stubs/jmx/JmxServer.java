// Stand-in for a monitored server's JMX agent (the event services and event routing servers, the analytics server's web container, or any server whose MBeans a provider reads): registers the MBeans of a data file and serves them over JMX RMI on localhost.
package com.zallador.cmp.stubs.jmx;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

/**
 * A JMX RMI connector on 127.0.0.1 whose RMI registry and connector share one port; clients connect
 * with service:jmx:rmi:///jndi/rmi://127.0.0.1:PORT/jmxrmi. With a user and password, clients must
 * send them as credentials (String[] {user, password}). The data file holds sections:
 *
 * <pre>
 * [domain:key=value,...]         an MBean's object name
 * class=NAME                     optional: the MBean's class name, as queryMBeans reports it
 * attribute=TYPE VALUE           an attribute; TYPE is String, Boolean, Integer, Long, Double or
 *                                Instant (ISO-8601, e.g. 2026-12-17T10:00:00Z); no VALUE gives null
 * </pre>
 *
 * Lines starting with # are comments. The file is read once, at start.
 */
public class JmxServer {

	private final Registry registry;
	private final JMXConnectorServer connector;
	private final int port;

	/**
	 * Usage: JmxServer DATAFILE PORT [USER PASSWORD]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: JmxServer <data file> <port> [<user> <password>]");
			System.exit(2);
		}
		JmxServer server = new JmxServer(Paths.get(args[0]), Integer.parseInt(args[1]),
				args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
		System.out.println("JMX stand-in on service:jmx:rmi:///jndi/rmi://127.0.0.1:" + server.getPort() + "/jmxrmi");
	}

	/**
	 * Registers the data file's MBeans and starts the connector; port 0 picks a free port, user null
	 * accepts any client.
	 */
	public JmxServer(Path dataFile, int port, String user, String password) throws IOException, JMException {
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = socket.getLocalPort();
			}
		}
		this.port = port;
		MBeanServer mbs = MBeanServerFactory.newMBeanServer();
		for (Map.Entry<ObjectName, DataMBean> bean : load(dataFile).entrySet()) {
			mbs.registerMBean(bean.getValue(), bean.getKey());
		}
		// the stubs name the host they were exported on; only the loopback address is listened on
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMIServerSocketFactory loopback = new LoopbackSocketFactory();
		registry = LocateRegistry.createRegistry(port, null, loopback);
		Map<String, Object> env = new HashMap<>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
		if (user != null) {
			env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
				if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2
						|| !user.equals(((String[]) credentials)[0]) || !password.equals(((String[]) credentials)[1])) {
					throw new SecurityException("Invalid user name or password");
				}
				Subject subject = new Subject();
				subject.getPrincipals().add(new JMXPrincipal(user));
				return subject;
			});
		}
		connector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
				"service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, mbs);
		connector.start();
	}

	public int getPort() {
		return port;
	}

	public void stop() throws IOException {
		connector.stop();
		UnicastRemoteObject.unexportObject(registry, true);
	}

	/**
	 * Reads the MBeans of the data file, in file order.
	 */
	static Map<ObjectName, DataMBean> load(Path dataFile) throws IOException, JMException {
		Map<ObjectName, DataMBean> beans = new LinkedHashMap<>();
		DataMBean bean = null;
		int number = 0;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			number++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				bean = new DataMBean();
				beans.put(new ObjectName(line.substring(1, line.length() - 1)), bean);
				continue;
			}
			int equals = line.indexOf('=');
			if (bean == null || equals < 1) {
				throw new IOException(dataFile + ":" + number + ": expected [object name] or name=value");
			}
			String name = line.substring(0, equals).trim();
			String value = line.substring(equals + 1).trim();
			if (name.equals("class")) {
				bean.className = value;
				continue;
			}
			String[] typed = value.split("\\s+", 2);
			String text = typed.length > 1 ? typed[1] : null;
			try {
				bean.attributes.put(name, parse(typed[0], text));
				bean.types.put(name, typed[0].equals("Instant") ? Instant.class.getName() : "java.lang." + typed[0]);
			} catch (RuntimeException e) {
				throw new IOException(dataFile + ":" + number + ": " + e.getMessage(), e);
			}
		}
		return beans;
	}

	static Object parse(String type, String text) {
		if (text == null) {
			return null;
		}
		switch (type) {
		case "String":
			return text;
		case "Boolean":
			return Boolean.valueOf(text);
		case "Integer":
			return Integer.valueOf(text);
		case "Long":
			return Long.valueOf(text);
		case "Double":
			return Double.valueOf(text);
		case "Instant":
			return Instant.parse(text);
		default:
			throw new IllegalArgumentException("unknown type " + type);
		}
	}

	/** One MBean of the data file: read-only attributes under a class name of the file's choice. */
	static class DataMBean implements DynamicMBean {
		String className = DataMBean.class.getName();
		final Map<String, Object> attributes = new LinkedHashMap<>();
		final Map<String, String> types = new HashMap<>();

		@Override
		public Object getAttribute(String name) throws AttributeNotFoundException {
			if (!attributes.containsKey(name)) {
				throw new AttributeNotFoundException("No such attribute: " + name);
			}
			return attributes.get(name);
		}

		@Override
		public AttributeList getAttributes(String[] names) {
			AttributeList list = new AttributeList();
			for (String name : names) {
				if (attributes.containsKey(name)) {
					list.add(new Attribute(name, attributes.get(name)));
				}
			}
			return list;
		}

		@Override
		public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException("Read-only attribute: " + attribute.getName());
		}

		@Override
		public AttributeList setAttributes(AttributeList list) {
			return new AttributeList();
		}

		@Override
		public Object invoke(String action, Object[] params, String[] signature) {
			throw new UnsupportedOperationException("No operations: " + action);
		}

		@Override
		public MBeanInfo getMBeanInfo() {
			MBeanAttributeInfo[] infos = attributes.keySet().stream()
					.map(name -> new MBeanAttributeInfo(name, types.get(name), name, true, false, false))
					.toArray(MBeanAttributeInfo[]::new);
			return new MBeanInfo(className, "", infos, null, null, null);
		}
	}

	/** Server sockets on the loopback address; one instance serves the registry and the connector. */
	static class LoopbackSocketFactory implements RMIServerSocketFactory {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}
	}
}
