/*
 * Caches NodeFuture wrappers for admin nodes by path, so each path gets one future whose observer
 * waits for that node's first update. The root realm node is held as a field and also sits in the
 * same map, and setFutureRoot swaps the root and its map entry together. findNode checks the cache
 * first. On a miss it searches the realm, retrying once, and caches only a node it found.
 */
package com.zallador.cmp.umprovider100.util;

import com.pcbsys.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.pcbsys.nirvana.nAdminAPI.nNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeFactory {
	private static Logger LOG = LogManager.getLogger(NodeFactory.class);
	/**
	 * findNode keys entries by the path string it was asked for, which need not equal the found
	 * node's getAbsolutePath.
	 */
	private Map<String, NodeFuture<nNode>> nodes = new HashMap<String, NodeFuture<nNode>>();
	private nRealmNode root;
	private NodeFuture<nRealmNode> futureRoot;
	/**
	 * Applies only to NodeFutures created after it is set; existing futures keep the wait they
	 * were built with.
	 */
	private long maxWaitMs = 5000;
	private String key;

	public NodeFactory() {
	}
	/**
	 * @param maxWait set a max wait time for this instance in ms
	 */
	public NodeFactory(long maxWait) {
		setMaxWaitMs(maxWait);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public NodeFuture<nNode> createNodeFuture(nNode node) {
		return new NodeFuture(node, getMaxWaitMs());
	}

	/**
	 * @param maxWaitMs
	 *            set max wait ms for NodeFutures created afterwards
	 */
	public void setMaxWaitMs(long maxWaitMs) {
		this.maxWaitMs = maxWaitMs;
	}

	public long getMaxWaitMs() {
		return maxWaitMs;
	}

	public nRealmNode getRoot() {
		return root;
	}

	public void setRoot(nRealmNode root) {
		this.root = root;
		// A null root clears only the field; the old root's map entry is removed only by
		// setFutureRoot.
		if (root != null) {
			this.put(root);
		}
	}

	public NodeFuture<nRealmNode> getFutureRoot() {
		return futureRoot;
	}

	public void setFutureRoot(NodeFuture<nRealmNode> newFutureRoot) {
		if (futureRoot != null) {
			// Removes the old root's entry first, so setRoot below creates a fresh future for the
			// new root instead of reusing a stale one.
			nodes.remove(futureRoot.getNode().getAbsolutePath());
		}
		this.futureRoot = newFutureRoot;
		if (newFutureRoot != null) {
			setRoot(newFutureRoot.getNode()); // get actual instance
			// The map holds the future created by put in setRoot, not newFutureRoot itself, so
			// this second put finds that entry and changes nothing.
			put(newFutureRoot.getNode()); // put future to list of nodes
		} else {
			setRoot(null);
		}
	}

	public NodeFuture<nNode> get(String path) {
		return nodes.get(path);
	}

	public NodeFuture<nNode> put(nNode aNode) {
		// Returns any existing entry, so repeated puts for the same path never replace a future or
		// add another observer to the node.
		NodeFuture<nNode> nf = get(aNode.getAbsolutePath());
		if (nf == null) {
			nf = createNodeFuture(aNode);
			put(aNode.getAbsolutePath(), nf);
		}
		return nf;
	}

	public NodeFuture<nNode> put(String path, NodeFuture<nNode> newNode) {
		NodeFuture<nNode> oldNode = nodes.put(path, newNode);
		return oldNode;
	}

	public NodeFuture<nNode> findNode(nRealmNode rootNode, String path) {
		NodeFuture<nNode> nf = get(path);
		if (nf == null) {
			try {
				nNode node = findNodeOrDatagroup(rootNode, path);
				if (node == null) {
					LOG.debug("Trying one more time to find node " + path);
					// retry 1 time to find node
					node = findNodeOrDatagroup(rootNode, path);
					if (node == null) {
						LOG.debug("Failed to find node " + path);
					} else {
						LOG.info("Found after retry node " + path);
					}
				}
				if (node != null) {
					nf = createNodeFuture(node);
					put(path, nf);
				} else {
					LOG.error(
							"Can't find node " + path + ", rootnode connected? " + rootNode.isConnected());
				}
			} catch (Exception e) {
				LOG.error("Can't find node " + path + ", rootnode connected? " + rootNode.isConnected(), e);
				// On an exception nothing is cached and null is returned, unlike the not-found
				// case, which returns the null nf.
				return null;
			}
		}

		return nf;
	}

	private nNode findNodeOrDatagroup(nRealmNode rootNode, String path) throws nAdminIllegalArgumentException {
		nNode node = null;
		// Such paths are first looked up as a datagroup by their last segment, so "/r/Data
		// Groups/dg1" searches for "dg1". If that returns null, the full path is searched as a
		// node.
		if (path.contains("/Data Groups/")) {
			String pathDg = path.substring(path.lastIndexOf("/")+1);
			LOG.debug("Trying to find node " + path + " as datagroup " + pathDg);
			// try to treat as datagroup
			node = rootNode.findDatagroup(pathDg);
		}
		
		// fallback as node
		if (node==null) {
			node = rootNode.findNode(path, true);
		}
		return node;
	}

	public void clear() {
		nodes.clear();
		// The map is already empty, so this only resets the root future and the root field.
		setFutureRoot(null);
		LOG.info("cleared NodeFactory for " + key);
	}
}
