/*
 * JUnit 5 tests that start three local servers and query them through a CachingMonitoringProvider
 * that wraps PrestoMonitoringProvider. A realm server is fed from a written text file, a JMX
 * server from the Catalina MBeans file, and an analytics server from a written properties file
 * that points at the other two. start() runs once before the tests and fills the static fields
 * that every test reads; stop() shuts all three servers down afterwards. Servers needed by only
 * one test are started and stopped inside that test.
 */
package com.zallador.cmp.prestoprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.cmp.prestoprovider.context.PrestoInputContext;
import com.zallador.cmp.prestoprovider.context.PrestoInputContextBuilder;
import com.zallador.cmp.prestoprovider.context.PrestoMonitoringContext;
import com.zallador.cmp.prestoprovider.model.PrestoServerModel;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeValue;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.jmx.JmxServer;
import com.zallador.cmp.stubs.mzng.AnalyticsServer;
import com.zallador.cmp.stubs.um.RealmServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through the caching provider over PrestoMonitoringProvider, as the example joins
 * it, against a 9.9 analytics server stand-in under /presto with a realm and the Catalina MBeans of
 * stubs/jmx/catalina.mbeans.
 */
class PrestoMonitoringProviderTest {

	private static final String P = "com.zallador.presto";
	private static final String POOL = "com.zallador.jmx.Catalina.type.ThreadPool";

	/**
	 * Being static, the temporary directory is shared by the whole class, so the written files
	 * last until all tests finish.
	 */
	@TempDir
	static Path dir;
	static AnalyticsServer server;
	static RealmServer realm;
	static JmxServer jmx;
	static CachingMonitoringProvider provider;
	static String root;
	static String realmId;

	@BeforeAll
	static void start() throws Exception {
		// Each line gives a host, a kind, a name and counters; port 0 is passed and the bound port
		// is read back later with getPort().
		realm = new RealmServer(Files.writeString(dir.resolve("realm.txt"),
				"127.0.0.1 realm embedded TotalConnections=3 NoOfThreads=5 TotalSubscribed=7\n"
						+ "127.0.0.1 queue /jobs TotalPublished=9\n127.0.0.1 pool CommonPool 1\n"), 0);
		// The path is relative, so the tests expect to run from the module directory.
		jmx = new JmxServer(Paths.get("../stubs/jmx/catalina.mbeans"), 0, null, null);
		// jmx.port and um.url link the analytics server to the other two, which is why those two
		// must be started first.
		server = start("9.9", "jmx.port=" + jmx.getPort() + "\num.url=nsp://127.0.0.1:" + realm.getPort() + "\n");
		provider = create(server.getPort(), "manage");
		// The root ID is built independently from the same host and port, so modelInstances can
		// check that the provider reports the same root.
		root = new PrestoServerModel(new PrestoMonitoringContext(new PrestoInputContext("http", "127.0.0.1", server.getPort())))
				.getModelInstanceID();
		realmId = P + ".um.realm;127.0.0.1:" + realm.getPort() + ";embedded";
	}

	static AnalyticsServer start(String version, String more) throws Exception {
		// Naming the file after the version keeps the 9.9 and 9.10 data apart; memory.used=3 and
		// count.REST=5 become JvmUsedMemory and NoOfRESTs.
		Path data = Files.writeString(dir.resolve(version + ".properties"), "base=/presto\nuser=admin\npassword=manage\n"
				+ "version=" + version + "\nthreads.peak=9\nthreads.current=4\nmemory.committed=1\nmemory.max=2\n"
				+ "memory.used=3\ncount.REST=5\n" + more);
		return AnalyticsServer.start(data, 0);
	}

	/**
	 * Each call builds a new provider, so a bad password or a later version never affects the
	 * shared one.
	 */
	static CachingMonitoringProvider create(int port, String password) {
		return new CachingMonitoringProvider(new PrestoMonitoringProvider(), new PrestoInputContextBuilder()
				.setHostName("127.0.0.1").setPort(port).setPrestoUserName("admin").setPrestoPassword(password).build());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		realm.close();
		jmx.stop();
	}

