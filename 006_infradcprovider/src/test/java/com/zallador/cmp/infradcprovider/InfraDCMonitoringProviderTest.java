/*
 * Tests the provider through the caching wrapper against an HTTP server that InfraDCServer starts
 * from an XML data file. The shared server is started once before all tests on a port the system
 * picks, and its real port feeds every input context and expected instance ID. Each test builds
 * its own provider, so no context is shared between tests. The tests cover ping, the meta model,
 * the single root instance, attribute queries with unknown instances, types and attributes, host
 * validation, a refused port, and caching of the info response. One test starts a second server on
 * a temporary file so it can change the data between reads.
 */
package com.zallador.cmp.infradcprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zallador.cmp.infradcprovider.context.InfraDCInputContext;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModelType;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.infradc.InfraDCServer;
import com.zallador.cmp.verify.TestAppender;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The provider's jobs as the example joins them, against the stand-in with its shipped data.
 */
class InfraDCMonitoringProviderTest {

	private static final String TYPE = "com.zallador.infradc";
	/**
	 * A relative path resolves against the working directory, so the tests expect to run from the
	 * module's own directory.
	 */
	private static final Path DATA = Path.of("../stubs/infradc/infradc.xml");

	private static HttpServer server;
	private static int port;

	@BeforeAll
	static void startStandIn() throws IOException {
		// Port 0 binds any free port; the port actually bound is read back from the server
		// address.
		server = InfraDCServer.start(DATA, 0);
		port = server.getAddress().getPort();
	}

	@AfterAll
	static void stopStandIn() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	private static CachingMonitoringProvider provider(String host, int port, String name) {
		return new CachingMonitoringProvider(new InfraDCMonitoringProvider(), new InfraDCInputContext(host, port, name));
	}

	private static String instanceID() {
		return TYPE + ";127.0.0.1:" + port;
	}

	@Test
	void pingAndPingTime() throws Exception {
		CachingMonitoringProvider provider = provider("127.0.0.1", port, null);
		assertTrue(provider.ping());
		// Zero is allowed, since a local round trip can take under one time unit.
		assertTrue(provider.getPingTime() >= 0);
	}

	@Test
	void metaModel() throws Exception {
		MetaModelType type = provider("127.0.0.1", port, null).getMetaModelType(TYPE);
		// The same count is expected at the query test, where every attribute is read.
		assertEquals(18, type.getMetaModelAttributes().size());
		assertTrue(type.getMetaModelAttributes().containsKey("MonitoredKPICount"));
	}

	@Test
	void modelInstancesHaveTheServerAsRoot() throws Exception {
		// Naming the collector "dc1" makes the expected ID end in ";dc1".
		CachingMonitoringProvider provider = provider("127.0.0.1", port, "dc1");
		ManagedModel model = provider.getManagedModel();
		ModelInstance[] instances = provider.getModelInstances(TYPE);
		assertEquals(1, instances.length);
		assertEquals(instanceID() + ";dc1", instances[0].getModelInstanceID());
		// The only instance is also the model's root.
		assertEquals(instances[0].getModelInstanceID(), model.getRootInstanceID());
		// The port property holds the port as a decimal string.
		assertEquals(String.valueOf(port), instances[0].getModelInstanceProperties().getProperty("InfraDCPort"));
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		CachingMonitoringProvider provider = provider("127.0.0.1", port, null);
		// Asks for every attribute the meta model names, so the result must hold one value for
		// each of them.
		String[] attributes = provider.getMetaModelType(TYPE).getMetaModelAttributes().keySet().toArray(new String[0]);
		AttributeQuery query = new AttributeQuery();
		query.addModelInstanceToQuery(TYPE, instanceID());
		query.addAttributesToQuery(TYPE, attributes);
		AttributeResult result = provider.getAttributeResult(query);
		AttributeValue[] values = result.getAttributeValuesFromResult(TYPE, instanceID());
		assertEquals(18, values.length);
		for (AttributeValue value : values) {
			// The attribute ID is the failure message, so a failure names the attribute that
			// carried an exception.
			assertNull(value.getAttrException(), value.getAttrID());
		}
		assertEquals("1", result.getAttributeValueFromResult(TYPE, instanceID(), "ObjectStatus").getAttrValue());
		assertEquals("1", result.getAttributeValueFromResult(TYPE, instanceID(), "MonitoringOn").getAttrValue());
		assertEquals("0", result.getAttributeValueFromResult(TYPE, instanceID(), "ContainsResourceMessage").getAttrValue());
		assertEquals("104857600", result.getAttributeValueFromResult(TYPE, instanceID(), "FreeMemory").getAttrValue());
		assertEquals("INFO", result.getAttributeValueFromResult(TYPE, instanceID(), "MessageSeverity").getAttrValue());
	}

