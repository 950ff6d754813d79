/*
 * Starts a local PortalServer that serves a text file written to a temporary directory, then
 * drives MWSMonitoringProvider through CachingMonitoringProvider. The tests cover ping with basic
 * and SAML logins, the meta model, model instances and their relations, and attribute reads by
 * query and one at a time. They also feed raw JMX output to the parsers by hand and check the
 * failures for a wrong password, a refused assertion and an empty host. The server, its port, the
 * file path and one basic-login provider are static and shared by the tests. Tests that rewrite
 * the file restore its text in a finally block, so tests run after them see the same data.
 */
package com.zallador.cmp.mwsprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zallador.cmp.mwsprovider.attribute.MWSAttributeUtil;
import com.zallador.cmp.mwsprovider.context.MWSMonitoringContext;
import com.zallador.cmp.mwsprovider.model.MWSServerModel;
import com.zallador.cmp.mwsprovider.context.MWSInputContext;
import com.zallador.cmp.provider.CachingMonitoringProvider;
import com.zallador.cmp.provider.attribute.AttributeQuery;
import com.zallador.cmp.provider.attribute.AttributeResult;
import com.zallador.cmp.provider.attribute.AttributeResultByObject;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.provider.metamodel.MetaModel;
import com.zallador.cmp.provider.metamodel.MetaModelRelation;
import com.zallador.cmp.provider.model.ManagedModel;
import com.zallador.cmp.provider.model.ModelException;
import com.zallador.cmp.provider.model.ModelInstance;
import com.zallador.cmp.provider.model.ModelInstanceRelation;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.stubs.mws.PortalServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through the provider as the example joins it, against the portal server stand-in.
 */
class MWSMonitoringProviderTest {

	/**
	 * Root model type. Each child type is this prefix followed by the first column of CHILDREN,
	 * e.g. "com.zallador.mws.cache".
	 */
	private static final String P = "com.zallador.mws";
	/**
	 * Prefix of every MBean object name the server lists. Joined with the second column of
	 * CHILDREN, it gives the full name that must come back as the MBeanName property.
	 */
	private static final String ON = "com.zallador.mws:service=";
	/** Each child type, the MBean the stand-in lists for it and the name in its instance ID. */
	private static final String[][] CHILDREN = { { ".cache", "Cache,id=users", "users" },
			{ ".connectionpool", "ConnectionPool,id=pool", "pool" }, { ".database", "Database,id1=db", "db" },
			{ ".directory", "Directory,id1=system", "system" }, { ".dirservicecache", "DirServiceCache,id=dsc", "dsc" },
			{ ".handler.authmanager", "Handler,id1=authManager,id2=basic", "authManager_basic" },
			{ ".handler.dispatchmanager", "Handler,id1=dispatchManager,id2=d", "dispatchManager_d" },
			{ ".handler.presmanager", "Handler,id1=presManager,id2=p", "presManager_p" },
			{ ".handler.sessionmanager", "Handler,id1=sessionManager,id2=s", "sessionManager_s" },
			{ ".taskengine", "Task,id1=engine", "engine" }, { ".portlet.pcalayout", "Portlet,id1=PCA Layout,id2=home", "Layout_home" },
			{ ".portlet.action", "Portlet,id1=Action,id2=save", "Action_save" },
			{ ".portlet.render", "Portlet,id1=Render,id2=view", "Render_view" },
			{ ".taskevents", "Core,id=Tasks", "defaultTaskEvent" } };

	@TempDir
	static Path dir;
	static Path data;
	static HttpServer server;
	static int port;
	static String at;
	static CachingMonitoringProvider provider;

