/*
 * Drives the DES monitoring provider through a CachingMonitoringProvider against a JmxServer that
 * serves MBeans read from des.mbeans, with user monitor and password secret. One server and one
 * provider are shared by most tests. The restart, wrong password, closed port, bad input and SSL
 * tests build providers of their own. The restart and SSL tests start a server in a separate JVM
 * and wait for its first output before pinging. Instance IDs are the type, the address and an
 * object name, built by id from the index-aligned TYPES and NAMES arrays.
 */
package com.zallador.cmp.desprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Map;

import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.cmp.desprovider.context.DESInputContext;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.jmx.JmxServer;

/** Each job through the caching provider, as the example joins it, against the JMX stand-in serving stubs/jmx/des.mbeans. */
class DESMonitoringProviderTest {

	/**
	 * Root type; every other type appends a suffix from TYPES.
	 */
	private static final String R = "com.zallador.des.jmx";
	/**
	 * TYPES[i] and NAMES[i] describe the same instance and id(i) joins them, so the two arrays
	 * must stay in the same order.
	 */
	private static final String[] TYPES = { ".IPService", ".UMService", ".OnDiskQueue", ".InMemoryQueue", ".subscriber",
			".eventtypeinfo" };
	private static final String[] NAMES = { "serviceName=In-Process,type=Services", "serviceName=UM1,type=Services",
			"queueName=On-Disk Store 1,type=Queues", "queueName=Memory1,type=Queues",
			"subscriberName=sub1,type=Subscribers", "eventType=OrderPlaced,type=Information" };

	static JmxServer server;
	static String at;
	static CachingMonitoringProvider provider;

