/*
 * Drives the broker monitoring provider through a CachingMonitoringProvider against a BrokerServer
 * started in-process from a properties file written to a temporary directory. start builds one
 * shared server and one shared provider that most tests read from. Tests that need another
 * password, port, ping mode or data set build their own provider with create, or their own server.
 * The properties describe three brokers with clients, documents, forward queues and gateways.
 * Their queue lengths, retrieve times and storage entries set up the queue counts, stalled queues,
 * storage sums and instance counts asserted below.
 */
package com.zallador.cmp.brokerprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.cmp.brokerprovider.context.BrokerInputContext;
import com.zallador.cmp.brokerprovider.context.BrokerMonitoringContext;
import com.zallador.cmp.brokerprovider.context.PingContext;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.broker.BrokerServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through the provider as the example joins it, against the broker server stand-in.
 */
class BrokerMonitoringProviderTest {

	/**
	 * Prefix of every model type name; each instance ID starts with its type followed by ';'.
	 */
	private static final String P = "com.zallador.";
	/**
	 * A time long past, given to c2, gateway T2 and the forward queue from B1 to B2. c2 and T2
	 * hold events and count as stalled, while the forward queue is empty and does not.
	 */
	private static final String OLD = "2020-01-01T00:00:00Z";

	/**
	 * Because the field is static, JUnit injects one temporary directory for the whole class, and
	 * start and serverWithoutStorageSessionsOrBrokers both write their properties files into it.
	 */
	@TempDir
	static Path dir;
	static BrokerServer server;
	/**
	 * Host and port as they appear in every instance ID except the territory's, which carries only
	 * its name.
	 */
	static String at;
	/**
	 * Shared by the tests and not destroyed here; its model and values come from the data written
	 * in start.
	 */
	static CachingMonitoringProvider provider;

	@BeforeAll
	static void start() throws Exception {
		// Storage entry [0] has max 10, and entries [1].stats[0] and [1].stats[1] have 100 and
		// 200. From these the test expects two sessions, config max 10, data max 100+200=300 and
		// data in use 25+50=75. B3 has no territory, so T1 is the only territory instance. B2's
		// host h2 names the remote of B1's forward queue, while B1 sets no host and its remote
		// takes the server's hostName h.
		String data = "auth.user=u\nauth.password=pw\nmonitor.port=0\nmonitor.version=9\n"
				+ "server.hostName=h\nserver.version=Version 9.0.0 test\nserver.stats.connections=3\n"
				+ storage("[0].stats[0]", 10) + storage("[1].stats[0]", 100) + storage("[1].stats[1]", 200)
				+ "brokers=B1,B2,B3\nbroker.B1.territory=T1\nbroker.B2.territory=T1\nbroker.B2.host=h2\n"
				+ "broker.B1.description=first\nbroker.B1.stats.numClients=2\n"
				+ "broker.B1.scopes=S\nbroker.B1.scope.S=D1,D2\nbroker.B1.type.D1.totalPublished=7\n"
				+ "broker.B2.scopes=S\nbroker.B2.scope.S=D3\n"
				// B1: c1 empty queue, c2 stalled; B2: c3 stalled with no date; B3: c4 holds events but has no session
				+ "broker.B1.clients=c1,c2\nbroker.B1.client.c1.sessions=1\nbroker.B1.client.c1.stats.queueLength=0\n"
				+ "broker.B1.client.c1.stats.lastEventRetrieveTime=\nbroker.B1.client.c1.app_name=A1\n"
				+ "broker.B1.client.c2.sessions=1\nbroker.B1.client.c2.stats.queueLength=3\n"
				+ "broker.B1.client.c2.stats.lastEventRetrieveTime=" + OLD + "\n"
				+ "broker.B2.clients=c3\nbroker.B2.client.c3.sessions=2\nbroker.B2.client.c3.stats.queueLength=2\n"
				+ "broker.B2.client.c3.stats.lastEventRetrieveTime=\n"
				+ "broker.B3.clients=c4\nbroker.B3.client.c4.stats.queueLength=7\nbroker.B3.client.c4.stats.lastEventRetrieveTime=\n"
				// forward queues: B1 to B2 empty; B2 to B1 holds events taken a minute ago, not stalled
				+ "broker.B1.forward.B2.queueLength=0\nbroker.B1.forward.B2.lastEventReceiveTime=" + OLD + "\n"
				+ "broker.B2.forward.B1.queueLength=4\nbroker.B2.forward.B1.eventsForwarded=11\n"
				+ "broker.B2.forward.B1.lastEventReceiveTime=" + Instant.now().minusSeconds(60) + "\n"
				// gateways of B1: T2 stalled, T3 incomplete (a queue, but no instance)
				+ "broker.B1.gateways=T2,T3\nbroker.B1.gateway.T2.queueLength=1\nbroker.B1.gateway.T2.lastEventReceiveTime=" + OLD + "\n"
				+ "broker.B1.gateway.T3.is_complete=false\nbroker.B1.gateway.T3.queueLength=0\nbroker.B1.gateway.T3.lastEventReceiveTime=\n";
		// The server is started with port 0, and the port it actually uses is read back with
		// getPort for the ID prefix and the provider.
		server = BrokerServer.start(Files.writeString(dir.resolve("broker.properties"), data), 0);
		at = "127.0.0.1:" + server.getPort();
		// Unlike BROKERCLIENT, which refusedLogins shows failing without a broker name, this mode
		// is given null for the broker.
		provider = create(server.getPort(), "pw", PingContext.BROKERSERVER, null);
	}

