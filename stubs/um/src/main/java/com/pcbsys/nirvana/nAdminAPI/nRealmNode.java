// Stand-in for the messaging server's client library (admin API): a realm, reached over a socket to the realm server (com.zallador.cmp.stubs.um.RealmServer), which sends the realm's data once; isConnected asks the server again.
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nNamedObject;
import com.pcbsys.nirvana.client.nQueue;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class nRealmNode extends nContainer {
	private final nSessionAttributes attributes;
	private final String protocol;
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;
	private final Map<String, String> stats = new HashMap<>();
	private final Map<String, nNode> nodes = new HashMap<>();
	private final Map<String, nChannel> channels = new HashMap<>();
	private final Map<String, nQueue> queues = new HashMap<>();
	private final Map<String, List<nNamedObject>> namedObjects = new HashMap<>();
	private final Map<String, List<nConsumeEvent>> events = new HashMap<>();
	private final nDataGroupsContainer dataGroups = new nDataGroupsContainer();
	private final Vector<nInterfaceStatus> interfaces = new Vector<>();
	private final Vector<nThreadPool> threadPools = new Vector<>();
	private final List<nConnectionDetails> connections = new ArrayList<>();
	private String[] clusterLine;
	private nClusterNode cluster;
	private final nSession session;
	private IOException failure;

	public nRealmNode(nSessionAttributes attributes) throws IOException {
		this(attributes, null, null);
	}

	public nRealmNode(nSessionAttributes attributes, String user) throws IOException {
		this(attributes, user, null);
	}

	/**
	 * Connects to protocol://host:port and loads the realm the server holds for that host name. A
	 * connection that cannot be made throws; an unknown host name or wrong credentials leave the
	 * node not connected.
	 */
	public nRealmNode(nSessionAttributes attributes, String user, String password) throws IOException {
		this(attributes, user, password, null);
		if (failure != null) {
			throw failure;
		}
	}

	/** A cluster member: a connection that cannot be made leaves it not connected. */
	private nRealmNode(nSessionAttributes attributes, String user, String password, Void member) {
		super(null, "/");
		this.attributes = attributes;
		this.user = user;
		this.password = password;
		String url = attributes.getConnectionDetail(0);
		protocol = url.substring(0, url.indexOf("://"));
		host = url.substring(url.indexOf("://") + 3, url.lastIndexOf(':'));
		port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1, url.lastIndexOf('/')));
		nodes.put("/", this);
		try {
			connect();
		} catch (ConnectException e) {
			failure = e;
			close();
		} catch (IOException | RuntimeException e) {
			close();
		}
		session = new nSession(attributes, this::isConnected, channels, queues);
	}

	private void connect() throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 5000);
		socket.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		out.println("CONNECT\t" + host + "\t" + (user == null ? "" : user) + "\t" + (password == null ? "" : password));
		List<String[]> lines = new ArrayList<>();
		for (String line = in.readLine(); !"END".equals(line); line = in.readLine()) {
			if (line == null || line.startsWith("ERR")) {
				throw new IOException(line == null ? "connection closed" : line);
			}
			lines.add(line.trim().split("\\s+"));
		}
		for (String[] f : lines) {
			load(f);
		}
		for (Map.Entry<String, List<nNamedObject>> e : namedObjects.entrySet()) {
			channels.put(e.getKey(), new nChannel(e.getKey(), e.getValue()));
		}
		for (Map.Entry<String, List<nConsumeEvent>> e : events.entrySet()) {
			queues.put(e.getKey(), new nQueue(e.getValue()));
		}
	}

	/** One data line: a kind and its fields (see the realm server's data file). */
	private void load(String[] f) {
		switch (f[0]) {
		case "realm":
			name = f[1];
			aliasName = f[1];
			putStats(stats, f, 2);
			break;
		case "folder":
			container(f[1]);
			break;
		case "channel":
		case "queue":
			boolean queue = f[0].equals("queue");
			Map<String, String> leafStats = new HashMap<>();
			putStats(leafStats, f, 2);
			nLeafNode leaf = new nLeafNode(this, f[1], queue, leafStats.containsKey("clusterWide"), leafStats);
			add(container(parent(f[1])), leaf);
			if (queue) {
				events.put(f[1], new ArrayList<>());
			} else {
				namedObjects.put(f[1], new ArrayList<>());
			}
			break;
		case "named":
			Map<String, String> flags = new HashMap<>();
			putStats(flags, f, 3);
			namedObjects.get(f[1]).add(new nNamedObject(f[2], flags.containsKey("persistent"),
					flags.containsKey("shared"), Long.parseLong(flags.getOrDefault("outstanding", "0"))));
			break;
		case "event":
			events.get(f[1]).add(new nConsumeEvent(Instant.parse(f[2]).toEpochMilli()));
			break;
		case "datagroup":
			if (!children.contains(dataGroups)) {
				add(this, dataGroups);
			}
			add(dataGroups, new nDataGroupNode(this, f[1]));
			break;
		case "interface":
			interfaces.add(new nInterfaceStatus(new nInterface(f[1], f[2])));
			break;
		case "pool":
			threadPools.add(new nThreadPool(f[1], Integer.parseInt(f[2])));
			break;
		case "connection":
			connections.add(new nConnectionDetails(f[1], f.length > 2 ? f[2].split(",") : new String[0]));
			break;
		case "cluster":
			clusterLine = f;
			break;
		default:
			throw new IllegalArgumentException("unknown data line: " + String.join(" ", f));
		}
	}

	/** Tokens from index on: NAME=VALUE, or a bare flag NAME (stored as "true"). */
	private static void putStats(Map<String, String> map, String[] f, int from) {
		for (int i = from; i < f.length; i++) {
			int eq = f[i].indexOf('=');
			map.put(eq < 0 ? f[i] : f[i].substring(0, eq), eq < 0 ? "true" : f[i].substring(eq + 1));
		}
	}

	private static String parent(String path) {
		int slash = path.lastIndexOf('/');
		return slash <= 0 ? "/" : path.substring(0, slash);
	}

	/** The folder at path, made (with its parents) when the data has not named it yet. */
	private nContainer container(String path) {
		nNode node = nodes.get(path);
		if (node == null) {
			node = new nContainer(path.substring(path.lastIndexOf('/') + 1), path);
			add(container(parent(path)), node);
		}
		return (nContainer) node;
	}

	private void add(nContainer parent, nNode child) {
		parent.children.add(child);
		nodes.put(child.getAbsolutePath(), child);
	}

	int eventCount(String queuePath) {
		return events.getOrDefault(queuePath, List.of()).size();
	}

	private long stat(String key) {
		return Long.parseLong(stats.getOrDefault(key, "0"));
	}

	private long countLeaves(boolean queue) {
		return nodes.values().stream().filter(n -> n instanceof nLeafNode && ((nLeafNode) n).isQueue() == queue)
				.count();
	}

	/** Asks the realm server whether this connection still stands. */
	public synchronized boolean isConnected() {
		if (socket == null) {
			return false;
		}
		try {
			out.println("PING");
			if ("PONG".equals(in.readLine())) {
				return true;
			}
		} catch (IOException e) {
			// falls through: the connection is gone
		}
		close();
		return false;
	}

	/** Credentials were checked by the server on connect, so a connected realm is authorised. */
	public boolean isAuthorised() {
		return isConnected();
	}

	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
			socket = null;
		}
	}

	/** The whole namespace arrives on connect, so there is nothing to wait for. */
	public void waitForEntireNameSpace(long maxWaitMs) {
	}

	public void waitForNameSpace() {
	}

	public boolean isClustered() {
		return clusterLine != null;
	}

	/**
	 * The realm's cluster, from its data line "cluster NAME ALIAS online|offline quorum|noquorum
	 * HOST,HOST": each member host is connected on this realm's port with this node's credentials.
	 */
	public synchronized nClusterNode getCluster() {
		if (clusterLine != null && cluster == null) {
			List<nRealmNode> members = new ArrayList<>();
			for (String member : clusterLine[5].split(",")) {
				members.add(new nRealmNode(new nSessionAttributes(protocol + "://" + member + ":" + port), user,
						password, null));
			}
			cluster = new nClusterNode(clusterLine[1], clusterLine[2], clusterLine[3].equals("online"),
					clusterLine[4].equals("quorum"), members);
		}
		return cluster;
	}

	public nSession getSession() {
		return session;
	}

	public nNode findNode(String path, boolean wait) throws nAdminIllegalArgumentException {
		if (path == null || !path.startsWith("/")) {
			throw new nAdminIllegalArgumentException("not an absolute path: " + path);
		}
		return nodes.get(path);
	}

	public nNode findNode(String path) throws nAdminIllegalArgumentException {
		return findNode(path, true);
	}

	public nDataGroupNode findDatagroup(String groupName) throws nAdminIllegalArgumentException {
		if (groupName == null || groupName.isEmpty()) {
			throw new nAdminIllegalArgumentException("no data group name");
		}
		return (nDataGroupNode) nodes.get("/Data Groups/" + groupName);
	}

	public nInterfaceManager getInterfaceManager() {
		return new nInterfaceManager(interfaces);
	}

	public Vector<nThreadPool> getThreadPoolDetails() {
		return new Vector<>(threadPools);
	}

	public nDataGroupsContainer getDataGroups() {
		return dataGroups;
	}

	/** The listener hears of every connection the realm holds now. */
	public void addConnectionListener(nConnectionListener listener) throws nBaseAdminException {
		if (!isConnected()) {
			throw new nBaseAdminException("not connected to " + attributes);
		}
		for (nConnectionDetails details : connections) {
			listener.add(details);
		}
	}

	public long getTotalConnections() {
		return stat("TotalConnections");
	}

	public long getCurrentConnections() {
		return connections.size();
	}

	public long getNoOfQueues() {
		return countLeaves(true);
	}

	public long getNoOfChannels() {
		return countLeaves(false);
	}

	public long getNoOfThreads() {
		return stat("NoOfThreads");
	}

	public long getTotalSubscribed() {
		return stat("TotalSubscribed");
	}

	/** Sum over the realm's channels and queues. */
	public long getTotalPublished() {
		return nodes.values().stream().filter(n -> n instanceof nLeafNode)
				.mapToLong(n -> ((nLeafNode) n).getTotalPublished()).sum();
	}
}
