// Stand-in for the messaging server's client library (admin API): a namespace node that holds other nodes.
package com.pcbsys.nirvana.nAdminAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class nContainer extends nNode {
	final List<nNode> children = new ArrayList<>();

	protected nContainer() {
	}

	nContainer(String name, String absolutePath) {
		super(name, absolutePath);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getNodes() {
		return Collections.enumeration(new ArrayList<>(children));
	}
}
