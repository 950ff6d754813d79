/*
 * Tests each provider job through MZNGCachingMonitoringProvider against an analytics server
 * started from a properties file. Before all tests it writes realm data into a temporary
 * directory, starts a realm server and a JMX server from an MBean list, then starts a 10.3 server
 * told the JMX port and a 9.12 server told the realm URL, and builds one provider for each. The
 * realm and JMX servers must start first because their ports are written into the analytics
 * servers' data. Extra servers for single tests are started and stopped inside those tests. The
 * tests cover ping, meta model, instances, attribute reads, login failures, version-dependent
 * paths and refused versions.
 */
package com.zallador.cmp.mzngprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.cmp.mzngprovider.context.MZNGInputContext;
import com.zallador.cmp.mzngprovider.context.MZNGMonitoringContext;
import com.zallador.cmp.mzngprovider.model.MZNGServerModel;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.jmx.JmxServer;
import com.zallador.cmp.stubs.mzng.AnalyticsServer;
import com.zallador.cmp.stubs.um.RealmServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through MZNGCachingMonitoringProvider, as the example joins it, against the
 * analytics server stand-in: a 10.3 server with the Catalina MBeans of stubs/jmx/catalina.mbeans,
 * and a 9.12 server with a realm.
 */
class MZNGMonitoringProviderTest {

	private static final String M = "com.zallador.mzng";
	/**
	 * The thread pool type is read through JMX; its instances come from the 10.3 server's JMX
	 * server.
	 */
	private static final String POOL = M + ".jmx.Catalina.type.ThreadPool";

	/**
	 * The static directory is shared by all tests, and JUnit removes it after the last one.
	 */
	@TempDir
	static Path dir;
	static AnalyticsServer server103;
	static AnalyticsServer server912;
	static RealmServer realm;
	static JmxServer jmx;
	static CachingMonitoringProvider provider103;
	static CachingMonitoringProvider provider912;

	@BeforeAll
	static void start() throws Exception {
		// Realm lines name a realm with counters, a channel with counters and a pool;
		// TotalConnections=3 is what the realm query expects.
		Path realmData = Files.writeString(dir.resolve("realm.txt"),
				"127.0.0.1 realm embedded TotalConnections=3 NoOfThreads=5 TotalSubscribed=7\n"
						+ "127.0.0.1 channel /news TotalPublished=9 TotalConsumed=8\n127.0.0.1 pool CommonPool 1\n");
		realm = new RealmServer(realmData, 0);
		// Port 0 lets the JMX server bind any free port; the two null arguments are passed as they
		// are.
		jmx = new JmxServer(Paths.get("../stubs/jmx/catalina.mbeans"), 0, null, null);
		// Each server gets the shared settings plus one extra line, which chooses whether it is
		// linked to JMX or to the realm.
		server103 = start("10.3", "jmx.port=" + jmx.getPort() + "\n");
		server912 = start("9.12", "um.url=nsp://127.0.0.1:" + realm.getPort() + "\n");
		// Both providers log in as admin with "manage", the password written into each server's
		// data.
		provider103 = create(server103.getPort(), "manage");
		provider912 = create(server912.getPort(), "manage");
	}

	static AnalyticsServer start(String version, String more) throws Exception {
		// The values feed the assertions: threads.peak=9 is read as MaxCurrentThreads,
		// threads.current=4 as NoCurrentThreads, and count.MASHUP=6 as NoOfMashups.
		Path data = Files.writeString(dir.resolve(version + ".properties"), "base=/mashzone\nuser=admin\npassword=manage\n"
				+ "version=" + version + "\nthreads.peak=9\nthreads.current=4\nmemory.committed=1\nmemory.max=2\n"
				+ "memory.used=3\ncount.MASHUP=6\n" + more);
		// Port 0 lets each analytics server bind any free port.
		return AnalyticsServer.start(data, 0);
	}

