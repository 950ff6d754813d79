/*
 * Drives EventRoutingMonitoringProvider through CachingMonitoringProvider against a JmxServer that
 * serves the beans described in eventrouting.mbeans. One server and one provider are started
 * before all tests and shared by most of them. The tests for restart, SSL and a closed port build
 * their own server or provider instead. Expected instance IDs are put together by id() from the
 * root type, the server address and an object name, so TYPES and NAMES must stay aligned by index.
 */
package com.zallador.cmp.eventroutingprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

import com.zallador.cmp.eventroutingprovider.context.EventRoutingInputContext;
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

/** Each job through the caching provider, as the example joins it, against the JMX stand-in serving stubs/jmx/eventrouting.mbeans. */
class EventRoutingMonitoringProviderTest {

	/**
	 * Root meta model type ID; every other type ID here is R followed by a TYPES suffix.
	 */
	private static final String R = "com.zallador.event.routing.jmx";
	/**
	 * Index order matters: tests use 0 for IPService, 1 for UMService, 2 for OnDiskQueue and 3 for
	 * InMemoryQueue, and NAMES holds the object name at the same index.
	 */
	private static final String[] TYPES = { ".IPService", ".UMService", ".OnDiskQueue", ".InMemoryQueue" };
	private static final String[] NAMES = { "serviceName=In-Process,type=Services", "serviceName=UM1,type=Services",
			"queueName=On-Disk Store 1,type=Queues", "queueName=Memory1,type=Queues" };

