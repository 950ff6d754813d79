/*
 * Tests the provider through the caching wrapper against this JVM's own platform MBeans. Before
 * all tests an RMI registry and a JMX connector server are started on one free loopback port, and
 * every context connects there; both are shut down after all tests. Providers are built from the
 * example's host and comma-separated MBean filter list, with a filter name that becomes part of
 * every type name. The tests cover ping, the meta model, instance listing, attribute reads,
 * composite and array attributes, a second domain with a clashing type key, separate filters per
 * context, a refused port and an empty filter name.
 */
package com.zallador.cmp.jmxprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zallador.cmp.jmxprovider.context.JmxInputContext;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.verify.TestAppender;
import com.zallador.cmp.verify.TestServerData;

/** The provider's jobs against this JVM's platform MBeans, served by a JMX connector on localhost. */
class JmxMonitoringProviderTest {

	/**
	 * Type names join the prefix, the filter name "jvm", the domain, the key "type" and its value.
	 */
	private static final String MEMORY = "com.zallador.jmx.jvm.java.lang.type.Memory";
	private static final String GC = "com.zallador.jmx.jvm.java.lang.type.GarbageCollector";
	/** The example's properties for this provider: host and MBean type filter. */
	private static final TestServerData EXAMPLE = new TestServerData("../example/jmx.properties");

	private static Registry registry;
	private static JMXConnectorServer server;
	private static int port;