	static CachingMonitoringProvider create(int port, String password) {
		// The context takes scheme, host, port, user and password in that order.
		return new MZNGCachingMonitoringProvider(new MZNGInputContext("http", "127.0.0.1", port, "admin", password));
	}

	@AfterAll
	static void stop() throws Exception {
		server103.stop();
		server912.stop();
		realm.close();
		jmx.stop();
	}

	static String root(AnalyticsServer server) {
		// The expected root ID is derived by the provider's own server model from a context
		// without credentials, so it depends only on scheme, host and port.
		return new MZNGServerModel(new MZNGMonitoringContext(new MZNGInputContext("http", "127.0.0.1", server.getPort())))
				.getModelInstanceID();
	}

	@Test
	void ping() throws Exception {
		// Zero is allowed, since a local ping can take under one time unit.
		assertTrue(provider103.ping());
		assertTrue(provider103.getPingTime() >= 0);
	}

	@Test
	void metaModel() throws Exception {
		MetaModel metaModel = provider103.getMetaModel();
		assertEquals(M, metaModel.getRootModelType());
		// The root type has 21 attributes.
		assertEquals(21, metaModel.getMetaModelType(M).getMetaModelAttributes().size());
		assertNotNull(metaModel.getMetaModelType(POOL));
		// The realm channel type is in the meta model even for 10.3, which has no realm instances.
		assertNotNull(metaModel.getMetaModelType(M + ".um.realm.channel"));
	}

	@Test
	void modelInstancesWithCatalinaMBeans() throws Exception {
		ManagedModel model = provider103.getManagedModel();
		assertEquals(root(server103), model.getRootInstanceID());
		// The container ID holds the type, the JMX server's host:port and the MBean domain.
		String container = M + ".jmx.Catalina;127.0.0.1:" + jmx.getPort() + ";Catalina";
		assertEquals(container, provider103.getModelInstances(M + ".jmx.Catalina")[0].getModelInstanceID());
		// The pool ID carries the full object name, quotes around the name value included.
		assertEquals(POOL + ";127.0.0.1:" + jmx.getPort() + ";Catalina:type=ThreadPool,name=\"http-nio-8080\"",
				provider103.getModelInstances(POOL)[0].getModelInstanceID());
		// 10.3 has no embedded realm
		assertNull(provider103.getModelInstances(M + ".um.realm"));
	}

	@Test
	void modelInstancesWithRealm() throws Exception {
		ManagedModel model = provider912.getManagedModel();
		// The realm ID holds the realm server's host:port and the realm name from the data.
		String realmId = M + ".um.realm;127.0.0.1:" + realm.getPort() + ";embedded";
		assertEquals(realmId, provider912.getModelInstances(M + ".um.realm")[0].getModelInstanceID());
		// The realm data defines one channel, so one channel instance is expected.
		assertEquals(1, provider912.getModelInstances(M + ".um.realm.channel").length);
		// The realm must appear as the secondary instance of at least one relation.
		assertTrue(model.getModelInstanceRelations().stream().map(ModelInstanceRelation::getSecondaryInstanceID)
				.anyMatch(realmId::equals));
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		String pool = provider103.getModelInstances(POOL)[0].getModelInstanceID();
		String realmId = M + ".um.realm;127.0.0.1:" + realm.getPort() + ";embedded";
		AttributeQuery query = new AttributeQuery();
		// Entries are added one attribute and instance at a time, across two types in one query.
		query.addAttributeAndInstanceToQuery(M, "NoCurrentThreads", root(server103));
		query.addAttributeAndInstanceToQuery(M, "NoOfMashups", root(server103));
		query.addAttributeAndInstanceToQuery(POOL, "maxThreads", pool);
		AttributeResult result = provider103.getAttributeResult(query);
		assertEquals("4", result.getAttributeValueFromResult(M, root(server103), "NoCurrentThreads").getAttrValue());
		assertEquals("6", result.getAttributeValueFromResult(M, root(server103), "NoOfMashups").getAttrValue());
		// The value 200 comes from the MBean list the JMX server serves, not from the properties.
		assertEquals("200", result.getAttributeValueFromResult(POOL, pool, "maxThreads").getAttrValue());

		AttributeQuery realmQuery = new AttributeQuery();
		realmQuery.addAttributeAndInstanceToQuery(M + ".um.realm", "TotalConnections", realmId);
		// The realm is only linked to the 9.12 server, so the realm query goes through that
		// provider.
		assertEquals("3", provider912.getAttributeResult(realmQuery)
				.getAttributeValueFromResult(M + ".um.realm", realmId, "TotalConnections").getAttrValue());
	}