	/** A storage stats entry of the sessions: max, reserved max/2, in use max/4. */
	static String storage(String entry, int max) {
		// Example: storage("[1].stats[1]", 200) writes keys under
		// server.storagestats.sessions[1].stats[1]. with values 200, 100 and 50; integer division
		// makes a max of 10 give 5 and 2.
		String prefix = "server.storagestats.sessions" + entry + ".";
		return prefix + "max_kbytes_available=" + max + "\n" + prefix + "current_kbytes_reserved=" + max / 2 + "\n"
				+ prefix + "current_kbytes_inuse=" + max / 4 + "\n";
	}

	@AfterAll
	static void stop() throws Exception {
		// Closes the server only; the shared provider is not destroyed.
		server.close();
	}

	/** As the example: the provider whose contexts ping in the given mode. */
	static CachingMonitoringProvider create(int port, String password, PingContext mode, String broker) {
		// User u matches auth.user in the data; the password alone decides whether the login is
		// refused, as refusedLogins shows.
		BrokerInputContext input = new BrokerInputContext("127.0.0.1", port, "u", password);
		// The data asks for monitor port 0, so the port actually in use is read from the server.
		input.setMonitorPort(server.getMonitorPort());
		// The subclass sets the chosen ping mode and broker on every context it creates, so each
		// context made through this provider pings as the test asked.
		return new CachingMonitoringProvider(new BrokerMonitoringProvider() {
			@Override
			public MonitoringContext createMonitoringContext(Object in) throws MonitoringContextException {
				BrokerMonitoringContext context = (BrokerMonitoringContext) super.createMonitoringContext(in);
				context.setPingContext(mode, broker);
				return context;
			}
		}, input);
	}

	static int closedPort() throws Exception {
		// Binds a free loopback port and closes the socket at once, so the returned port has no
		// listener afterwards unless another process takes it in the meantime.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	void pingInEachMode() throws Exception {
		// B2 exists in the data, so every mode that needs a broker name finds one.
		for (PingContext mode : PingContext.values()) {
			CachingMonitoringProvider pinged = create(server.getPort(), "pw", mode, "B2");
			assertTrue(pinged.ping(), mode.name());
			assertTrue(pinged.getPingTime() >= 0, mode.name());
			// Each provider built here has its own context, which is released before the next mode
			// is tried.
			pinged.destroyMonitoringContext();
		}
	}

