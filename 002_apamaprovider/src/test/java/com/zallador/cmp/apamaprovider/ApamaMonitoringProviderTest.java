/*
 * Writes a properties file of root counters, with one instance per section, serves it from a local
 * CorrelatorServer, and drives ApamaMonitoringProvider through CachingMonitoringProvider. The
 * tests check ping, the meta model, model instances and relations, and attribute reads by query
 * and one at a time. They also check the results for a closed port, a server that answers 404 to
 * everything, and an empty host. The server and one provider are static and shared by the tests;
 * tests that need another port build their own provider with create.
 */
package com.zallador.cmp.apamaprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zallador.cmp.apamaprovider.context.ApamaInputContext;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelRelation;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.apama.CorrelatorServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through the provider as the example joins it, against the correlator stand-in.
 */
class ApamaMonitoringProviderTest {

	/**
	 * Each model type is this prefix followed by a lower-case type name, e.g.
	 * "com.zallador.apama.context".
	 */
	private static final String P = "com.zallador.apama.";
	/**
	 * SECTIONS and TYPES pair by index: each section in the server data gives the instances of the
	 * type at the same position, so javaApplications gives listener.
	 */
	private static final String[] SECTIONS = { "eventTypes", "timers", "containerTypes", "monitors",
			"javaApplications", "aggregates", "contexts", "receivers", "pluginReceivers" };
	private static final String[] TYPES = { "eventtype", "timer", "containertype", "monitor", "listener",
			"aggregate", "context", "receiver", "pluginreceiver" };

	@TempDir
	static Path dir;
	static HttpServer server;
	static String at;
	static CachingMonitoringProvider provider;

