// Stand-in for the messaging server's client library (admin API): a thread pool of a realm and its queued tasks.
package com.pcbsys.nirvana.nAdminAPI;

public class nThreadPool {
	private final String name;
	private final int queue;

	nThreadPool(String name, int queue) {
		this.name = name;
		this.queue = queue;
	}

	public String getName() {
		return name;
	}

	public int getQueue() {
		return queue;
	}
}
