package com.zallador.cmp.infradcprovider.context;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The input of an infra-dc monitoring context: where the collector answers and, optionally, its
 * name. Contexts with the same URL and name are equal, because they key the response cache and
 * the HTTP client map.
 */
public class InfraDCInputContext {

	private static final Logger LOG = LogManager.getLogger(InfraDCInputContext.class);

	/** The collector's host. */
	private String host;

	/** The collector's HTTP port. */
	private long port;

	/** The collector's name, may be null. */
	private String infraDCName;

	/** The URL requests go to: the base URL, or a full request URL. */
	private String url;

	/**
	 * Creates the input for a collector.
	 *
	 * @param host the collector's host
	 * @param port the collector's HTTP port
	 */
	public InfraDCInputContext(String host, long port) {
		this(host, port, null);
	}

	/**
	 * Creates the input for a named collector.
	 *
	 * @param host the collector's host
	 * @param port the collector's HTTP port
	 * @param infraDCName the collector's name, part of the instance ID; may be null
	 */
	public InfraDCInputContext(String host, long port, String infraDCName) {
		this.host = host;
		this.port = port;
		this.infraDCName = infraDCName;
		this.url = "http://" + host + ":" + port;
	}

	/**
	 * Creates the input for one request URL, which getUrl returns unchanged.
	 *
	 * @param url the full URL
	 */
	public InfraDCInputContext(String url) {
		this.url = url;
		try {
			URI uri = new URI(url);
			this.host = uri.getHost();
			this.port = uri.getPort();
		} catch (URISyntaxException e) {
			LOG.trace("No host and port in url " + url + ": " + e.getMessage());
		}
	}

	/**
	 * @return the collector's host
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * @return the collector's HTTP port
	 */
	public long getPort() {
		return this.port;
	}

	/**
	 * @return the collector's name, or null
	 */
	public String getInfraDCName() {
		return this.infraDCName;
	}

	/**
	 * @return the URL without a trailing slash; paths are appended to it
	 */
	public String getUrl() {
		return this.url;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InfraDCInputContext)) {
			return false;
		}
		InfraDCInputContext other = (InfraDCInputContext) obj;
		return Objects.equals(this.url, other.url) && Objects.equals(this.infraDCName, other.infraDCName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.url, this.infraDCName);
	}

	@Override
	public String toString() {
		return "InfraDCInputContext [url=" + this.url + ", infraDCName=" + this.infraDCName + "]";
	}
}
