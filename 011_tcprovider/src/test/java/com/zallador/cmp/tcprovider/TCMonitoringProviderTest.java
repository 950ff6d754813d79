/*
 * Starts one TCServer on a free local port, serving tc.json, before all tests. Each case wraps a
 * new TCMonitoringProvider in a CachingMonitoringProvider with its own TCInputContext. Cases that
 * need edited data start their own server from a temporary copy and stop it in finally, while
 * cases that need an unreachable server use a port whose socket was just closed. Instance IDs join
 * the type, a connection part and child names with semicolons, and the connection part differs
 * between the two modes.
 */
package com.zallador.cmp.tcprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.tc.TCServer;
import com.zallador.cmp.tcprovider.context.TCInputContext;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The provider's jobs as the example joins them, in both connection modes (through the management
 * server with its login, and direct to a server agent), against the stand-in with its shipped data.
 */
class TCMonitoringProviderTest {

	/**
	 * A relative path resolves against the working directory, so the tests must run from a
	 * directory where ../stubs/tc/tc.json exists.
	 */
	private static final Path DATA = Path.of("../stubs/tc/tc.json");
	/**
	 * These type IDs both look up meta-model types and prefix instance IDs, so they must match the
	 * provider's meta-model exactly.
	 */
	private static final String CONNECTION = "com.zallador.tc.connection";
	private static final String TSA = "com.zallador.tc.tsa";
	private static final String SERVER = "com.zallador.tc.tsa.server";
	private static final String MANAGER = "com.zallador.tc.cachemanager";
	private static final String CACHE = "com.zallador.tc.cache";

	private static HttpServer server;
	private static int port;

	@BeforeAll
	static void startStandIn() throws IOException {
		// Port 0 lets the system choose a free port, and the chosen port is read back so every
		// provider and expected ID uses it.
		server = TCServer.start(DATA, 0);
		port = server.getAddress().getPort();
	}

	@AfterAll
	static void stopStandIn() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	private static CachingMonitoringProvider provider(String mode, int port, String connection, String password) {
		return new CachingMonitoringProvider(new TCMonitoringProvider(),
				new TCInputContext(mode, "127.0.0.1", port, connection, "admin", password));
	}

	private static CachingMonitoringProvider provider(String mode) {
		// The TMS cases pass with conn1 and secret, so this is a connection and login that tc.json
		// accepts.
		return provider(mode, port, "conn1", "secret");
	}

	/** The part after the type in the IDs of the connection's children. */
	private static String x(String mode, int port, String connection) {
		return "Direct".equals(mode) ? connection : "127.0.0.1:" + port + "." + connection;
	}

	/** A stand-in serving the shipped data as changed by edit; stopped by the caller. */
	private static HttpServer standIn(UnaryOperator<String> edit) throws IOException {
		// Only the temporary copy is edited and it is deleted on exit, so tc.json and the shared
		// server stay unchanged.
		Path data = Files.createTempFile("tc", ".json");
		data.toFile().deleteOnExit();
		Files.writeString(data, edit.apply(Files.readString(DATA)));
		// Port 0 again, so this server never collides with the shared one.
		return TCServer.start(data, 0);
	}

	@ParameterizedTest
	@ValueSource(strings = { "TMS", "Direct" })
	void pingAndPingTime(String mode) throws Exception {
		CachingMonitoringProvider provider = provider(mode);
		assertTrue(provider.ping());
		assertTrue(provider.getPingTime() >= 0);
	}

	@ParameterizedTest
	@ValueSource(strings = { "TMS", "Direct" })
	void metaModel(String mode) throws Exception {
		MetaModel metaModel = provider(mode).getMetaModel();
		assertEquals(CONNECTION, metaModel.getRootModelType());
		// The counts of 6 types, 5 relations and 85 cache attributes are the same in both modes,
		// so changing the meta-model means updating them here.
		assertEquals(6, metaModel.getModelTypes().size());
		assertEquals(5, metaModel.getMetaModelRelations().size());
		assertEquals(85, metaModel.getMetaModelType(CACHE).getMetaModelAttributes().size());
	}

	@ParameterizedTest
	@ValueSource(strings = { "TMS", "Direct" })
	void modelInstancesHaveTheConnectionAsRoot(String mode) throws Exception {
		CachingMonitoringProvider provider = provider(mode);
		ManagedModel model = provider.getManagedModel();
		String x = x(mode, port, "conn1");
		// Unlike the children, the root always carries host:port before the connection name,
		// whatever the mode.
		assertEquals(CONNECTION + ";127.0.0.1:" + port + ".conn1", model.getRootInstanceID());
		assertEquals(TSA + ";" + x, model.getModelInstances(TSA)[0].getModelInstanceID());
		assertEquals(2, model.getModelInstances(SERVER).length);
		assertEquals(1, model.getModelInstances(MANAGER).length);
		// The cache ID appends the manager name and the cache name, keeping the space in "customer
		// cache", which also comes back as the CacheName property.
		ModelInstance cache = model.getModelInstance(CACHE, CACHE + ";" + x + ";orders;customer cache");
		assertEquals("customer cache", cache.getModelInstanceProperties().getProperty("CacheName"));
		// Asking the provider directly gives the same two caches as the model.
		assertEquals(2, provider.getModelInstances(CACHE).length);
		// Relations run from parent to child: from the manager orders to its cache, and from the
		// server array to server2.
		assertTrue(model.getModelInstanceRelations().stream().anyMatch(r -> isRelation(r, MANAGER + ";" + x + ";orders",
				CACHE + ";" + x + ";orders;orderCache")));
		assertTrue(model.getModelInstanceRelations().stream()
				.anyMatch(r -> isRelation(r, TSA + ";" + x, SERVER + ";" + x + ";server2")));
	}

