/*
 * Holds the connection to one UM realm, described by an input context. When that realm is
 * clustered, it also holds a cluster node and one child context for each other member.
 * getOrCreateRealmNode reuses a connected realm node or builds one through createRealmNode, which
 * caches the root in this context's NodeFactory. getOrCreateClusterNode forces a fresh realm
 * connection, falls back to the member contexts when that fails, and then rebuilds the member list
 * from the cluster's nodes. A UMClusterWatch flag makes the next cluster request close and reopen
 * the cluster node, and destroyContext closes both nodes and cascades to the members.
 */
package com.zallador.cmp.umprovider100.context;

import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.nAdminAPI.nClusterNode;
import com.pcbsys.nirvana.nAdminAPI.nNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.umprovider100.ResourceMessageFormatter;
import com.zallador.cmp.umprovider100.UmErrorKeys;
import com.zallador.cmp.umprovider100.util.NodeFactory;
import com.zallador.cmp.umprovider100.util.NodeFuture;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UMMonitoringContext extends MonitoringContext {

	private static final Logger LOG = LogManager.getLogger(UMMonitoringContext.class);

	private UMInputContext inputContext = null;
	private nRealmNode realmNode = null;
	private NodeFactory nodeFactory;
	private nClusterNode clusterNode;
	private UMClusterWatch clusterWatch;

	/**
	 * After setClusterContext runs, the first entry is this context itself, and destroyContext
	 * skips it so it does not recurse into itself.
	 */
	private List<UMMonitoringContext> clusterContexts = new ArrayList<UMMonitoringContext>();

	public UMMonitoringContext(UMInputContext context) {
		if (context == null) {
			throw new IllegalArgumentException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0054));
		}
		this.inputContext = context;
		// Each context gets its own NodeFactory, so cached root nodes are never shared between
		// cluster members.
		this.nodeFactory = new NodeFactory(this.inputContext.getMaxWaitMs());
	}

	@Override
	public UMInputContext getInputToContext() {
		return inputContext;
	}

	public String getInstanceID() {
		if (inputContext != null) {
			// For example, host "host1" with port 9000 gives "host1:9000".
			return inputContext.getHostName() + ":" + inputContext.getPort();
		} else {
			return null;
		}

	}

	public NodeFactory getNodeFactory() {
		return nodeFactory;
	}

	/**
	 * Reuses the cached root when it is connected and forced is false; otherwise it closes the
	 * root, clears the factory and builds a new node. A username and password that are both
	 * non-blank are trimmed and used together. A username alone is used without a password, and a
	 * password with no username is ignored.
	 */
	private nRealmNode createRealmNode(final UMInputContext umInputContext, boolean forced)
			throws MonitoringContextException {
		nRealmNode rNode = null;
		try {
			NodeFuture<nRealmNode> futureNode = getNodeFactory().getFutureRoot();
			if (futureNode != null) {
				rNode = futureNode.get();
				// When forced is true, even a connected cached node is discarded, so the caller
				// always gets a new connection.
				if (rNode == null || !rNode.isConnected() || forced) {
					if (rNode != null) {
						rNode.close();
					}
					rNode = null;
					getNodeFactory().clear();
					LOG.debug("Cleared nodefactory");
				}
			}
			if (rNode == null) {
				nSessionAttributes sessionAttributes = new nSessionAttributes(umInputContext.getRealmURL());
				String userName = umInputContext.getUserName();
				boolean hasUserName = userName != null && !userName.trim().isEmpty();
				String password = umInputContext.getPassword();
				boolean hasPassword = password != null && !password.trim().isEmpty();
				if (hasUserName && hasPassword) {
					LOG.debug("Creating realmnode with user " + userName + " (and password) inputContext url "
							+ umInputContext.getRealmURL());
					rNode = new nRealmNode(sessionAttributes, userName.trim(), password.trim());
				} else if (hasUserName) {
					LOG.debug("Creating realmnode with user " + userName + " inputContext url "
							+ umInputContext.getRealmURL());
					rNode = new nRealmNode(sessionAttributes, userName.trim());
				} else {
					LOG.debug("Creating realmnode without user " + " inputContext url " + umInputContext.getRealmURL());
					rNode = new nRealmNode(sessionAttributes);
				}
				futureNode = new NodeFuture<nRealmNode>(rNode, this.getInputToContext().getMaxWaitMs());
				// The new future is cached before the connection check. If this node fails to
				// connect, the next call finds it unconnected, closes it and clears the factory.
				getNodeFactory().setFutureRoot(futureNode);

				if (!rNode.isConnected()) {
					String sessionAttributesString = sessionAttributes.toString();
					String msg = ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0055, userName,
							sessionAttributesString);
					LOG.debug(msg);
					throw new MonitoringContextException(msg);
				}
				LOG.debug("Before wait for entire namesapce for " + umInputContext.getRealmURL());
				long startTime = System.currentTimeMillis();
				// Unclustered realms, and forced calls, wait for the whole namespace within the
				// configured limit; unforced calls on clustered realms use waitForNameSpace
				// instead.
				if (!rNode.isClustered()) {
					rNode.waitForEntireNameSpace(inputContext.getMaxWaitForEntireClusterNamespace());
				} else if (forced) {
					rNode.waitForEntireNameSpace(inputContext.getMaxWaitForEntireClusterNamespace());
				} else {
					rNode.waitForNameSpace();
				}
				LOG.debug("After wait for entire namespace and before futureNode get() for "
						+ inputContext.getRealmURL() + ". Waiting time for entire name space is: "
						+ String.valueOf(System.currentTimeMillis() - startTime));
				startTime = System.currentTimeMillis();
				// The result is discarded; only the time this call takes is logged.
				futureNode.get();
				LOG.debug("After futureNode get() for " + inputContext.getRealmURL()
						+ ". Time spent on get() is: " + String.valueOf(System.currentTimeMillis() - startTime));
			}
		} catch (Exception ex) {
			// Every failure, including the not-connected case above, reaches callers as a
			// MonitoringContextException.
			throw new MonitoringContextException(ex);
		}
		return rNode;
	}

	/**
	 * Rebuilds the node only when there is none or it has disconnected; otherwise it returns the
	 * held node unchanged.
	 */
	public synchronized nRealmNode getOrCreateRealmNode() throws MonitoringContextException {
		if (realmNode == null || !realmNode.isConnected())
			createAndSetRealmNode();

		return realmNode;

	}

	private synchronized nRealmNode createAndSetRealmNode() throws MonitoringContextException {
		if (inputContext == null) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0056));
		}
		realmNode = createRealmNode(inputContext, false);

		return realmNode;
	}

	/**
	 * Same as createAndSetRealmNode but always reconnects; the cluster paths use it.
	 */
	private synchronized nRealmNode forcedCreateAndSetRealmNode() throws MonitoringContextException {
		if (inputContext == null) {
			throw new MonitoringContextException(ResourceMessageFormatter.get(UmErrorKeys.CMPUMIE0056));
		}
		realmNode = createRealmNode(inputContext, true);

		return realmNode;
	}

	public synchronized void destroyContext() {
		if (realmNode != null) {
			getNodeFactory().clear();
			LOG.info("destroying context, Closing realmNode, url: "
					+ (inputContext != null ? inputContext.getRealmURL() : "n/a"));
			realmNode.close();
			realmNode = null;
		}
		if (clusterNode != null) {
			LOG.info("destroying context, Closing clusterNode, url: "
					+ (inputContext != null ? inputContext.getRealmURL() : "n/a"));
			clusterNode.close();
			clusterNode = null;
		}
		// Members are destroyed after this context's own nodes are closed.
		for (UMMonitoringContext context : clusterContexts) {
			if (context != this) {
				context.destroyContext();
			}
		}
	}

	public synchronized nClusterNode getOrCreateClusterNode() {
		// A change reported by the watch forces a reconnect, even when the cluster node still
		// appears online.
		if (clusterNode != null && clusterWatch != null && clusterWatch.isUpdated()) {
			clusterNode.close(); // close and reconnect even the node is still considered as online, because there are
									// updates
			clusterNode = null;
		}

		if (clusterNode == null) {
			nRealmNode realmNode = null;
			try {
				// Each rebuild starts with a forced reconnect; if that throws, the first member
				// context that can reconnect supplies the realm node instead.
				realmNode = forcedCreateAndSetRealmNode();
			} catch (MonitoringContextException me) {
				// retrieve the first getable from cluster members.
				realmNode = retrieveConnectedRealmNodeFromClusterContexts();
			}

			// When no realm node is available or the realm is not clustered, clusterNode stays
			// null and null is returned, so the next call tries again.
			if (realmNode == null || !realmNode.isClustered()) {
				// no cluster node at all.
			} else {
				clusterNode = realmNode.getCluster();
				// A new watch is created for each new cluster node, so its updated flag starts
				// false.
				clusterWatch = new UMClusterWatch(clusterNode);
				LOG.debug("Swith to use um server with url " + realmNode.getName() + " to monitor um cluster "
						+ clusterNode.getName());
				try {
					// Failures while rebuilding the member list are ignored, and the new cluster
					// node is still returned.
					setClusterContext();
				} catch (Exception e) {
				}
			}
		}
		return clusterNode;
	}

	/**
	 * Tries the member contexts in list order, with this context first after a rebuild. It returns
	 * the first node that reconnects, or null when all fail or the list is empty.
	 */
	private nRealmNode retrieveConnectedRealmNodeFromClusterContexts() {
		nRealmNode node = null;
		for (UMMonitoringContext context : clusterContexts) {
			try {
				node = context.forcedCreateAndSetRealmNode();
			} catch (MonitoringContextException me) {
			}
			if (node != null) {
				break; // use the first connectable one
			}
		}
		return node;
	}

	private void setClusterContext() throws MonitoringContextException, UnknownHostException {

		if (clusterNode == null) {
			return;
		}
		// The list is rebuilt here; member contexts still in the cluster are kept, the rest destroyed.
		List<UMMonitoringContext> previous = new ArrayList<UMMonitoringContext>(clusterContexts);
		// The list is cleared and this context is added first, so it comes before every member.
		clusterContexts.clear();
		clusterContexts.add(this); // add itself to the list
		try {
			Enumeration<nNode> nodes = clusterNode.getNodes(); // get all cluster nodes.
			while (nodes.hasMoreElements()) {
				nRealmNode node = (nRealmNode) nodes.nextElement();
				String url = null;
				try {
					// Only the first connection detail is used; any error leaves url null and the
					// node is skipped.
					url = node.getSession().getAttributes().getConnectionDetail(0);
				} catch (Exception e) {
				}
				if (url != null && !url.isEmpty()) {
					String host = url.substring(url.indexOf("://") + 3, url.lastIndexOf(":"));
					String protocol = url.substring(0, url.indexOf("://"));
					Long port = Long.parseLong(url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/")));
					// The entry for this context's own host and port is skipped, so it is not
					// added twice.
					if (!host.equals(inputContext.getHostName()) || !port.equals(inputContext.getPort())) {
						// A reused context is removed from previous, which keeps the finally block
						// from destroying it.
						UMMonitoringContext member = takeClusterContext(previous, host, port);
						if (member == null) {
							// New member contexts use the same username and password as this
							// context.
							UMInputContext input = new UMInputContext(protocol, host, port.longValue(),
									inputContext.getUserName(), inputContext.getPassword());

							LOG.debug("Added " + host + ":" + port + " as cluster member server.");
							member = new UMMonitoringContext(input);
						}
						clusterContexts.add(member);
					}
				}
			}
		} finally {
			// Runs on failure as well, so every old member not reclaimed above is destroyed.
			for (UMMonitoringContext old : previous) {
				if (old != this) {
					old.destroyContext();
				}
			}
		}
	}

	/**
	 * Removes the first match from the given list and returns it at once; returning straight away
	 * means the loop never continues over the changed list.
	 */
	private static UMMonitoringContext takeClusterContext(List<UMMonitoringContext> contexts, String host,
			Long port) {
		for (UMMonitoringContext context : contexts) {
			UMInputContext input = context.getInputToContext();
			if (host.equals(input.getHostName()) && port.equals(input.getPort())) {
				contexts.remove(context);
				return context;
			}
		}
		return null;
	}
}
