package com.zallador.cmp.umprovider100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.attribute.AttributeValueException;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.um.RealmServer;
import com.zallador.cmp.umprovider100.context.UMInputContext;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through UMCachingMonitoringProvider as the example joins it, against the realm
 * server stand-in: a standalone realm (127.0.0.1) on one server, a two-member cluster (localhost
 * and 127.0.0.1) on another.
 */
class UMMonitoringProviderTest {

	/**
	 * Prefix of every meta model type name and instance ID the tests build, such as P + "realm"
	 * for the root type.
	 */
	private static final String P = "com.zallador.um.";
	/**
	 * One minute before class load, in whole milliseconds. It is written as the first event on /q,
	 * so TimestampOfOldestEvent can be compared with String.valueOf(OLDEST) and AgeOfOldestEvent
	 * must be at least 60000.
	 */
	private static final long OLDEST = Instant.now().minusSeconds(60).toEpochMilli();

	/**
	 * Because the field is static, JUnit makes one directory for the whole class; both data files
	 * and the copy made in attributeValuesOfAnotherContextOrWithoutTheEntryRealm live there.
	 */
	@TempDir
	static Path dir;
	static RealmServer standalone;
	static RealmServer cluster;
	/**
	 * The host:port part that standalone instance IDs embed, as in P + "realm;" + at + ";r1".
	 */
	static String at;
	static CachingMonitoringProvider provider;
	static CachingMonitoringProvider clustered;

	@BeforeAll
	static void start() throws Exception {
		String h = "127.0.0.1 ";
		// The standalone counts asserted later come straight from these lines: TotalConnections=9,
		// outstanding=4 on the persistent shared named object, and two events on /q.
		Path realm = Files.writeString(dir.resolve("realm.txt"), String.join("\n",
				h + "realm r1 TotalConnections=9", h + "login admin secret",
				h + "channel /a/ch TotalPublished=7", h + "named /a/ch sub persistent shared outstanding=4",
				h + "named /a/ch temp outstanding=1", h + "queue /q TotalPublished=3",
				h + "event /q " + Instant.ofEpochMilli(OLDEST), h + "event /q " + Instant.now(),
				h + "datagroup dg", h + "interface nsp0 0.0.0.0:1", h + "pool CommonPool 2", h + "pool ReadPool 3",
				h + "connection c1 u@h,v@h"));
		// Port 0 is passed and the real port is read back with getPort, so at and the provider
		// follow whatever port the server took.
		standalone = new RealmServer(realm, 0);
		at = "127.0.0.1:" + standalone.getPort();
		// The credentials match the login line above; realmTheDataLacksOrRefuses uses a wrong
		// password against the same server.
		provider = create("127.0.0.1", standalone.getPort(), "admin", "secret");

		StringBuilder data = new StringBuilder();
		// Both member hosts get identical records, so a value summed over the cluster is twice one
		// member's: TotalPublished 10 + 10 = 20 and PublishRate 0.5 + 0.5 = 1.0.
		for (String host : new String[] { "localhost", "127.0.0.1" }) {
			data.append(host).append(" realm m-").append(host).append('\n');
			data.append(host).append(" channel /wide clusterWide TotalPublished=10 PublishRate=0.5 CacheHitRatio=0.5\n");
			data.append(host).append(" queue /work clusterWide TotalConsumed=6 CacheHitRatio=0.5\n");
			data.append(host).append(" pool CommonPool 1\n");
			data.append(host).append(" cluster c1 c1alias online quorum localhost,127.0.0.1\n");
		}
		cluster = new RealmServer(Files.writeString(dir.resolve("cluster.txt"), data), 0);
		// The cluster provider enters through localhost with empty credentials; no login line is
		// written for this server.
		clustered = create("localhost", cluster.getPort(), "", "");
	}

	@AfterAll
	static void stop() throws Exception {
		// The shared contexts are destroyed before their servers are closed.
		provider.destroyMonitoringContext();
		clustered.destroyMonitoringContext();
		standalone.close();
		cluster.close();
	}

	/**
	 * Always uses the nsp protocol; the port is passed as a long, which is the type UMInputContext
	 * takes.
	 */
	static CachingMonitoringProvider create(String host, long port, String user, String password) {
		return new UMCachingMonitoringProvider(new UMInputContext("nsp", host, port, user, password));
	}