	private static boolean isRelation(ModelInstanceRelation r, String parent, String child) {
		return parent.equals(r.getPrimaryInstanceID()) && child.equals(r.getSecondaryInstanceID());
	}

	@ParameterizedTest
	@ValueSource(strings = { "TMS", "Direct" })
	void attributeValuesByQuery(String mode) throws Exception {
		CachingMonitoringProvider provider = provider(mode);
		String x = x(mode, port, "conn1");
		AttributeQuery query = new AttributeQuery();
		// Queries every discovered instance of three types with all attributes the meta-model
		// lists for each type.
		for (String type : new String[] { TSA, SERVER, CACHE }) {
			for (ModelInstance instance : provider.getModelInstances(type)) {
				query.addModelInstanceToQuery(type, instance.getModelInstanceID());
			}
			query.addAttributesToQuery(type,
					provider.getMetaModelType(type).getMetaModelAttributes().keySet().toArray(new String[0]));
		}
		AttributeResult result = provider.getAttributeResult(query);
		for (String type : new String[] { TSA, SERVER, CACHE }) {
			for (ModelInstance instance : provider.getModelInstances(type)) {
				for (AttributeValue value : result.getAttributeValuesFromResult(type, instance.getModelInstanceID())) {
					// The attribute ID is passed as the assertion message, so a failure names the
					// attribute that could not be read.
					assertNull(value.getAttrException(), value.getAttrID());
				}
			}
		}
		// Values come back as text taken from tc.json, with Secured as "0" rather than false.
		assertEquals("2", result.getAttributeValueFromResult(TSA, TSA + ";" + x, "ServerSize").getAttrValue());
		assertEquals("1", result.getAttributeValueFromResult(TSA, TSA + ";" + x, "ActiveServerSize").getAttrValue());
		assertEquals("3", result.getAttributeValueFromResult(TSA, TSA + ";" + x, "ClientSize").getAttrValue());
		assertEquals("0", result.getAttributeValueFromResult(TSA, TSA + ";" + x, "Secured").getAttrValue());
		assertEquals("33554432",
				result.getAttributeValueFromResult(SERVER, SERVER + ";" + x + ";server1", "OffheapUsedSize").getAttrValue());
		AttributeValue size = result.getAttributeValueFromResult(CACHE, CACHE + ";" + x + ";orders;orderCache", "Size");
		assertEquals("4200", size.getAttrValue());
	}

	@ParameterizedTest
	@ValueSource(strings = { "TMS", "Direct" })
	void singleAttributeValue(String mode) throws Exception {
		String id = MANAGER + ";" + x(mode, port, "conn1") + ";orders";
		assertEquals("57", provider(mode).getAttributeValue(MANAGER, id, "CacheHitRate").getAttrValue());
	}

	@Test
	void wrongPasswordFailsTheLogin() throws Exception {
		// The edit returns the data unchanged, so the failed login goes to a server that no other
		// case uses.
		HttpServer own = standIn(data -> data);
		try {
			PingException e = assertThrows(PingException.class,
					() -> provider("TMS", own.getAddress().getPort(), "conn1", "wrong").ping());
			// The PingException wraps a cause whose message is the login failure text.
			assertEquals("Invalid username / password", e.getCause().getMessage());
		} finally {
			own.stop(0);
		}
	}

	/** A connection the management server does not list fails the ping, and discovery finds nothing. */
	@Test
	void unknownConnectionName() throws Exception {
		// conn9 is not in the data, so ping returns false instead of throwing and discovery yields
		// a null model. A read for it still returns a value, whose exception text names the cache.
		CachingMonitoringProvider provider = provider("TMS", port, "conn9", "secret");
		assertFalse(provider.ping());
		assertNull(provider.getManagedModel());
		AttributeValue status = provider.getAttributeValue(CACHE, CACHE + ";127.0.0.1:" + port + ".conn9;orders;nocache",
				"Size");
		assertEquals("Agent is offline or cache nocache is not found", status.getAttrException());
	}