	@Test
	void metaModel() throws Exception {
		MetaModel metaModel = provider.getMetaModel();
		assertEquals(P + "brokerserver", metaModel.getRootModelType());
		// The seven types match the seven type names counted in modelInstances; territories carry
		// no attributes.
		assertEquals(7, metaModel.getModelTypes().size());
		assertEquals(4, metaModel.getMetaModelRelations().size());
		assertEquals(0, metaModel.getMetaModelType(P + "brokerterritory").getMetaModelAttributes().size());
		assertTrue(metaModel.getMetaModelType(P + "broker").getMetaModelAttributes().containsKey("broker.queuestats.stalledQueues"));
	}

	@Test
	void modelInstances() throws Exception {
		ManagedModel model = provider.getManagedModel();
		String root = P + "brokerserver;" + at + ";BrokerServer";
		assertEquals(root, model.getRootInstanceID());
		// Counts follow from the data: four clients c1 to c4 and documents D1 to D3. There is one
		// territory, T1, because B3 has none, and two forward queues, B1>B2 and B2>B1. There is
		// only gateway T2, because T3 is marked incomplete.
		String[] types = { "brokerserver", "broker", "brokerclient", "brokerdocument", "brokerterritory", "territorybroker", "brokergateway" };
		int[] counts = { 1, 3, 4, 3, 1, 2, 1 };
		for (int i = 0; i < types.length; i++) {
			// Both the provider's lookup and the managed model must give the same count for each
			// type.
			assertEquals(counts[i], provider.getModelInstances(P + types[i]).length, types[i]);
			assertEquals(counts[i], model.getModelInstances(P + types[i]).length, types[i]);
		}
		assertEquals(P + "brokerterritory;name=T1", provider.getModelInstances(P + "brokerterritory")[0].getModelInstanceID());
		// B2 has host h2, so the remote of B1's forward queue is h2.B2; the name joins the source
		// broker and the remote with '>'.
		assertNotNull(model.getModelInstance(P + "territorybroker", P + "territorybroker;" + at + ";broker=B1;remote=h2.B2;name=B1>h2.B2"));
		// The gateway's name joins B1's territory T1 with the remote territory T2.
		assertNotNull(model.getModelInstance(P + "brokergateway", P + "brokergateway;" + at + ";broker=B1;remote=T2;name=T1>T2"));
		// every relation joins two instances of the model
		assertEquals(12, model.getModelInstanceRelations().size());
		for (ModelInstanceRelation relation : model.getModelInstanceRelations()) {
			for (String id : new String[] { relation.getPrimaryInstanceID(), relation.getSecondaryInstanceID() }) {
				// The type is taken as the ID up to its first ';', so each end of a relation must
				// resolve within its own type.
				assertNotNull(model.getModelInstance(id.substring(0, id.indexOf(';')), id), id);
			}
		}
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		String[] brokers = { "B1", "B2", "B3" };
		// B1 has clients c1 and c2, its forward queue to B2 and gateways T2 and T3, five queues in
		// all, with c2 and T2 stalled. B2 has c3 and its forward queue, with only c3 stalled
		// because the forward queue was read a minute ago. B3 has c4, which is not stalled as it
		// has no session.
		String[][] queues = { { "5", "2" }, { "2", "1" }, { "1", "0" } };
		String srv = P + "brokerserver;" + at + ";BrokerServer";
		String c1 = P + "brokerclient;" + at + ";broker=B1;name=c1";
		// B1 sets no host, so the remote of B2's forward queue takes the server's hostName h.
		String link = P + "territorybroker;" + at + ";broker=B2;remote=h.B1;name=B2>h.B1";
		AttributeQuery query = new AttributeQuery();
		for (String broker : brokers) {
			query.addModelInstanceToQuery(P + "broker", P + "broker;" + at + ";" + broker);
		}
		// Attributes added for a type are asked of every instance added for that type.
		query.addAttributesToQuery(P + "broker", new String[] { "broker.queuestats.noOfQueues", "broker.queuestats.stalledQueues", "broker.BrokerDescription" });
		query.addModelInstanceToQuery(P + "brokerserver", srv);
		query.addAttributesToQuery(P + "brokerserver", new String[] { "brokerserver.Port", "brokerserver.serverstats.connections",
				"brokerserver.storagestats.sessions", "brokerserver.storagestats.dataMaxKbytesAvailable", "brokerserver.storagestats.configMaxKbytesAvailable",
				"brokerserver.storagestats.dataCurrentKbytesInuse" });
		query.addAttributeAndInstanceToQuery(P + "brokerclient", "brokerclient.ApplicationName", c1);
		query.addAttributeAndInstanceToQuery(P + "territorybroker", "territorybroker.TerritoryStats.eventsForwarded", link);
		// D1 under B1 has totalPublished 7 in the data.
		query.addAttributeAndInstanceToQuery(P + "brokerdocument", "brokerdocument.DocumentStats.totalPublished", P + "brokerdocument;" + at + ";broker=B1;name=D1");
		// One call answers every instance and attribute in the query; the values are then looked
		// up by type, instance ID and attribute.
		AttributeResult result = provider.getAttributeResult(query);
		for (int i = 0; i < brokers.length; i++) {
			String id = P + "broker;" + at + ";" + brokers[i];
			assertEquals(queues[i][0], result.getAttributeValueFromResult(P + "broker", id, "broker.queuestats.noOfQueues").getAttrValue(), brokers[i]);
			assertEquals(queues[i][1], result.getAttributeValueFromResult(P + "broker", id, "broker.queuestats.stalledQueues").getAttrValue(), brokers[i]);
		}
		assertEquals("first", result.getAttributeValueFromResult(P + "broker", P + "broker;" + at + ";B1", "broker.BrokerDescription").getAttrValue());
		assertEquals(String.valueOf(server.getPort()), result.getAttributeValueFromResult(P + "brokerserver", srv, "brokerserver.Port").getAttrValue());
		assertEquals("3", result.getAttributeValueFromResult(P + "brokerserver", srv, "brokerserver.serverstats.connections").getAttrValue());
		// Sums from the storage helper: two session entries, data max 100+200, config max from
		// entry [0] alone, and data in use 25+50.
		assertEquals("2", result.getAttributeValueFromResult(P + "brokerserver", srv, "brokerserver.storagestats.sessions").getAttrValue());
		assertEquals("300", result.getAttributeValueFromResult(P + "brokerserver", srv, "brokerserver.storagestats.dataMaxKbytesAvailable").getAttrValue());
		assertEquals("10", result.getAttributeValueFromResult(P + "brokerserver", srv, "brokerserver.storagestats.configMaxKbytesAvailable").getAttrValue());
		assertEquals("75", result.getAttributeValueFromResult(P + "brokerserver", srv, "brokerserver.storagestats.dataCurrentKbytesInuse").getAttrValue());
		assertEquals("A1", result.getAttributeValueFromResult(P + "brokerclient", c1, "brokerclient.ApplicationName").getAttrValue());
		assertEquals("11", result.getAttributeValueFromResult(P + "territorybroker", link, "territorybroker.TerritoryStats.eventsForwarded").getAttrValue());
		assertEquals("7", result.getAttributeValueFromResult(P + "brokerdocument", P + "brokerdocument;" + at + ";broker=B1;name=D1",
				"brokerdocument.DocumentStats.totalPublished").getAttrValue());
	}