	@BeforeAll
	static void start() throws Exception {
		// status.* lines are the root counters. numConsumers=2 is read back as NumConsumers.
		StringBuilder data = new StringBuilder("status.numConsumers=2\nstatus.uptime=900\n");
		for (String section : SECTIONS) {
			// Each section lists one instance, named after the section plus "1", e.g. contexts1.
			data.append(section).append('=').append(section).append("1\n");
		}
		// Keys of the form section.instance.name set one instance's counter. channels=true comes
		// back as NumChannels "1", and queueSize=3 as QueueSize "3".
		data.append("timers.timers1.timers=5\ncontexts.contexts1.queueSize=3\ncontexts.contexts1.channels=true\n"
				+ "pluginReceivers.pluginReceivers1.queueSize=8\n");
		Path file = Files.writeString(dir.resolve("correlator.properties"), data);
		// Port 0 lets the system pick a free port, read back from the server address for the
		// instance IDs.
		server = CorrelatorServer.start(file, 0);
		at = "127.0.0.1:" + server.getAddress().getPort();
		provider = create(server.getAddress().getPort());
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static CachingMonitoringProvider create(int port) {
		return new CachingMonitoringProvider(new ApamaMonitoringProvider(), new ApamaInputContext("127.0.0.1", port));
	}

	@Test
	void ping() throws Exception {
		assertTrue(provider.ping());
		assertTrue(provider.getPingTime() >= 0);
	}

	@Test
	void metaModel() throws Exception {
		MetaModel metaModel = provider.getMetaModel();
		assertEquals(P + "correlator", metaModel.getRootModelType());
		// The 10 types are the correlator plus the 9 child types. The correlator alone has 25
		// attributes, and each of the 9 relations has the correlator as primary.
		assertEquals(10, metaModel.getModelTypes().size());
		assertEquals(25, metaModel.getMetaModelType(P + "correlator").getMetaModelAttributes().size());
		assertEquals(9, metaModel.getMetaModelRelations().size());
		for (MetaModelRelation relation : metaModel.getMetaModelRelations()) {
			assertEquals(P + "correlator", relation.getPrimaryModelType());
			assertNotNull(metaModel.getMetaModelType(relation.getSeondaryModelType()));
		}
	}

	@Test
	void modelInstances() throws Exception {
		ManagedModel model = provider.getManagedModel();
		// The root ID is the type and host:port with no name part, unlike the child IDs checked
		// below.
		String root = P + "correlator;" + at;
		assertEquals(root, model.getRootInstanceID());
		assertEquals(root, provider.getModelInstances(P + "correlator")[0].getModelInstanceID());
		for (int i = 0; i < TYPES.length; i++) {
			ModelInstance[] instances = provider.getModelInstances(P + TYPES[i]);
			assertEquals(1, instances.length, TYPES[i]);
			assertEquals(P + TYPES[i] + ";" + at + ";" + SECTIONS[i] + "1", instances[0].getModelInstanceID());
		}
		assertEquals(9, model.getModelInstanceRelations().size());
		for (ModelInstanceRelation relation : model.getModelInstanceRelations()) {
			assertEquals(root, relation.getPrimaryInstanceID());
		}
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		String context = P + "context;" + at + ";contexts1";
		AttributeQuery query = new AttributeQuery();
		query.addAttributeAndInstanceToQuery(P + "correlator", "NumConsumers", P + "correlator;" + at);
		query.addAttributeAndInstanceToQuery(P + "correlator", "NumMonitors", P + "correlator;" + at);
		query.addAttributeAndInstanceToQuery(P + "context", "QueueSize", context);
		query.addAttributeAndInstanceToQuery(P + "context", "NumChannels", context);
		// Reads the counter set by timers.timers1.timers=5.
		query.addAttributeAndInstanceToQuery(P + "timer", "NumTimers", P + "timer;" + at + ";timers1");
		AttributeResult result = provider.getAttributeResult(query);
		assertEquals("2", result.getAttributeValueFromResult(P + "correlator", P + "correlator;" + at, "NumConsumers").getAttrValue());
		// a counter the status document lacks reads as empty
		assertEquals("", result.getAttributeValueFromResult(P + "correlator", P + "correlator;" + at, "NumMonitors").getAttrValue());
		assertEquals("3", result.getAttributeValueFromResult(P + "context", context, "QueueSize").getAttrValue());
		assertEquals("1", result.getAttributeValueFromResult(P + "context", context, "NumChannels").getAttrValue());
		assertEquals("5", result.getAttributeValueFromResult(P + "timer", P + "timer;" + at + ";timers1", "NumTimers").getAttrValue());
	}

	@Test
	void singleAttributeValue() throws Exception {
		String id = P + "pluginreceiver;" + at + ";pluginReceivers1";
		assertEquals("8", provider.getAttributeValue(P + "pluginreceiver", id, "QueueSize").getAttrValue());
		// An attribute name the meta model does not know gives this exception text instead of a
		// value.
		AttributeValue unknown = provider.getAttributeValue(P + "monitor", P + "monitor;" + at + ";monitors1", "Bogus");
		assertEquals("unknown attribute name", unknown.getAttrException());
		// A receiver the correlator does not list reads as empty, with an exception set.
		AttributeValue gone = provider.getAttributeValue(P + "receiver", P + "receiver;" + at + ";gone", "QueueSize");
		assertEquals("", gone.getAttrValue());
		assertNotNull(gone.getAttrException());
		// a correlator that does not list the instance reports it down
		for (String type : new String[] { "aggregate", "containertype", "listener" }) {
			assertEquals("0", provider.getAttributeValue(P + type, P + type + ";" + at + ";gone", "ObjectStatus").getAttrValue(), type);
		}
	}

	@Test
	void closedPort() throws Exception {
		int port;
		// The socket closes when the try block ends, leaving a port with no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		CachingMonitoringProvider closed = create(port);
		// With nothing listening, ping and model building both throw. A status read instead gives
		// "0" with a connect message.
		assertThrows(PingException.class, closed::ping);
		assertThrows(ModelException.class, closed::getManagedModel);
		AttributeValue status = closed.getAttributeValue(P + "context", P + "context;127.0.0.1:" + port + ";c", "ObjectStatus");
		assertEquals("0", status.getAttrValue());
		assertTrue(status.getAttrException().startsWith("Cannot connect to Correlator"));
	}

	@Test
	void serverAnswersNotFound() throws Exception {
		// An HttpServer with no contexts answers 404 to every path, the status document included.
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.start();
		try {
			int port = empty.getAddress().getPort();
			CachingMonitoringProvider offline = create(port);
			// A 404 makes the ping false without an exception, and the managed model comes back
			// null.
			assertFalse(offline.ping());
			assertNull(offline.getManagedModel());
			AttributeValue status = offline.getAttributeValue(P + "correlator", P + "correlator;127.0.0.1:" + port, "ObjectStatus");
			assertEquals("0", status.getAttrValue());
			// The status read names the correlator's host:port in the offline message.
			assertEquals("Correlator 127.0.0.1:" + port + " is offline", status.getAttrException());
		} finally {
			empty.stop(0);
		}
	}

	@Test
	void emptyHost() {
		CachingMonitoringProvider noHost = new CachingMonitoringProvider(new ApamaMonitoringProvider(), new ApamaInputContext("", 1));
		// The empty host fails before any request, with MonitoringContextException as the direct
		// cause.
		RuntimeException e = assertThrows(RuntimeException.class, noHost::ping);
		assertTrue(e.getCause() instanceof MonitoringContextException);
		assertEquals("The correlator host is null or empty.", e.getCause().getMessage());
	}
}