	@Test
	void closedPort() throws Exception {
		int closed;
		// Binding port 0 finds a free port, and closing the socket at once leaves nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		CachingMonitoringProvider provider = provider("Direct", closed, "conn1", null);
		// An unreachable server makes ping throw, unlike the unknown connection above, where ping
		// returned false.
		assertThrows(PingException.class, provider::ping);
		AttributeValue status = provider.getAttributeValue(CONNECTION, CONNECTION + ";127.0.0.1:" + closed + ".conn1",
				"ObjectStatus");
		// Even offline, ObjectStatus is answered as "0", with an exception text naming the
		// connection in host:port form.
		assertEquals("0", status.getAttrValue());
		assertEquals("Connection 127.0.0.1:" + closed + ".conn1 is offline", status.getAttrException());
	}

	/** Each queried attribute of the connection is answered, not just the first slot. */
	@Test
	void connectionAnswersEveryAttribute() throws Exception {
		AttributeQuery query = new AttributeQuery();
		String id = CONNECTION + ";127.0.0.1:" + port + ".conn1";
		query.addModelInstanceToQuery(CONNECTION, id);
		// The unknown name gets its own exception text while ObjectStatus is still read as "1".
		query.addAttributesToQuery(CONNECTION, new String[] { "ObjectStatus", "NoSuchAttribute" });
		AttributeResult result = provider("Direct").getAttributeResult(query);
		assertEquals("1", result.getAttributeValueFromResult(CONNECTION, id, "ObjectStatus").getAttrValue());
		assertEquals("unknown attribute name",
				result.getAttributeValueFromResult(CONNECTION, id, "NoSuchAttribute").getAttrException());
	}

	/** A cache agent is discovered in place of the server array, as a child of the connection. */
	@Test
	void cacheAgent() throws Exception {
		// The search text must match tc.json character for character, spacing included, otherwise
		// the replace changes nothing and the agent stays a server array.
		HttpServer own = standIn(data -> data.replace("\"agentType\": \"TSA\"", "\"agentType\": \"Ehcache\""));
		try {
			int ownPort = own.getAddress().getPort();
			CachingMonitoringProvider provider = provider("TMS", ownPort, "conn1", "secret");
			ManagedModel model = provider.getManagedModel();
			String id = "com.zallador.tc.ehcache;127.0.0.1:" + ownPort + ".conn1";
			assertNotNull(model.getModelInstance("com.zallador.tc.ehcache", id));
			// No server array instances are found at all, not even an empty array.
			assertNull(model.getModelInstances(TSA));
			assertEquals("30", provider.getAttributeValue("com.zallador.tc.ehcache", id, "SampleHistorySize").getAttrValue());
		} finally {
			own.stop(0);
		}
	}

	/** A direct server array that stops answering is read through another live server it listed. */
	@Test
	void directFailoverToAnotherServer() throws Exception {
		String id = TSA + ";failover";
		// The result is discarded. This read against the live server lets the array's other
		// servers be learned, and because the next read builds a new provider, what it learns must
		// outlast this one.
		provider("Direct", port, "failover", null).getAttributeValue(TSA, id, "ObjectStatus");
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The closed port cannot answer, so ServerSize "2" can only come from another server the
		// array listed.
		AttributeValue size = provider("Direct", closed, "failover", null).getAttributeValue(TSA, id, "ServerSize");
		assertEquals("2", size.getAttrValue());
	}

	/** A failed caches or topology request leaves those parts out instead of failing the whole job. */
	@Test
	void failedCachesAndTopologyRequests() throws Exception {
		// The first brace opens the top JSON object, and the regex escapes it. The added
		// unavailable key lists the request paths that the server is to fail.
		HttpServer own = standIn(data -> data.replaceFirst("\\{",
				"{\"unavailable\": [\"/topologies\", \"/cacheManagers;names=orders/caches\"],"));
		try {
			int ownPort = own.getAddress().getPort();
			CachingMonitoringProvider provider = provider("Direct", ownPort, "conn1", null);
			ManagedModel model = provider.getManagedModel();
			// The manager is still found, while its caches and the servers from the topology are
			// missing, so both lookups give null.
			assertEquals(1, model.getModelInstances(MANAGER).length);
			assertNull(model.getModelInstances(CACHE));
			assertNull(model.getModelInstances(SERVER));
			AttributeQuery query = new AttributeQuery();
			// In direct mode the ID carries only the connection name.
			query.addModelInstanceToQuery(TSA, TSA + ";conn1");
			query.addAttributesToQuery(TSA, new String[] { "ServerSize", "Secured" });
			AttributeResult result = provider.getAttributeResult(query);
			// ServerSize fails with this exception text once the topology is missing, while
			// Secured is still answered.
			assertEquals("TCJsonUtil.findLeafFiledValues is null",
					result.getAttributeValueFromResult(TSA, TSA + ";conn1", "ServerSize").getAttrException());
			assertEquals("0", result.getAttributeValueFromResult(TSA, TSA + ";conn1", "Secured").getAttrValue());
		} finally {
			own.stop(0);
		}
	}
}