	/**
	 * Collects the IDs into a sorted set, so the assertions ignore the order of discovery;
	 * duplicate IDs collapse, so a count has to be checked on the array itself, as for the thread
	 * pools.
	 */
	static Set<String> ids(ModelInstance[] instances) {
		Set<String> ids = new TreeSet<>();
		Arrays.stream(instances).forEach(i -> ids.add(i.getModelInstanceID()));
		return ids;
	}

	@Test
	void ping() throws Exception {
		assertTrue(provider.ping());
		assertTrue(provider.getPingTime() >= 0);
	}

	@Test
	void pingCluster() throws Exception {
		assertTrue(clustered.pingCluster());
		// a standalone realm has no cluster member to answer
		assertFalse(provider.pingCluster());
	}

	@Test
	void metaModel() throws Exception {
		MetaModel metaModel = provider.getMetaModel();
		assertEquals(P + "realm", metaModel.getRootModelType());
		assertEquals(12, metaModel.getModelTypes().size());
		assertEquals(10, metaModel.getMetaModelRelations().size());
		assertTrue(metaModel.getMetaModelType(P + "cluster").getMetaModelAttributes().containsKey("HasQuorum"));
	}

	@Test
	void modelInstances() throws Exception {
		ManagedModel model = provider.getManagedModel();
		// The root ID joins type, host:port and realm name with semicolons. The other standalone
		// IDs follow the same form, with the datagroup name placed under /Data Groups/ and a named
		// object adding its channel before its own name.
		String root = P + "realm;" + at + ";r1";
		assertEquals(root, model.getRootInstanceID());
		assertEquals(Set.of(P + "realm.channel;" + at + ";/a/ch"), ids(provider.getModelInstances(P + "realm.channel")));
		assertEquals(Set.of(P + "realm.queue;" + at + ";/q"), ids(provider.getModelInstances(P + "realm.queue")));
		assertEquals(Set.of(P + "realm.datagroup;" + at + ";/Data Groups/dg"),
				ids(provider.getModelInstances(P + "realm.datagroup")));
		assertEquals(Set.of(P + "realm.interface;" + at + ";nsp0"), ids(provider.getModelInstances(P + "realm.interface")));
		// The two pool lines, CommonPool and ReadPool, give two thread pool instances; their IDs
		// are not checked.
		assertEquals(2, provider.getModelInstances(P + "realm.threadpool").length);
		// only the persistent and shared named object is a durable subscriber
		assertEquals(Set.of(P + "realm.named.object;" + at + ";/a/ch;sub"),
				ids(provider.getModelInstances(P + "realm.named.object")));
		// For the cluster type, a standalone realm yields null rather than an empty array.
		assertEquals(null, provider.getModelInstances(P + "cluster"));
		// get() throws if no relation ends in ;sub, which fails the test; the relation found must
		// lead from channel /a/ch to its named object.
		ModelInstanceRelation toSub = model.getModelInstanceRelations().stream()
				.filter(r -> r.getSecondaryInstanceID().endsWith(";sub")).findFirst().get();
		assertEquals(P + "realm.channel;" + at + ";/a/ch", toSub.getPrimaryInstanceID());

		ManagedModel clusterModel = clustered.getManagedModel();
		// Cluster IDs carry the cluster name c1 instead of host:port, and there is a single
		// cluster folder instance.
		assertEquals(Set.of(P + "clusterfolder;UMClusterFolder"), ids(clustered.getModelInstances(P + "clusterfolder")));
		assertEquals(Set.of(P + "cluster;c1"), ids(clustered.getModelInstances(P + "cluster")));
		assertEquals(Set.of(P + "cluster.channel;c1;/wide"), ids(clustered.getModelInstances(P + "cluster.channel")));
		assertEquals(Set.of(P + "cluster.queue;c1;/work"), ids(clustered.getModelInstances(P + "cluster.queue")));
		assertTrue(clusterModel.getModelInstanceRelations().stream().anyMatch(
				r -> r.getPrimaryInstanceID().equals(P + "cluster;c1") && r.getSecondaryInstanceID().endsWith("/wide")));
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		String realm = P + "realm;" + at + ";r1";
		String queue = P + "realm.queue;" + at + ";/q";
		String sub = P + "realm.named.object;" + at + ";/a/ch;sub";
		String conn = P + "realm.connection;" + at + ";c1";
		AttributeQuery query = new AttributeQuery();
		query.addAttributesToQuery(P + "realm", new String[] { "QueuedTasks", "TotalConnections", "NoOfDataGroups" });
		query.addModelInstanceToQuery(P + "realm", realm);
		query.addAttributesToQuery(P + "realm.queue", new String[] { "TimestampOfOldestEvent", "CurrentNumberOfEvents" });
		query.addModelInstanceToQuery(P + "realm.queue", queue);
		query.addAttributeAndInstanceToQuery(P + "realm.named.object", "OutstandingEvents", sub);
		query.addAttributesToQuery(P + "realm.connection", new String[] { "ConnectionId", "Subjects" });
		query.addModelInstanceToQuery(P + "realm.connection", conn);
		AttributeResult result = provider.getAttributeResult(query);
		assertEquals("5", result.getAttributeValueFromResult(P + "realm", realm, "QueuedTasks").getAttrValue());
		// These values come from the data: 9 from the realm line, 1 from the single datagroup
		// line, and two event lines on /q with OLDEST first.
		assertEquals("9", result.getAttributeValueFromResult(P + "realm", realm, "TotalConnections").getAttrValue());
		assertEquals("1", result.getAttributeValueFromResult(P + "realm", realm, "NoOfDataGroups").getAttrValue());
		assertEquals(String.valueOf(OLDEST),
				result.getAttributeValueFromResult(P + "realm.queue", queue, "TimestampOfOldestEvent").getAttrValue());
		assertEquals("2", result.getAttributeValueFromResult(P + "realm.queue", queue, "CurrentNumberOfEvents").getAttrValue());
		// 4 is the outstanding count of the persistent shared named object, not the 1 of the temp
		// one.
		assertEquals("4", result.getAttributeValueFromResult(P + "realm.named.object", sub, "OutstandingEvents").getAttrValue());
		assertEquals("c1", result.getAttributeValueFromResult(P + "realm.connection", conn, "ConnectionId").getAttrValue());

		String wide = P + "cluster.channel;c1;/wide";
		AttributeQuery clusterQuery = new AttributeQuery();
		clusterQuery.addAttributesToQuery(P + "cluster.channel", new String[] { "TotalPublished", "PublishRate", "CacheHitRatio" });
		clusterQuery.addModelInstanceToQuery(P + "cluster.channel", wide);
		clusterQuery.addAttributeAndInstanceToQuery(P + "cluster.queue", "CacheHitRatio", P + "cluster.queue;c1;/work");
		clusterQuery.addAttributesToQuery(P + "cluster", new String[] { "CurrentNoOfRealms", "HasQuorum" });
		clusterQuery.addModelInstanceToQuery(P + "cluster", P + "cluster;c1");
		// Builds the cluster's managed model before the query; JUnit's default method order does
		// not promise that modelInstances has built it first.
		clustered.getManagedModel();
		AttributeResult clusterResult = clustered.getAttributeResult(clusterQuery);
		// summed over both members
		assertEquals("20", clusterResult.getAttributeValueFromResult(P + "cluster.channel", wide, "TotalPublished").getAttrValue());
		assertEquals("1.0", clusterResult.getAttributeValueFromResult(P + "cluster.channel", wide, "PublishRate").getAttrValue());
		// a ratio is averaged, not summed
		assertEquals("0.5", clusterResult.getAttributeValueFromResult(P + "cluster.channel", wide, "CacheHitRatio").getAttrValue());
		assertEquals("0.5", clusterResult.getAttributeValueFromResult(P + "cluster.queue", P + "cluster.queue;c1;/work", "CacheHitRatio")
				.getAttrValue());
		// Two realms, one for each member host in the data.
		assertEquals("2", clusterResult.getAttributeValueFromResult(P + "cluster", P + "cluster;c1", "CurrentNoOfRealms").getAttrValue());
		assertEquals("true", clusterResult.getAttributeValueFromResult(P + "cluster", P + "cluster;c1", "HasQuorum").getAttrValue());
	}