	@BeforeAll
	static void startConnector() throws Exception {
		// Binding port 0 and closing the socket yields a free port for the registry.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// registry and connector listen on localhost only
		RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
		// A null client socket factory keeps RMI's default client sockets.
		registry = LocateRegistry.createRegistry(port, null, loopback);
		// The service URL finds the connector through the registry under the name "jmxrmi"; the
		// connector's own RMI socket also uses the loopback factory, and it serves the platform
		// MBeanServer, so clients see this JVM's MBeans.
		server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
				Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
				ManagementFactory.getPlatformMBeanServer());
		server.start();
	}

	@AfterAll
	static void stopConnector() throws Exception {
		server.stop();
		// Unexporting the registry with force set to true releases its port even while calls are
		// in progress.
		UnicastRemoteObject.unexportObject(registry, true);
	}

	/**
	 * The MBean filter list is the example's "mbeans" property split at commas; the two empty
	 * strings are passed as they are.
	 */
	private static CachingMonitoringProvider provider(String filterName, int port) {
		return new CachingMonitoringProvider(new JmxMonitoringProvider(),
				new JmxInputContext(EXAMPLE.get(TestServerData.Field.HOST), port, filterName,
						List.of(EXAMPLE.get("mbeans").split(",")), "", ""));
	}

	@Test
	void pingsAndTimesThePing() throws Exception {
		CachingMonitoringProvider provider = provider("jvm", port);
		assertTrue(provider.ping());
		assertNotNull(provider.getPingTime());
		// The context is destroyed once the ping has been checked.
		provider.destroyMonitoringContext();
	}

	@Test
	void describesTheFilteredMBeansAsMetaModel() throws Exception {
		MetaModel metaModel = provider("jvm", port).getMetaModel();
		// The root type is the prefix followed by the filter name.
		assertEquals("com.zallador.jmx.jvm", metaModel.getRootModelType());
		// Composite attributes are flattened into names such as "HeapMemoryUsage.used", one per
		// composite item.
		assertTrue(metaModel.getMetaModelType(MEMORY).getMetaModelAttributes().containsKey("HeapMemoryUsage.used"));
		assertNotNull(metaModel.getMetaModelType(GC));
	}

	@Test
	void listsInstancesOfEveryTypeTheMetaModelNames() throws Exception {
		CachingMonitoringProvider provider = provider("jvm", port);
		ManagedModel model = provider.getManagedModel();
		assertEquals("com.zallador.jmx.jvm;127.0.0.1:" + port + ".jvm;JMXServer", model.getRootInstanceID());
		ModelInstance[] collectors = provider.getModelInstances(GC);
		// One instance is expected per garbage collector MXBean in this JVM.
		assertEquals(ManagementFactory.getGarbageCollectorMXBeans().size(), collectors.length);
		assertTrue(collectors[0].getModelInstanceID().contains("type=GarbageCollector"));
	}

	@Test
	void readsValuesByQueryAndSingly() throws Exception {
		CachingMonitoringProvider provider = provider("jvm", port);
		// The Memory type has a single instance, whose ID is taken from the provider rather than
		// built by hand.
		String memory = provider.getModelInstances(MEMORY)[0].getModelInstanceID();
		AttributeQuery query = new AttributeQuery();
		query.addModelInstanceToQuery(MEMORY, memory);
		query.addAttributesToQuery(MEMORY, new String[] { "ObjectStatus", "HeapMemoryUsage.used", "Verbose" });
		AttributeResult result = provider.getAttributeResult(query);
		assertEquals("1", result.getAttributeValueFromResult(MEMORY, memory, "ObjectStatus").getAttrValue());
		assertTrue(Long.parseLong(result.getAttributeValueFromResult(MEMORY, memory, "HeapMemoryUsage.used").getAttrValue()) > 0);

		// Single reads must agree with the query path for both a value and the status.
		assertTrue(Long.parseLong(provider.getAttributeValue(MEMORY, memory, "HeapMemoryUsage.used").getAttrValue()) > 0);
		assertEquals("1", provider.getAttributeValue(MEMORY, memory, "ObjectStatus").getAttrValue());
		// An unknown attribute comes back as a value with an exception, not as a thrown error.
		assertNotNull(provider.getAttributeValue(MEMORY, memory, "NoSuchAttribute").getAttrException());
	}

	/** Served as zz:type=Memory: a second domain with a type name java.lang has too. */
	public interface ProbeMXBean {
		/**
		 * Because the interface name ends in MXBean, the Usage result is mapped to composite data
		 * with the items "used" and "max".
		 */
		Usage getUsage();

		/**
		 * The array maps to an array of composites, which the provider reads by the same item
		 * name.
		 */
		Usage[] getUsages();
	}

	/** Its composite has a null item and, in the array, no "name" item. */
	public static class Usage {
		public Long getUsed() {
			return 5L;
		}

		public Long getMax() {
			return null;
		}
	}

	@Test
	void keepsTheTypesOfEveryDomainAndReadsCompositesWithNullOrUnnamedItems() throws Exception {
		ObjectName probe = new ObjectName("zz:type=Memory");
		// The anonymous implementation is registered under the zz domain with the same type key,
		// Memory, that java.lang uses.
		ManagementFactory.getPlatformMBeanServer().registerMBean(new ProbeMXBean() {
			public Usage getUsage() {
				return new Usage();
			}

			public Usage[] getUsages() {
				return new Usage[] { new Usage() };
			}
		}, probe);
		try {
			CachingMonitoringProvider provider = new CachingMonitoringProvider(new JmxMonitoringProvider(),
					new JmxInputContext("127.0.0.1", port, "jvm", List.of("java.lang:Memory", "zz:Memory"), "", ""));
			// java.lang's Memory type still has exactly one instance, so the zz MBean was not
			// merged into it.
			assertEquals(1, provider.getModelInstances(MEMORY).length);
			String zz = "com.zallador.jmx.jvm.zz.type.Memory";
			String id = provider.getModelInstances(zz)[0].getModelInstanceID();
			// The "used" item is 5, read even though the sibling "max" item is null.
			assertEquals("5", provider.getAttributeValue(zz, id, "Usage.used").getAttrValue());
			// The array attribute yields 5 from its single element.
			assertEquals("5", provider.getAttributeValue(zz, id, "Usages.used").getAttrValue());
			provider.destroyMonitoringContext();
		} finally {
			// The probe is unregistered in finally, so it does not stay in the platform server for
			// later tests.
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(probe);
		}
	}

	@Test
	void twoContextsKeepTheirOwnFilter() throws Exception {
		// The first context is pinged before a second context with another filter is created and
		// pinged.
		CachingMonitoringProvider first = provider("one", port);
		first.ping();
		provider("two", port).ping();
		// The first provider keeps its own filter name after the second context exists.
		assertEquals("com.zallador.jmx.one", first.getMetaModel().getRootModelType());
	}

	@Test
	void aClosedPortFailsThePingWithTheProvidersMessage() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The appender is attached across context creation and ping, since the error is logged
		// when the context is built.
		TestAppender appender = new TestAppender().install();
		try {
			PingException e = assertThrows(PingException.class, () -> provider("jvm", closed).ping());
			// The message starts with the host and the refused port.
			assertTrue(e.getMessage().startsWith("Failed to ping JMX on 127.0.0.1:" + closed));
			// the failed discovery is logged when the context is built
			assertTrue(appender.hasEventsOfLevel(Level.ERROR));
		} finally {
			appender.uninstall();
		}
	}

	@Test
	void anEmptyFilterNameGivesNoMetaModel() throws Exception {
		// With an empty filter name the provider returns no meta model at all.
		assertNull(provider("", port).getMetaModel());
	}
}
