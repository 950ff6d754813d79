/*
 * Parses filter strings of the form "domain:type" into a list of domains, in the order each is
 * first seen, and a map from each domain to its types. The constructor fills both from the given
 * list, and toString renders them as an indented listing.
 */
package com.zallador.cmp.jmxprovider.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JmxMBeanFilter {

	public static final char DOMAIN_SEPARATOR = ':';
	private String filterName;
	private List<String> domains;
	private Map<String, List<String>> mBeanTypes;

	public JmxMBeanFilter(String filterName, List<String> filter) {
		this.filterName = filterName;
		this.domains = new ArrayList<String>();
		this.mBeanTypes = new HashMap<String, List<String>>();
		parseFilter(filter);
	}

	/**
	 * Each string is split at its first ':', so "jvm:Memory" gives domain "jvm" and type "Memory",
	 * and "a:b:c" gives domain "a" and type "b:c". A string with no ':' makes indexOf return -1,
	 * and substring then throws StringIndexOutOfBoundsException.
	 */
	public void parseFilter(List<String> filter) {
		if (filter == null || filter.isEmpty()) {
			return;
		}

		for (String filterString : filter) {
			int index = filterString.indexOf(DOMAIN_SEPARATOR);
			String domain = filterString.substring(0, index);
			String type = filterString.substring(index+1);

			// The domain list and the map's keys are kept in step, so each listed domain has a
			// type list. Repeated types are appended again, not merged.
			if (!this.domains.contains(domain)) {
				this.domains.add(domain);
				this.mBeanTypes.put(domain, new ArrayList<String>());
			}
			
			this.mBeanTypes.get(domain).add(type);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("jmxfilter: ")
				.append(this.filterName).append("\n");
		for (String domain : this.domains) {
			sb.append("Domain: ").append(domain).append("\n");
			for (String type : this.mBeanTypes.get(domain)) {
				sb.append("\tType: ").append(type).append("\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the stored list itself, or null for a domain that no filter string named.
	 */
	public List<String> getDomainTypes(String domain) {
		return this.mBeanTypes.get(domain);
	}

	/**
	 * @return the filterName
	 */
	public String getFilterName() {
		return filterName;
	}

	/**
	 * @return the domains
	 */
	public List<String> getDomains() {
		return domains;
	}

	/**
	 * @return the mBeanTypes
	 */
	public Map<String, List<String>> getMBeanTypes() {
		return mBeanTypes;
	}

}