	@BeforeAll
	static void start() throws Exception {
		// The path is relative to the working directory; port 0 is passed, and the port actually
		// in use is read back with getPort.
		server = new JmxServer(Paths.get("../stubs/jmx/des.mbeans"), 0, "monitor", "secret");
		at = "127.0.0.1:" + server.getPort();
		provider = create(server.getPort(), "secret");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static CachingMonitoringProvider create(int port, String password) {
		return new CachingMonitoringProvider(new DESMonitoringProvider(),
				new DESInputContext("127.0.0.1", port, "monitor", password));
	}

	static String id(int type) {
		return R + TYPES[type] + ";" + at + ";" + NAMES[type];
	}

	@Test
	void ping() throws Exception {
		assertTrue(provider.ping());
		assertNotNull(provider.getPingTime());
	}

	@Test
	void pingReconnectsAfterTheServerRestarts() throws Exception {
		// A server of its own, so stopping it leaves the shared one running.
		JmxServer own = new JmxServer(Paths.get("../stubs/jmx/des.mbeans"), 0, "monitor", "secret");
		CachingMonitoringProvider p = create(own.getPort(), "secret");
		assertTrue(p.ping());
		own.stop();
		// restarted on the same port in a JVM of its own, as the stand-in cannot bind it again in this one
		Process restarted = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Paths.get(JmxServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
				JmxServer.class.getName(), "../stubs/jmx/des.mbeans", String.valueOf(own.getPort()), "monitor", "secret").start();
		try {
			// Blocks until the child JVM writes its first byte, which signals that its server is
			// up. The child gets the same mbeans file, port and credentials as arguments.
			restarted.getInputStream().read();
			// The first ping after the restart is expected to fail and the next one to succeed, so
			// the provider must connect again after a failed ping.
			assertThrows(PingException.class, p::ping);
			assertTrue(p.ping());
		} finally {
			// Kills the child JVM even when an assertion fails.
			restarted.destroy();
		}
	}

	@Test
	void metaModel() throws Exception {
		MetaModel metaModel = provider.getMetaModel();
		assertEquals(R, metaModel.getRootModelType());
		// Seven types: the root plus the six in TYPES; the model below has one instance of each
		// and six relations.
		assertEquals(7, metaModel.getModelTypes().size());
		assertEquals(6, metaModel.getMetaModelRelations().size());
		assertTrue(metaModel.getMetaModelType(R + ".subscriber").getMetaModelAttributes().containsKey("lastReceivedEventAge"));
	}

	@Test
	void modelInstancesOfEveryType() throws Exception {
		ManagedModel model = provider.getManagedModel();
		assertEquals(R + ";" + at, model.getRootInstanceID());
		for (int i = 0; i < TYPES.length; i++) {
			ModelInstance[] instances = provider.getModelInstances(R + TYPES[i]);
			assertEquals(1, instances.length, TYPES[i]);
			assertEquals(id(i), instances[0].getModelInstanceID());
		}
		assertEquals(6, model.getModelInstanceRelations().size());
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		AttributeQuery query = new AttributeQuery();
		// The root's ObjectStatus is 1 while the server answers;
		// closedPortFailsThePingAndReadsNoValues expects 0 when nothing does.
		query.addAttributeAndInstanceToQuery(R, "ObjectStatus", R + ";" + at);
		// the in-process service has neither connected nor providerUrl; its preset values stand
		query.addAttributesToQuery(R + TYPES[0], new String[] { "connected", "providerUrl", "usage" });
		query.addModelInstanceToQuery(R + TYPES[0], id(0));
		// connectTime comes back as the epoch milliseconds of the stored instant, and
		// disconnectAge as the current time minus the disconnect instant at read time.
		query.addAttributesToQuery(R + TYPES[1], new String[] { "connected", "lastSendingStatus", "connectTime", "disconnectAge" });
		query.addModelInstanceToQuery(R + TYPES[1], id(1));
		query.addAttributeAndInstanceToQuery(R + TYPES[3], "status", id(3));
		query.addAttributesToQuery(R + TYPES[4], new String[] { "type", "lastNegativeAcknowledgementTime", "lastNegativeAcknowledgementAge" });
		query.addModelInstanceToQuery(R + TYPES[4], id(4));
		query.addAttributeAndInstanceToQuery(R + TYPES[5], "deliveryMode", id(5));
		AttributeResult result = provider.getAttributeResult(query);
		assertEquals("1", value(result, R, R + ";" + at, "ObjectStatus").getAttrValue());
		assertEquals("1", value(result, R + TYPES[0], id(0), "connected").getAttrValue());
		// The preset value of a missing attribute is an empty string, and no exception is attached
		// to it.
		assertEquals("", value(result, R + TYPES[0], id(0), "providerUrl").getAttrValue());
		assertNull(value(result, R + TYPES[0], id(0), "providerUrl").getAttrException());
		assertEquals("3", value(result, R + TYPES[0], id(0), "usage").getAttrValue());
		assertEquals("1", value(result, R + TYPES[1], id(1), "connected").getAttrValue());
		assertEquals("2", value(result, R + TYPES[1], id(1), "lastSendingStatus").getAttrValue());
		assertEquals(String.valueOf(Instant.parse("2026-12-17T08:00:05Z").toEpochMilli()),
				value(result, R + TYPES[1], id(1), "connectTime").getAttrValue());
		long age = Long.parseLong(value(result, R + TYPES[1], id(1), "disconnectAge").getAttrValue());
		// The age depends on when it is read, so it is compared with a freshly computed age with a
		// minute of slack.
		assertTrue(Math.abs(age - (System.currentTimeMillis() - Instant.parse("2026-12-17T07:59:00Z").toEpochMilli())) < 60_000);
		assertEquals("2", value(result, R + TYPES[3], id(3), "status").getAttrValue());
		assertEquals("1", value(result, R + TYPES[4], id(4), "type").getAttrValue());
		// A negative acknowledgement time of 0 is expected to give a null age rather than a
		// number.
		assertEquals("0", value(result, R + TYPES[4], id(4), "lastNegativeAcknowledgementTime").getAttrValue());
		assertNull(value(result, R + TYPES[4], id(4), "lastNegativeAcknowledgementAge").getAttrValue());
		assertEquals("1", value(result, R + TYPES[5], id(5), "deliveryMode").getAttrValue());
	}

	static AttributeValue value(AttributeResult result, String type, String id, String attribute) throws Exception {
		return result.getAttributeValueFromResult(type, id, attribute);
	}

	@Test
	void singleAttributeValue() throws Exception {
		assertEquals("12", provider.getAttributeValue(R + TYPES[2], id(2), "currentSize").getAttrValue());
		AttributeValue missing = provider.getAttributeValue(R + TYPES[2], id(2), "noSuchAttribute");
		// An unknown attribute gives an empty value with an exception message naming it, not a
		// thrown exception.
		assertEquals("", missing.getAttrValue());
		assertTrue(missing.getAttrException().contains("noSuchAttribute"));
	}

	@Test
	void wrongPasswordFailsThePingAndDiscovery() {
		CachingMonitoringProvider wrong = create(server.getPort(), "wrong");
		PingException e = assertThrows(PingException.class, wrong::ping);
		// The JMX login refusal sits two causes deep in the ping exception.
		assertInstanceOf(SecurityException.class, e.getCause().getCause());
		assertThrows(ModelException.class, wrong::getManagedModel);
	}

	@Test
	void pingsAnSslServerThatTheConfiguredTrustStoreTrusts(@TempDir Path dir) throws Exception {
		// a self-signed key pair; its file is the server's key store and the provider's trust store
		String store = dir.resolve("des.p12").toString();
		String bin = Paths.get(System.getProperty("java.home"), "bin").toString();
		// keytool must exit with 0; the store password is the same one SslServer uses and the one
		// passed below as the trust store password.
		assertEquals(0, new ProcessBuilder(Paths.get(bin, "keytool").toString(), "-genkeypair", "-alias", "des", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit")
				.inheritIO().start().waitFor());
		int port;
		// Reserves a free loopback port and releases it for the child JVM to bind.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Process secured = new ProcessBuilder(Paths.get(bin, "java").toString(), "-cp", System.getProperty("java.class.path"),
				SslServer.class.getName(), store, String.valueOf(port)).start();
		try {
			// Waits until the child prints started.
			secured.getInputStream().read();
			// The trust store and its password in the input let the provider accept the
			// self-signed key.
			assertTrue(new CachingMonitoringProvider(new DESMonitoringProvider(),
					new DESInputContext("127.0.0.1", port, "", "", store, "changeit")).ping());
		} finally {
			secured.destroy();
		}
	}

	/**
	 * A JMX server whose connector answers over SSL with the key of the given store, on the given
	 * port; in a JVM of its own, as a JVM's SSL sockets keep the trust store of the first one made.
	 */
	public static class SslServer {
		/**
		 * Takes the store path and the port as arguments; the store password is fixed.
		 */
		public static void main(String[] args) throws Exception {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Only key managers are given; null trust managers and a null random source take the
			// JSSE defaults.
			ssl.init(keyManagers.getKeyManagers(), null, null);
			// the registry calls back the stub bound in it over the stub's SSL sockets
			System.setProperty("javax.net.ssl.trustStore", args[0]);
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			// Makes the connector's RMI stubs carry the loopback address.
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			int port = Integer.parseInt(args[1]);
			// The registry uses plain loopback sockets; only the JMX connector below uses SSL.
			LocateRegistry.createRegistry(port, null, p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress()));
			// Clients get an SslRMIClientSocketFactory inside the stub, while server sockets come
			// from the SSL context built above and are bound to loopback.
			JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
					Map.of(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new SslRMIClientSocketFactory(),
							RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, (RMIServerSocketFactory) p -> ssl
									.getServerSocketFactory().createServerSocket(p, 0, InetAddress.getLoopbackAddress())),
					MBeanServerFactory.newMBeanServer()).start();
			// The parent test blocks reading this output before it pings.
			System.out.println("started");
		}
	}

	@Test
	void closedPortFailsThePingAndReadsNoValues() throws Exception {
		int port;
		// Same free-then-closed loopback port as above, so nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		CachingMonitoringProvider closed = create(port, "secret");
		assertThrows(PingException.class, closed::ping);
		assertThrows(ModelException.class, closed::getManagedModel);
		String root = R + ";127.0.0.1:" + port;
		// With no server answering, the root ObjectStatus reads as 0 rather than failing.
		assertEquals("0", closed.getAttributeValue(R, root, "ObjectStatus").getAttrValue());
		// a failed subscriber read gives a value that carries the exception, not an empty slot
		String subscriber = R + TYPES[4] + ";127.0.0.1:" + port + ";" + NAMES[4];
		assertNotNull(closed.getAttributeValue(R + TYPES[4], subscriber, "status").getAttrException());
		String service = R + TYPES[1] + ";127.0.0.1:" + port + ";" + NAMES[1];
		// A failed service read likewise gives a value carrying an exception.
		assertNotNull(closed.getAttributeValue(R + TYPES[1], service, "connected").getAttrException());
	}

	@Test
	void invalidInputIsRejectedWithTheProvidersMessage() {
		RuntimeException noHost = assertThrows(RuntimeException.class,
				() -> new CachingMonitoringProvider(new DESMonitoringProvider(), new DESInputContext("", 18400)).ping());
		// An empty host and port 0 fail with different message codes, each checked by its prefix.
		assertTrue(noHost.getCause().getMessage().startsWith("CMPDESE0005"));
		RuntimeException noPort = assertThrows(RuntimeException.class,
				() -> new CachingMonitoringProvider(new DESMonitoringProvider(), new DESInputContext("127.0.0.1", 0)).ping());
		assertTrue(noPort.getCause().getMessage().startsWith("CMPDESE0006"));
	}
}