	@Test
	void ping() throws Exception {
		assertTrue(provider.ping());
		assertTrue(provider.getPingTime() >= 0);
	}

	@Test
	void metaModel() throws Exception {
		MetaModel metaModel = provider.getMetaModel();
		assertEquals(P, metaModel.getRootModelType());
		// The root type is expected to expose exactly 21 attributes.
		assertEquals(21, metaModel.getMetaModelType(P).getMetaModelAttributes().size());
		assertNotNull(metaModel.getMetaModelType(POOL));
		assertNotNull(metaModel.getMetaModelType(P + ".um.realm.queue"));
	}

	@Test
	void modelInstances() throws Exception {
		ManagedModel model = provider.getManagedModel();
		assertEquals(root, model.getRootInstanceID());
		// The pool ID joins the type, the JMX host and port, and the ThreadPool ObjectName taken
		// from the MBeans file.
		assertEquals(POOL + ";127.0.0.1:" + jmx.getPort() + ";Catalina:type=ThreadPool,name=\"http-nio-8080\"",
				provider.getModelInstances(POOL)[0].getModelInstanceID());
		assertEquals(realmId, provider.getModelInstances(P + ".um.realm")[0].getModelInstanceID());
		assertEquals(1, provider.getModelInstances(P + ".um.realm.queue").length);
		assertTrue(model.getModelInstanceRelations().stream().anyMatch(
				r -> r.getPrimaryInstanceID().equals(root) && r.getSecondaryInstanceID().equals(realmId)));
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		String pool = provider.getModelInstances(POOL)[0].getModelInstanceID();
		AttributeQuery query = new AttributeQuery();
		query.addAttributeAndInstanceToQuery(P, "JvmUsedMemory", root);
		query.addAttributeAndInstanceToQuery(P, "NoOfRESTs", root);
		query.addAttributeAndInstanceToQuery(POOL, "maxThreads", pool);
		query.addAttributeAndInstanceToQuery(P + ".um.realm", "NoOfThreads", realmId);
		AttributeResult result = provider.getAttributeResult(query);
		assertEquals("3", result.getAttributeValueFromResult(P, root, "JvmUsedMemory").getAttrValue());
		assertEquals("5", result.getAttributeValueFromResult(P, root, "NoOfRESTs").getAttrValue());
		// 200 comes from the MBeans file, while NoOfThreads 5 comes from the realm line in
		// realm.txt.
		assertEquals("200", result.getAttributeValueFromResult(POOL, pool, "maxThreads").getAttrValue());
		assertEquals("5", result.getAttributeValueFromResult(P + ".um.realm", realmId, "NoOfThreads").getAttrValue());
	}

	@Test
	void singleAttributeValue() throws Exception {
		assertEquals("true", provider.getAttributeValue(P, root, "ObjectStatus").getAttrValue());
		// An unknown instance does not throw; it returns a null value with an exception text.
		AttributeValue unknown = provider.getAttributeValue(P, P + ";elsewhere:1;server", "NoCurrentThreads");
		assertNull(unknown.getAttrValue());
		assertEquals("Object is invalid or not available.", unknown.getAttrException());
	}

	@Test
	void loginWithSpecialCharacters() throws Exception {
		// The password holds &, space, + and %, which must reach the server unchanged for login to
		// succeed.
		AnalyticsServer special = start("9.9", "password=p&ss w+rd%\n");
		try {
			assertTrue(create(special.getPort(), "p&ss w+rd%").ping());
		} finally {
			special.stop();
		}
	}

	@Test
	void refusedLoginAndLaterVersions() throws Exception {
		// A refused login makes ping throw PingException rather than return false.
		assertThrows(PingException.class, create(server.getPort(), "wrong")::ping);
		AnalyticsServer server910 = start("9.10", "");
		try {
			// The test expects 9.10 to count as later than 9.9, which a plain string comparison
			// would not give.
			ModelException later = assertThrows(ModelException.class, create(server910.getPort(), "manage")::getManagedModel);
			assertTrue(String.valueOf(later.getCause()).contains("not support after 9.9"), String.valueOf(later.getCause()));
		} finally {
			server910.stop();
		}
	}
}