	@Test
	void singleAttributeValue() throws Exception {
		AttributeValue age = provider.getAttributeValue(P + "realm.queue", P + "realm.queue;" + at + ";/q", "AgeOfOldestEvent");
		// OLDEST was set a minute before class load, so the age of that event is at least 60000 ms
		// whenever this runs.
		assertTrue(Long.parseLong(age.getAttrValue()) >= 60000);
	}

	@Test
	void realmTheDataLacksOrRefuses() throws Exception {
		// localhost has no realm on the standalone server; a wrong password is refused
		for (CachingMonitoringProvider p : new CachingMonitoringProvider[] { create("localhost", standalone.getPort(), "", ""),
				create("127.0.0.1", standalone.getPort(), "admin", "wrong") }) {
			// Both refusals must give the same PingException message and then fail to build the
			// model; passing the message to assertTrue shows it if it differs.
			PingException e = assertThrows(PingException.class, p::ping);
			assertTrue(e.getMessage().contains("User not authorized on this node."), e.getMessage());
			assertThrows(ModelException.class, p::getManagedModel);
		}
	}

	@Test
	void closedPort() throws Exception {
		// A separate server over the same cluster data, so closing it leaves the shared cluster
		// server running.
		RealmServer gone = new RealmServer(dir.resolve("cluster.txt"), 0);
		CachingMonitoringProvider p = create("localhost", gone.getPort(), "", "");
		// This check runs while the server is up; the next pingCluster runs after the server is
		// closed.
		assertTrue(p.pingCluster());
		gone.close();
		// the members' connections are gone, so no member answers
		assertFalse(p.pingCluster());
		p.destroyMonitoringContext();
		// After the context is destroyed, the next ping against the closed server must throw
		// PingException rather than return false.
		assertThrows(PingException.class, p::ping);
	}