	@BeforeAll
	static void start() throws Exception {
		// The first four lines hold the login values and the version. Each [name] header opens an
		// MBean, and the key=value lines under it are its attributes. Cache,id=x,id1=y is a third
		// Cache MBean that the cache count of 2 in modelInstances does not include. clearCount=
		// has no value, so a read of it gives an empty string.
		StringBuilder text = new StringBuilder("user=admin\npassword=secret\nassertion=good-assertion\nversion=10.15\n"
				+ "[" + ON + "Core,id=Memory]\nUsed=981\n[" + ON + "Cache,id=users]\ntotalGets=4911\nclearCount=\n"
				+ "[" + ON + "Cache,id=pages]\ntotalGets=77\n[" + ON + "Cache,id=x,id1=y]\n[" + ON + "Other,id=z]\n");
		for (String[] child : CHILDREN) {
			// The caches already have headers above, so only the other children get one here. Each
			// gets a totalCount equal to the length of its instance name.
			if (!child[1].startsWith("Cache")) {
				text.append('[').append(ON).append(child[1]).append("]\ntotalCount=").append(child[2].length()).append('\n');
			}
		}
		// The path is kept so that tests can rewrite the file and then put its text back.
		data = Files.writeString(dir.resolve("portal.txt"), text);
		server = PortalServer.start(data, 0);
		port = server.getAddress().getPort();
		at = "127.0.0.1:" + port;
		// Tests that need their own login state build a separate provider with basic or saml
		// instead of using this shared one.
		provider = basic("secret");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Logs in as admin with the given password. "secret" matches the data file; any other value
	 * fails, as wrongPassword shows.
	 */
	static CachingMonitoringProvider basic(String password) {
		return new CachingMonitoringProvider(new MWSMonitoringProvider(),
				new MWSInputContext("127.0.0.1", port, "admin", password));
	}

	/**
	 * Logs in with a SAML assertion instead of a user and password. "good-assertion" matches the
	 * data file.
	 */
	static CachingMonitoringProvider saml(String assertion) {
		return new CachingMonitoringProvider(new MWSMonitoringProvider(), new MWSInputContext("127.0.0.1", port, assertion));
	}

	@Test
	void openAndCloseContext() throws Exception {
		// A separate provider, so destroying its context leaves the shared provider's context
		// open.
		CachingMonitoringProvider own = basic("secret");
		assertTrue(own.ping());
		own.destroyMonitoringContext();
		// the next call opens a new context
		assertTrue(own.ping());
		MWSMonitoringProvider plain = new MWSMonitoringProvider();
		// A bare provider, without the caching wrapper, rejects a null context with this exact
		// message.
		MonitoringContextException e = assertThrows(MonitoringContextException.class, () -> plain.destroyMonitoringContext(null));
		assertEquals("The monitoring context is null.", e.getMessage());
	}

	@Test
	void pingWithBasicLogin() throws Exception {
		assertTrue(provider.ping());
		assertTrue(provider.getPingTime() >= 0);
	}

	@Test
	void pingWithSamlLogin() throws Exception {
		CachingMonitoringProvider saml = saml("good-assertion");
		assertTrue(saml.ping());
		assertTrue(saml.getPingTime() >= 0);
	}

	@Test
	void metaModel() throws Exception {
		MetaModel metaModel = provider.getMetaModel();
		// The server reports version 10.15, and the meta model chosen for it is 9.0.
		// versionPicksTheMetaModel covers the 8 and 7 versions.
		assertEquals("9.0", metaModel.getProductVersion());
		assertEquals(P, metaModel.getRootModelType());
		// The 15 types are the root plus the 14 child types in CHILDREN. Each of the 14 relations
		// links the root to one child type.
		assertEquals(15, metaModel.getModelTypes().size());
		assertEquals(14, metaModel.getMetaModelRelations().size());
		for (MetaModelRelation relation : metaModel.getMetaModelRelations()) {
			assertEquals(P, relation.getPrimaryModelType());
		}
		assertTrue(provider.getMetaModelType(P + ".cache").getMetaModelAttributes().containsKey("totalGets"));
		// The root's attribute for Used under Core,id=Memory is named Memory.Used, while child
		// attributes keep the plain MBean attribute name.
		assertTrue(provider.getMetaModelType(P).getMetaModelAttributes().containsKey("Memory.Used"));
	}

	@Test
	void modelInstances() throws Exception {
		ManagedModel model = provider.getManagedModel();
		// The root instance ID is the type, host:port and the fixed name MWSServer, joined by
		// semicolons.
		String root = P + ";" + at + ";MWSServer";
		assertEquals(root, model.getRootInstanceID());
		ModelInstance server = provider.getModelInstances(P)[0];
		assertEquals(at, server.getModelName());
		assertEquals(String.valueOf(port), server.getModelInstanceProperties().get("MWSPort"));
		for (String[] child : CHILDREN) {
			ModelInstance[] instances = provider.getModelInstances(P + child[0]);
			// two caches; the one whose name holds id1 is left out
			assertEquals(child[0].equals(".cache") ? 2 : 1, instances.length, child[0]);
			ModelInstance instance = model.getModelInstance(P + child[0], P + child[0] + ";" + at + ";" + child[2]);
			assertEquals(ON + child[1], instance.getModelInstanceProperties().get("MBeanName"));
		}
		// The 15 relations are the 13 child types with one instance each plus the 2 caches, all
		// with the root as primary.
		assertEquals(15, model.getModelInstanceRelations().size());
		for (ModelInstanceRelation relation : model.getModelInstanceRelations()) {
			assertEquals(root, relation.getPrimaryInstanceID());
		}
		// ".task" is not among the child types, so the call returns null rather than an empty
		// array.
		assertNull(provider.getModelInstances(P + ".task"));
	}

	@Test
	void attributeValuesByQuery() throws Exception {
		String root = P + ";" + at + ";MWSServer";
		AttributeQuery query = new AttributeQuery();
		// A single query mixes the root and three child types. users and pages are two instances
		// of the same type and attribute.
		query.addAttributeAndInstanceToQuery(P, "Memory.Used", root);
		query.addAttributeAndInstanceToQuery(P + ".cache", "totalGets", P + ".cache;" + at + ";users");
		query.addAttributeAndInstanceToQuery(P + ".cache", "totalGets", P + ".cache;" + at + ";pages");
		query.addAttributeAndInstanceToQuery(P + ".portlet.pcalayout", "totalCount", P + ".portlet.pcalayout;" + at + ";Layout_home");
		query.addAttributeAndInstanceToQuery(P + ".taskevents", "totalCount", P + ".taskevents;" + at + ";defaultTaskEvent");
		AttributeResult result = provider.getAttributeResult(query);
		assertEquals("981", result.getAttributeValueFromResult(P, root, "Memory.Used").getAttrValue());
		assertEquals("4911", result.getAttributeValueFromResult(P + ".cache", P + ".cache;" + at + ";users", "totalGets").getAttrValue());
		assertEquals("77", result.getAttributeValueFromResult(P + ".cache", P + ".cache;" + at + ";pages", "totalGets").getAttrValue());
		// 11 and 16 are the lengths of "Layout_home" and "defaultTaskEvent", written as totalCount
		// in start.
		assertEquals("11", result.getAttributeValueFromResult(P + ".portlet.pcalayout", P + ".portlet.pcalayout;" + at + ";Layout_home", "totalCount").getAttrValue());
		assertEquals("16", result.getAttributeValueFromResult(P + ".taskevents", P + ".taskevents;" + at + ";defaultTaskEvent", "totalCount").getAttrValue());
	}

	@Test
	void singleAttributeValue() throws Exception {
		// 2 is the length of "db".
		assertEquals("2", provider.getAttributeValue(P + ".database", P + ".database;" + at + ";db", "totalCount").getAttrValue());
	}

	@Test
	void outputWithEntriesSharingAndWrappingLines() throws Exception {
		// The context is built directly, without a provider, so the parsers can be fed text by
		// hand.
		MWSMonitoringContext context = new MWSMonitoringContext(new MWSInputContext("127.0.0.1", port, "admin", "secret"));
		MWSAttributeUtil util = new MWSAttributeUtil(context);
		// Two entries share one line, and the value list of users wraps after a comma.
		// clearCount=3 on the next line must still count for Cache,id=users.
		AttributeResult result = util.processJMXAttributeValuesOutput("[" + ON + "Cache,id=users] \n<totalGets=4911,\nclearCount=3> ["
				+ ON + "Cache,id=pages] <totalGets=77>\n[" + ON + "Database,id1=db] <totalCount=2>\n");
		assertEquals("3", result.getAttributeValueFromResult(P + ".cache", P + ".cache;" + at + ";users", "clearCount").getAttrValue());
		assertEquals("77", result.getAttributeValueFromResult(P + ".cache", P + ".cache;" + at + ";pages", "totalGets").getAttrValue());
		assertEquals("2", result.getAttributeValueFromResult(P + ".database", P + ".database;" + at + ";db", "totalCount").getAttrValue());
		// The root parser keys its values by full MBean name rather than by instance ID.
		AttributeResultByObject server = new MWSServerModel(context).processMWSJMXAttributeValuesOutput("[" + ON
				+ "Core,id=Memory] <Memory.Used=981> [" + ON + "Core,id=Events]\n<Events.Count=4,\nEvents.Failed=1>");
		assertEquals("981", server.getAttributeValue(ON + "Core,id=Memory", "Memory.Used").getAttrValue());
		assertEquals("1", server.getAttributeValue(ON + "Core,id=Events", "Events.Failed").getAttrValue());
	}

	@Test
	void valuesTheServerLacksOrLeavesEmpty() throws Exception {
		String users = P + ".cache;" + at + ";users";
		String gone = P + ".cache;" + at + ";gone";
		String task = P + ".task;" + at + ";engine";
		AttributeQuery query = new AttributeQuery();
		// users has clearCount with no value in the file. gone is an instance the server does not
		// list.
		query.addAttributeAndInstanceToQuery(P + ".cache", "clearCount", users);
		query.addAttributeAndInstanceToQuery(P + ".cache", "clearCount", gone);
		// a type with no MBean query of its own adds nothing to the query sent
		query.addAttributeAndInstanceToQuery(P + ".task", "totalCount", task);
		AttributeResult result = provider.getAttributeResult(query);
		// An attribute that is present but has no value reads as an empty string.
		assertEquals("", result.getAttributeValueFromResult(P + ".cache", users, "clearCount").getAttrValue());
		// An instance the server does not list gets this text as its exception instead of a value.
		assertEquals("Object is invalid or not available", result.getAttributeValueFromResult(P + ".cache", gone, "clearCount").getAttrException());
		assertEquals("Object is invalid or not available", result.getAttributeValueFromResult(P + ".task", task, "totalCount").getAttrException());
	}

	@Test
	void cacheNamesHoldingId1OrBracket() throws Exception {
		// The shared file is saved here and restored in finally, even when an assertion fails.
		String text = Files.readString(data);
		try {
			// grid1 holds the letters id1 inside its value. a->b contains '>', the character that
			// closes a value list in the parsed output.
			Files.writeString(data, text + "[" + ON + "Cache,id=grid1]\ntotalGets=5\n[" + ON + "Cache,id=a->b]\ntotalGets=6\n");
			CachingMonitoringProvider own = basic("secret");
			// Four caches means neither added name is dropped. a->b also reads back its value 6.
			assertEquals(4, own.getModelInstances(P + ".cache").length);
			assertEquals("6", own.getAttributeValue(P + ".cache", P + ".cache;" + at + ";a->b", "totalGets").getAttrValue());
		} finally {
			Files.writeString(data, text);
		}
	}

	@Test
	void versionPicksTheMetaModel() throws Exception {
		String text = Files.readString(data);
		try {
			Files.writeString(data, text.replace("version=10.15", "version=8.2"));
			// The shared provider must report a new meta model version after each rewrite: 8.2
			// gives 8.0 and 7.1 gives 7.0.
			assertEquals("8.0", provider.getMetaModel().getProductVersion());
			Files.writeString(data, text.replace("version=10.15", "version=7.1"));
			assertEquals("7.0", provider.getMetaModel().getProductVersion());
		} finally {
			Files.writeString(data, text);
		}
	}

	@Test
	void wrongPassword() {
		CachingMonitoringProvider wrong = basic("wrong");
		PingException e = assertThrows(PingException.class, wrong::ping);
		assertTrue(e.getCause() instanceof MonitoringContextException);
		// The message sits two causes deep: PingException wraps MonitoringContextException, whose
		// own cause carries it.
		assertEquals("Session cookie is not set! Connection is confused!", e.getCause().getCause().getMessage());
		// After the failed login, asking for the managed model also throws rather than returning
		// null.
		assertThrows(ModelException.class, wrong::getManagedModel);
	}

	@Test
	void refusedSamlAssertionIsTriedAgain() throws Exception {
		int fresh;
		// A second server on its own port, serving the same file, keeps these logins apart from
		// the shared provider's host and port.
		HttpServer other = PortalServer.start(data, 0);
		try {
			fresh = other.getAddress().getPort();
			CachingMonitoringProvider refused = new CachingMonitoringProvider(new MWSMonitoringProvider(),
					new MWSInputContext("127.0.0.1", fresh, "bad-assertion"));
			PingException e = assertThrows(PingException.class, refused::ping);
			// The HTTP status of the refused SAML login is part of the message.
			assertEquals("SAML login gave no session cookie, HTTP status 403", e.getCause().getCause().getMessage());
			assertThrows(ModelException.class, refused::getManagedModel);
			// the refusal is not kept: the right assertion logs in on the same host and port
			assertTrue(new CachingMonitoringProvider(new MWSMonitoringProvider(),
					new MWSInputContext("127.0.0.1", fresh, "good-assertion")).ping());
		} finally {
			other.stop(0);
		}
	}

	@Test
	void emptyHost() {
		CachingMonitoringProvider noHost = new CachingMonitoringProvider(new MWSMonitoringProvider(),
				new MWSInputContext("", 1, "admin", "secret"));
		// The host check's MonitoringContextException is the direct cause, one level shallower
		// than in wrongPassword.
		RuntimeException e = assertThrows(RuntimeException.class, noHost::ping);
		assertTrue(e.getCause() instanceof MonitoringContextException);
		assertEquals("The portal server host is null or empty.", e.getCause().getMessage());
	}
}