	@Test
	void singleAttributeValue() throws Exception {
		AttributeValue value = provider("127.0.0.1", port, null).getAttributeValue(TYPE, instanceID(), "UpTime");
		assertEquals("123456", value.getAttrValue());
	}

	/** An instance or type the server lacks gets failed entries; the known instance keeps its values. */
	@Test
	void queryWithUnknownInstanceTypeAndAttribute() throws Exception {
		CachingMonitoringProvider provider = provider("127.0.0.1", port, null);
		AttributeQuery query = new AttributeQuery();
		// The second instance names a host and port that no server answers for.
		query.addModelInstancesToQuery(TYPE, new String[] { instanceID(), TYPE + ";otherhost:1" });
		query.addAttributesToQuery(TYPE, new String[] { "ObjectStatus", "ThreadCount", "NoSuchAttribute" });
		// This type is not in the meta model, which the warning checked below reports.
		query.addAttributeAndInstanceToQuery("com.zallador.other", "ObjectStatus", "other;1");
		// The appender is attached only around the query, so the events it holds come from that
		// call; finally detaches it even if the query throws.
		TestAppender appender = new TestAppender().install();
		AttributeResult result;
		try {
			result = provider.getAttributeResult(query);
		} finally {
			appender.uninstall();
		}
		assertTrue(appender.hasEventsOfLevel(Level.WARN));
		// The unknown-type warning must be the last event logged during the call.
		assertEquals("Unknown model type: com.zallador.other During getting attribute values.",
				appender.getLast().getMessage().getFormattedMessage());
		// The known instance keeps its value even though other entries in the same query fail.
		assertEquals("40", result.getAttributeValueFromResult(TYPE, instanceID(), "ThreadCount").getAttrValue());
		assertEquals("unknown attribute name",
				result.getAttributeValueFromResult(TYPE, instanceID(), "NoSuchAttribute").getAttrException());
		AttributeValue missing = result.getAttributeValueFromResult(TYPE, TYPE + ";otherhost:1", "ObjectStatus");
		// An unreachable instance gets the value "0" together with an exception text rather than a
		// missing entry.
		assertEquals("0", missing.getAttrValue());
		assertEquals("Object is invalid or not available.", missing.getAttrException());
		// The entry for the unknown type is still present and holds "0".
		assertEquals("0", result.getAttributeValueFromResult("com.zallador.other", "other;1", "ObjectStatus").getAttrValue());
	}

	@Test
	void emptyHostIsRejectedWithTheBundleText() {
		MonitoringContextException e = assertThrows(MonitoringContextException.class,
				() -> new InfraDCMonitoringProvider().createMonitoringContext(new InfraDCInputContext("", port)));
		assertEquals("Error while validating InfraDC Input Context.  InfraDC host attribute cannot be null or empty.",
				e.getMessage());
	}

	@Test
	void closedPort() throws Exception {
		int closed;
		// Binding port 0 and closing the socket yields a port on which nothing listens, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		CachingMonitoringProvider provider = provider("127.0.0.1", closed, null);
		// The ping reports the refused connection by throwing.
		assertThrows(PingException.class, provider::ping);
		// An attribute read does not throw here: the status comes back as "0" with an exception
		// attached.
		AttributeValue status = provider.getAttributeValue(TYPE, TYPE + ";127.0.0.1:" + closed, "ObjectStatus");
		assertEquals("0", status.getAttrValue());
		assertNotNull(status.getAttrException());
	}

	/** Each fetch builds a new input context for the info URL; equal contexts must hit the 30 s cache. */
	@Test
	void infoIsCachedPerUrl() throws Exception {
		// A temporary file lets the test rewrite the data between two reads without touching the
		// shared server's data.
		Path data = Files.createTempFile("infradc", ".xml");
		Files.writeString(data, "<InfraDCInfo><threadCount>7</threadCount></InfraDCInfo>");
		HttpServer own = InfraDCServer.start(data, 0);
		try {
			int ownPort = own.getAddress().getPort();
			CachingMonitoringProvider provider = provider("127.0.0.1", ownPort, null);
			String id = TYPE + ";127.0.0.1:" + ownPort;
			assertEquals("7", provider.getAttributeValue(TYPE, id, "ThreadCount").getAttrValue());
			Files.writeString(data, "<InfraDCInfo><threadCount>8</threadCount></InfraDCInfo>");
			// The value is still "7" although the file now holds 8, because the second read uses
			// an equal context (same URL, null name) and is answered from the cache.
			assertEquals("7", provider.getAttributeValue(TYPE, id, "ThreadCount").getAttrValue());
		} finally {
			// The server is stopped before its data file is deleted.
			own.stop(0);
			Files.delete(data);
		}
	}
}
