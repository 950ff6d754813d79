// Stand-in for the messaging server's client library (admin API): a node of a realm's namespace; observers get one update as soon as they register.
package com.pcbsys.nirvana.nAdminAPI;

import java.util.Observable;
import java.util.Observer;

public class nNode extends Observable {
	protected String name;
	protected String absolutePath;
	protected String aliasName;

	protected nNode() {
	}

	nNode(String name, String absolutePath) {
		this.name = name;
		this.absolutePath = absolutePath;
		this.aliasName = name;
	}

	public String getName() {
		return name;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public String getAliasName() {
		return aliasName;
	}

	/**
	 * The node's state is complete once the realm is loaded, so a new observer is told at once.
	 */
	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);
		setChanged();
		notifyObservers();
	}
}
