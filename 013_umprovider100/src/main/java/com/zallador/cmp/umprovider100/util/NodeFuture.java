/*
 * Wraps an admin node as a Future that is done once the node has had its first observer update or
 * the observer's max wait has passed. The constructor registers an UpdatedOnceLatchObserver on the
 * node. get blocks on that latch and then returns the same node whether it was updated or timed
 * out, so isUpdated tells the two apart. Threads blocked in either get are tracked so cancel can
 * interrupt them.
 */
package com.zallador.cmp.umprovider100.util;

import com.pcbsys.nirvana.nAdminAPI.nNode;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeFuture<T extends nNode> implements Future<T> {
	private static Logger LOG = LogManager.getLogger(NodeFuture.class);
	private UpdatedOnceLatchObserver observer = null;
	private T node;
	private Set<Thread> accessingThreadSet = ConcurrentHashMap.newKeySet();
	private boolean cancelled;

	public NodeFuture(T aNode, long maxWaitMs) {
		// createObserver assigns the observer field, so setInfo on the next line depends on this
		// call running first.
		aNode.addObserver(createObserver(maxWaitMs));
		observer.setInfo(aNode.getAliasName() + aNode.getAbsolutePath());
		this.node = aNode;
	}

	private UpdatedOnceLatchObserver createObserver(long maxWaitMs) {
		observer = new UpdatedOnceLatchObserver(maxWaitMs, TimeUnit.MILLISECONDS);
		return observer;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// interrupt only if not completed
		if (observer.getCount() == 1) {
			for (Thread t : accessingThreadSet) {
				t.interrupt();
			}
			cancelled = true;
		}
		return cancelled;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isDone() {
		return observer.getCount() == 0;
	}

	public boolean isUpdated() {
		return observer.isUpdated();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		this.accessingThreadSet.add(Thread.currentThread());
		try {
			observer.await();
			// Only waits longer than 4000 ms are logged.
			if (observer.getLastWaitTime() > 4000) {
				LOG.debug("Waited long " + observer.getLastWaitTime() + " for " + node.getAbsolutePath());
			}
		} finally {
			this.accessingThreadSet.remove(Thread.currentThread());
		}
		return node;
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		this.accessingThreadSet.add(Thread.currentThread());
		try {
			// The boolean result of the timed await is ignored, so the node is returned whether or
			// not the latch opened in time.
			observer.await(timeout, unit);
		} finally {
			this.accessingThreadSet.remove(Thread.currentThread());
		}
		return node;
	}

	public T getNode() {
		return node;
	}

}