	@Test
	void singleAttributeValue() throws Exception {
		String c2 = P + "brokerclient;" + at + ";broker=B1;name=c2";
		// c2's queue length 3 and gateway T2's 1 come straight from the data.
		assertEquals("3", provider.getAttributeValue(P + "brokerclient", c2, "brokerclient.ClientStats.queueLength").getAttrValue());
		String gateway = P + "brokergateway;" + at + ";broker=B1;remote=T2;name=T1>T2";
		assertEquals("1", provider.getAttributeValue(P + "brokergateway", gateway, "brokergateway.GatewayStats.queueLength").getAttrValue());
		// A client the data lacks gives a value carrying the exception message, rather than a
		// thrown exception.
		AttributeValue gone = provider.getAttributeValue(P + "brokerclient", P + "brokerclient;" + at + ";broker=B1;name=gone", "brokerclient.ClientStats.queueLength");
		assertEquals("unknown client 'gone'", gone.getAttrException());
		// A territory instance answers any attribute name with this message.
		AttributeValue territory = provider.getAttributeValue(P + "brokerterritory", P + "brokerterritory;name=T1", "any");
		assertEquals("Territories have no retrievable attributes.", territory.getAttrException());
	}

	@Test
	void contextUsedAfterDestroy() throws Exception {
		BrokerMonitoringProvider direct = new BrokerMonitoringProvider();
		MonitoringContext context = direct.createMonitoringContext(new BrokerInputContext("127.0.0.1", server.getPort(), "u", "pw"));
		// Uses the provider without the caching wrapper. The test expects a destroyed context to
		// still answer, and a second destroy not to throw.
		assertEquals(3, direct.getModelInstances(context, P + "broker").length);
		direct.destroyMonitoringContext(context);
		assertEquals(3, direct.getModelInstances(context, P + "broker").length);
		direct.destroyMonitoringContext(context);
	}