	static JmxServer server;
	static String at;
	static CachingMonitoringProvider provider;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 leaves the choice of port to JmxServer, and getPort reads back the port it took.
		server = new JmxServer(Paths.get("../stubs/jmx/eventrouting.mbeans"), 0, null, null);
		// Shared by id() and the root instance ID checks, so it must be set before any test builds
		// an expected ID.
		at = "127.0.0.1:" + server.getPort();
		provider = create(server.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static CachingMonitoringProvider create(int port) {
		// Empty user and password pass validation, which checks only that the host is non-empty
		// and the port is positive.
		return new CachingMonitoringProvider(new EventRoutingMonitoringProvider(),
				new EventRoutingInputContext("127.0.0.1", port, "", ""));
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
		// A server of its own, so stopping it leaves the shared server running for the other
		// tests.
		JmxServer own = new JmxServer(Paths.get("../stubs/jmx/eventrouting.mbeans"), 0, null, null);
		CachingMonitoringProvider p = create(own.getPort());
		assertTrue(p.ping());
		own.stop();
		// restarted on the same port in a JVM of its own, as the stand-in cannot bind it again in this one
		Process restarted = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Paths.get(JmxServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
				JmxServer.class.getName(), "../stubs/jmx/eventrouting.mbeans", String.valueOf(own.getPort())).start();
		try {
			// Blocks until the child JVM writes its first byte, so the pings below run only after
			// the restarted server has produced output.
			restarted.getInputStream().read();
			// The first ping after the restart must fail and the second must succeed, so the
			// provider must recover on a later call rather than stay broken.
			assertThrows(PingException.class, p::ping);
			assertTrue(p.ping());
		} finally {
			restarted.destroy();
		}
	}

	@Test
	void metaModel() throws Exception {
		MetaModel metaModel = provider.getMetaModel();
		assertEquals(R, metaModel.getRootModelType());
		// Five model types are the root plus the four entries of TYPES.
		assertEquals(5, metaModel.getModelTypes().size());
		assertEquals(4, metaModel.getMetaModelRelations().size());
		assertTrue(metaModel.getMetaModelType(R + ".UMService").getMetaModelAttributes().containsKey("failedDurationTime"));
	}

	@Test
	void modelInstancesOfEveryType() throws Exception {
		ManagedModel model = provider.getManagedModel();
		assertEquals(R + ";" + at, model.getRootInstanceID());
		// the services differ only by class name: the messaging service's names the provider's marker
		for (int i = 0; i < TYPES.length; i++) {
			// Every type must have exactly one instance, and its ID must match id(i).
			ModelInstance[] instances = provider.getModelInstances(R + TYPES[i]);
			assertEquals(1, instances.length, TYPES[i]);
			assertEquals(id(i), instances[0].getModelInstanceID());
		}
		assertEquals(4, model.getModelInstanceRelations().size());
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		AttributeQuery query = new AttributeQuery();
		// The root instance is addressed by R;host:port, without an object name.
		query.addAttributeAndInstanceToQuery(R, "ObjectStatus", R + ";" + at);
		String[] service = { "ObjectStatus", "ServiceStatus", "connected", "reliability", "usage", "sentEvents", "failedDurationTime" };
		query.addAttributesToQuery(R + TYPES[0], service);
		query.addModelInstanceToQuery(R + TYPES[0], id(0));
		query.addAttributesToQuery(R + TYPES[1], service);
		query.addModelInstanceToQuery(R + TYPES[1], id(1));
		query.addAttributesToQuery(R + TYPES[3], new String[] { "ObjectStatus", "QueueStatus", "currentSize" });
		query.addModelInstanceToQuery(R + TYPES[3], id(3));
		AttributeResult result = provider.getAttributeResult(query);
		assertEquals("1", result.getAttributeValueFromResult(R, R + ";" + at, "ObjectStatus").getAttrValue());
		// Expected values are listed in the same order as the service array.
		assertValues(result, 0, service, "1", "1", "1", "1", "3", "310", "0");
		assertValues(result, 1, service, "0", "2", "0", "2", "1", "5200", "2500");
		assertValues(result, 3, new String[] { "ObjectStatus", "QueueStatus", "currentSize" }, "0", "3", "1000");
	}

	/**
	 * values[i] is compared with attributes[i], so values needs at least as many entries as
	 * attributes.
	 */
	static void assertValues(AttributeResult result, int type, String[] attributes, String... values) throws Exception {
		for (int i = 0; i < attributes.length; i++) {
			assertEquals(values[i], result.getAttributeValueFromResult(R + TYPES[type], id(type), attributes[i]).getAttrValue(),
					TYPES[type] + " " + attributes[i]);
		}
	}

	@Test
	void singleAttributeValue() throws Exception {
		assertEquals("1", provider.getAttributeValue(R + TYPES[2], id(2), "QueueStatus").getAttrValue());
		AttributeValue missing = provider.getAttributeValue(R + TYPES[2], id(2), "noSuchAttribute");
		// An unknown attribute gives an empty value with an exception text naming it, not a thrown
		// exception.
		assertEquals("", missing.getAttrValue());
		assertTrue(missing.getAttrException().contains("noSuchAttribute"));
	}

	@Test
	void pingsAnSslServerThatTheConfiguredTrustStoreTrusts(@TempDir Path dir) throws Exception {
		// a self-signed key pair; its file is the server's key store and the provider's trust store
		String store = dir.resolve("eventrouting.p12").toString();
		String bin = Paths.get(System.getProperty("java.home"), "bin").toString();
		// The key store password must match the literal that SslServer uses and the trust store
		// password given to the provider below.
		assertEquals(0, new ProcessBuilder(Paths.get(bin, "keytool").toString(), "-genkeypair", "-alias", "eventrouting", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit")
				.inheritIO().start().waitFor());
		int port;
		// The socket is closed when the try block ends, which frees the port for the child JVM to
		// bind.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Process secured = new ProcessBuilder(Paths.get(bin, "java").toString(), "-cp", System.getProperty("java.class.path"),
				SslServer.class.getName(), store, String.valueOf(port)).start();
		try {
			secured.getInputStream().read();
			// The key store file is also the trust store, so the provider trusts the server's
			// self-signed certificate.
			assertTrue(new CachingMonitoringProvider(new EventRoutingMonitoringProvider(),
					new EventRoutingInputContext("127.0.0.1", port, "", "", store, "changeit")).ping());
		} finally {
			// Destroying the child in finally keeps the SSL server from outliving a failing test.
			secured.destroy();
		}
	}

	/**
	 * A JMX server whose connector answers over SSL with the key of the given store, on the given
	 * port; in a JVM of its own, as a JVM's SSL sockets keep the trust store of the first one made.
	 */
	public static class SslServer {
		public static void main(String[] args) throws Exception {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source leave those to the platform defaults;
			// only the server key is configured.
			ssl.init(keyManagers.getKeyManagers(), null, null);
			// the registry calls back the stub bound in it over the stub's SSL sockets
			System.setProperty("javax.net.ssl.trustStore", args[0]);
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			// The loopback host is set so that remote objects exported in this JVM name 127.0.0.1.
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			int port = Integer.parseInt(args[1]);
			// The registry uses the default client socket factory, and its server sockets listen
			// on loopback only.
			LocateRegistry.createRegistry(port, null, p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress()));
			// The SSL client factory makes clients reach the connector over SSL, and the server
			// factory accepts with the key store loaded above.
			JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
					Map.of(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new SslRMIClientSocketFactory(),
							RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, (RMIServerSocketFactory) p -> ssl
									.getServerSocketFactory().createServerSocket(p, 0, InetAddress.getLoopbackAddress())),
					MBeanServerFactory.newMBeanServer()).start();
			// The parent's blocking read returns on this output, which is printed only after the
			// connector has started.
			System.out.println("started");
		}
	}

	@Test
	void closedPortFailsThePingAndDiscovery() throws Exception {
		int port;
		// The socket is closed at once, so nothing is expected to listen on this port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		CachingMonitoringProvider closed = create(port);
		PingException e = assertThrows(PingException.class, closed::ping);
		// The ping failure message must name the host and port that were tried.
		assertTrue(e.getMessage().contains("Failed to ping Event Routing JMX on 127.0.0.1:" + port));
		assertThrows(ModelException.class, closed::getManagedModel);
		// Reading the root ObjectStatus on an unreachable server returns "0" rather than throwing.
		assertEquals("0", closed.getAttributeValue(R, R + ";127.0.0.1:" + port, "ObjectStatus").getAttrValue());
	}

	@Test
	void invalidInputIsRejectedWithTheProvidersMessage() {
		// A null host fails before the port 18450 is checked, so the cause carries the message for
		// CMPERTE0005.
		RuntimeException noHost = assertThrows(RuntimeException.class, () -> new CachingMonitoringProvider(
				new EventRoutingMonitoringProvider(), new EventRoutingInputContext(null, 18450)).ping());
		assertTrue(noHost.getCause().getMessage().startsWith("CMPERTE0005"));
	}
}