	@Test
	void attributeValuesOfAnotherContextOrWithoutTheEntryRealm() throws Exception {
		// The plain provider, without the caching wrapper, takes the context as an argument on
		// every call.
		UMMonitoringProvider um = new UMMonitoringProvider();
		// A context that is not a UMMonitoringContext; both calls below must reject it with
		// AttributeValueException.
		MonitoringContext other = new MonitoringContext() {
			public Object getInputToContext() {
				return null;
			}

			public String getInstanceID() {
				return null;
			}
		};
		assertThrows(AttributeValueException.class, () -> um.getAttributeValues(other, new AttributeQuery()));
		assertThrows(AttributeValueException.class, () -> um.getAttributeValue(other, P + "realm", "r", "Name"));
		// the entry realm of a cluster is gone: the cluster's values are still read through its members
		Path data = Files.writeString(dir.resolve("entry.txt"), Files.readString(dir.resolve("cluster.txt")));
		// try-with-resources closes the server even when an assertion fails.
		try (RealmServer server = new RealmServer(data, 0)) {
			UMMonitoringContext context = um.createMonitoringContext(new UMInputContext("nsp", "localhost", server.getPort(), "", ""));
			assertTrue(um.pingCluster(context));
			Files.writeString(data, Files.readString(data).replaceAll("localhost ", "# "));
			// Closes the context's open connection to the entry realm, so the query that follows
			// cannot reuse it.
			context.getOrCreateRealmNode().close();
			AttributeQuery query = new AttributeQuery();
			query.addAttributeAndInstanceToQuery(P + "cluster.channel", "TotalPublished", P + "cluster.channel;c1;/wide");
			assertEquals("20", um.getAttributeValues(context, query)
					.getAttributeValueFromResult(P + "cluster.channel", P + "cluster.channel;c1;/wide", "TotalPublished").getAttrValue());
			um.destroyMonitoringContext(context);
		}
	}

	@Test
	void unknownInstances() throws Exception {
		// a named object on a channel the realm lacks, and a channel it lacks
		for (String[] typeAndId : new String[][] { { "realm.named.object", ";/nochannel;sub" },
				{ "realm.channel", ";/nowhere" } }) {
			// The ID is built as for a known instance, with the missing names placed after at.
			AttributeValue status = provider.getAttributeValue(P + typeAndId[0], P + typeAndId[0] + ";" + at + typeAndId[1],
					"ObjectStatus");
			// An unknown instance gives a value, not an exception: ObjectStatus false, with an
			// error text starting with Failed for instance.
			assertEquals("false", status.getAttrValue());
			assertTrue(status.getAttrException().startsWith("Failed for instance"), status.getAttrException());
		}
	}

	@Test
	void invalidInput() {
		// An empty host and a port of 0 must each be rejected; this UMInputContext constructor
		// takes no user or password.
		for (UMInputContext input : new UMInputContext[] { new UMInputContext("nsp", "", 1),
				new UMInputContext("nsp", "127.0.0.1", 0) }) {
			// The method reference constructs the provider before assertThrows runs, so the
			// constructor must not throw. The failure has to come from ping, as a RuntimeException
			// whose cause holds the validation message.
			RuntimeException e = assertThrows(RuntimeException.class, new UMCachingMonitoringProvider(input)::ping);
			assertTrue(e.getCause().getMessage().startsWith("Error while validating UM Monitoring Context."));
		}
	}
}
