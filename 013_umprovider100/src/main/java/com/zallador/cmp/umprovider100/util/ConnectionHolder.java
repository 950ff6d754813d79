package com.zallador.cmp.umprovider100.util;

import com.pcbsys.nirvana.nAdminAPI.nBaseAdminException;
import com.pcbsys.nirvana.nAdminAPI.nConnectionDetails;
import com.pcbsys.nirvana.nAdminAPI.nConnectionListener;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One holder per realm node, registered as that node's connection listener. It keeps the current
 * connection details keyed by their id.
 */
public class ConnectionHolder implements nConnectionListener {

	private static Map<nRealmNode, ConnectionHolder> instanceMap = new HashMap<>();
	private Map<String, nConnectionDetails> connectionDetails = new ConcurrentSkipListMap<>();
	private CountDownLatch initialUpdateLatch = new CountDownLatch(1);
	private static int delayAfterFirstAdd = 2; // delay at least 2 sec after
												// first add

	@SuppressWarnings("unused")
	private static class IdComparator implements Comparator<nConnectionDetails> {

		@Override
		public int compare(nConnectionDetails o1, nConnectionDetails o2) {
			return o1.getId().compareTo(o2.getId());
		}
	}

	private ConnectionHolder() {
	}

	/**
	 * Lookup, creation and listener registration happen under the map lock, so each realm node
	 * gets exactly one holder and one listener.
	 */
	public static ConnectionHolder get(nRealmNode aRealmNode) throws nBaseAdminException {
		ConnectionHolder res = null;
		synchronized (instanceMap) {
			res = instanceMap.get(aRealmNode);
			if (res == null) {
				res = new ConnectionHolder();
				instanceMap.put(aRealmNode, res);
				aRealmNode.addConnectionListener(res);
			}
		}
		return res;
	}

	/**
	 * changes the delay for release of initial Updates
	 * 
	 * @param delayAfterFirstAdd
	 *            in seconds
	 */
	public static void setDelayAfterFirstAdd(int delayAfterFirstAdd) {
		ConnectionHolder.delayAfterFirstAdd = delayAfterFirstAdd;
	}

	public static int getDelayAfterFirstAdd() {
		return delayAfterFirstAdd;
	}

	/**
	 * Blocks until the delay after the first add has passed. If no add ever arrives, it waits
	 * without limit. An interrupt is rethrown as an unchecked exception.
	 */
	public void waitForInitialUpdates() {
		try {
			initialUpdateLatch.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public Map<String, nConnectionDetails> getConnectionDetails() {
		return connectionDetails;
	}

	@Override
	public void add(nConnectionDetails details) {
		connectionDetails.put(details.getId(), details);
		// Every add while the latch is still closed schedules another countdown. The first one to
		// run opens the latch, and later ones have no effect.
		if (initialUpdateLatch.getCount() > 0) {
			countDownLater();
		}
	}

	private void countDownLater() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				initialUpdateLatch.countDown();
			}
		};
		// With the default of 2, the latch opens about 2 seconds after the first add, giving
		// further initial adds time to arrive. The delay is read when scheduling, so a change
		// affects only later adds.
		// A daemon thread, so a pending countdown does not keep the JVM alive.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, runnable -> {
			Thread t = new Thread(runnable, "um-connection-delay");
			t.setDaemon(true);
			return t;
		});
		executor.schedule(r, getDelayAfterFirstAdd(), TimeUnit.SECONDS);
		// The pending countdown still runs after shutdown; the thread then ends.
		executor.shutdown();
	}

	@Override
	public void del(nConnectionDetails details) {
		connectionDetails.remove(details.getId());
	}
}