	@Test
	void portTheDataLacks() throws Exception {
		int port = closedPort();
		// The ping names the unreachable address, and the managed model fails with a
		// ModelException.
		CachingMonitoringProvider closed = create(port, "pw", PingContext.BROKERSERVER, null);
		PingException ping = assertThrows(PingException.class, closed::ping);
		assertTrue(ping.getMessage().contains("cannot reach the broker server at 127.0.0.1:" + port), ping.getMessage());
		assertThrows(ModelException.class, closed::getManagedModel);
	}

	@Test
	void refusedLogins() throws Exception {
		CachingMonitoringProvider wrong = create(server.getPort(), "wrong", PingContext.BROKERSERVER, null);
		PingException ping = assertThrows(PingException.class, wrong::ping);
		assertTrue(ping.getMessage().contains("the server refuses user 'u'"), ping.getMessage());
		assertThrows(ModelException.class, () -> wrong.getModelInstances(P + "broker"));
		// an admin client of a broker the server lacks, or of no broker at all
		PingException unknown = assertThrows(PingException.class, create(server.getPort(), "pw", PingContext.BROKERCLIENT, "B9")::ping);
		assertTrue(unknown.getMessage().contains("the server has no broker 'B9'"), unknown.getMessage());
		PingException none = assertThrows(PingException.class, create(server.getPort(), "pw", PingContext.BROKERCLIENT, null)::ping);
		assertTrue(none.getMessage().contains("No broker name is set"), none.getMessage());
	}

	@Test
	void serverWithoutStorageSessionsOrBrokers() throws Exception {
		// Only host name and version: no auth entries, storage entries or brokers.
		Path file = Files.writeString(dir.resolve("empty.properties"), "server.hostName=h\nserver.version=Version 8.0\n");
		try (BrokerServer empty = BrokerServer.start(file, 0)) {
			CachingMonitoringProvider bare = create(empty.getPort(), "any", PingContext.BROKERSERVER, null);
			String srv = P + "brokerserver;127.0.0.1:" + empty.getPort() + ";BrokerServer";
			// Missing storage entries read as zero rather than as an error, and the model holds
			// only the root server instance.
			assertEquals("0", bare.getAttributeValue(P + "brokerserver", srv, "brokerserver.storagestats.sessions").getAttrValue());
			assertEquals("0", bare.getAttributeValue(P + "brokerserver", srv, "brokerserver.storagestats.dataCurrentKbytesInuse").getAttrValue());
			assertEquals(1, bare.getManagedModel().getModelInstances().size());
		}
	}

	@Test
	void emptyHost() {
		// Built without create, so no monitor port is set; the failure surfaces as a
		// RuntimeException whose cause holds the provider's message.
		CachingMonitoringProvider noHost = new CachingMonitoringProvider(new BrokerMonitoringProvider(), new BrokerInputContext("", 1));
		RuntimeException e = assertThrows(RuntimeException.class, noHost::ping);
		assertEquals("The broker server host is null or empty.", e.getCause().getMessage());
	}
}