	@Test
	void singleAttributeValue() throws Exception {
		// MaxCurrentThreads is read from threads.peak=9.
		assertEquals("9", provider103.getAttributeValue(M, root(server103), "MaxCurrentThreads").getAttrValue());
		// The host in this ID is not a started server.
		AttributeValue unknown = provider103.getAttributeValue(M, M + ";elsewhere:1;server", "JvmUsedMemory");
		// Here the value is null rather than "0", alongside the exception text.
		assertNull(unknown.getAttrValue());
		assertEquals("Object is invalid or not available.", unknown.getAttrException());
	}

	@Test
	void refusedLogin() {
		// The expected text may sit in a cause, so the whole chain is joined before the check; the
		// joined text is also the failure message.
		PingException wrong = assertThrows(PingException.class, create(server103.getPort(), "wrong")::ping);
		assertTrue(messages(wrong).contains("Access Denied"), messages(wrong));
		// no credentials at all: the server refuses them too
		CachingMonitoringProvider none = new MZNGCachingMonitoringProvider(new MZNGInputContext("http", "127.0.0.1", server103.getPort()));
		// A context built without user and password is refused with the same text.
		assertTrue(messages(assertThrows(PingException.class, none::ping)).contains("Access Denied"));
	}

	@Test
	void loginWithSpecialCharacters() throws Exception {
		// The password holds &, a space, + and %, which carry meaning in URL and form encoding;
		// the ping passes only if the server's check on the appended password line succeeds.
		AnalyticsServer special = start("10.3", "password=p&ss w+rd%\n");
		try {
			assertTrue(create(special.getPort(), "p&ss w+rd%").ping());
		} finally {
			special.stop();
		}
	}

	@Test
	void laterServersUseTheNewPathsWithoutAPing() throws Exception {
		// 11.0 is later than 10.4; the old paths answer 404 there, and no ping has run yet
		AnalyticsServer server110 = start("11.0", "");
		try {
			CachingMonitoringProvider provider = create(server110.getPort(), "manage");
			// The first call on the new provider is an attribute read.
			assertEquals("4", provider.getAttributeValue(M, root(server110), "NoCurrentThreads").getAttrValue());
			// A ping after the read still succeeds on the same provider.
			assertTrue(provider.ping());
		} finally {
			server110.stop();
		}
	}

	@Test
	void refusedVersionsAndClosedPort() throws Exception {
		AnalyticsServer server99 = start("9.9", "");
		try {
			// Building the model is where the version is checked, and the 9.9 server is refused
			// there.
			ModelException old = assertThrows(ModelException.class, create(server99.getPort(), "manage")::getManagedModel);
			// The refusal text is looked for anywhere in the cause chain.
			assertTrue(messages(old).contains("not support before 9.10"));
		} finally {
			server99.stop();
		}
		int port;
		// The socket is bound on loopback with a backlog of 1 and closed at once, leaving a port
		// on which nothing listens.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		CachingMonitoringProvider closed = create(port, "manage");
		// Both the ping and the model build must throw on the refused port.
		assertThrows(PingException.class, closed::ping);
		assertThrows(ModelException.class, closed::getManagedModel);
	}

	static String messages(Throwable e) {
		// The chain is walked through each cause; for "A" caused by "B" the result is "A / B / ",
		// and a null message appears as "null".
		StringBuilder text = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			text.append(t.getMessage()).append(" / ");
		}
		return text.toString();
	}
}
