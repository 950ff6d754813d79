package com.zallador.cmp.tcprovider.context;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The input of a cache cluster monitoring context: how to connect ("Direct" to a server agent,
 * anything else through the management server), where, under which connection name, and the
 * management server login. Equal inputs are equal objects, because they key the cookie and CSRF
 * token stores.
 */
public class TCInputContext {

	private static final Logger LOG = LogManager.getLogger(TCInputContext.class);

	private String connectionType;
	private String scheme;
	private String host;
	private long port;
	private String connectionName;
	private String userName;
	private String userPassword;

	/**
	 * Creates the input for an http connection.
	 *
	 * @param connectionType "Direct", or anything else for the management server
	 * @param host the agent's or management server's host
	 * @param port its HTTP port
	 * @param connectionName the connection (agent) name
	 * @param userName the management server user
	 * @param userPassword the management server password
	 */
	public TCInputContext(String connectionType, String host, long port, String connectionName, String userName,
			String userPassword) {
		this(connectionType, "http", host, port, connectionName, userName, userPassword);
	}

	/**
	 * Creates the input for a connection with the given scheme, "http" or "https".
	 */
	public TCInputContext(String connectionType, String scheme, String host, long port, String connectionName,
			String userName, String userPassword) {
		this.connectionType = connectionType;
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.connectionName = connectionName;
		this.userName = userName;
		this.userPassword = userPassword;
	}

	/**
	 * Creates the input for one server URL such as "http://h:9540"; getUrl rebuilds it.
	 */
	public TCInputContext(String connectionType, String url, String connectionName, String userName,
			String userPassword) {
		this(connectionType, "http", null, 0, connectionName, userName, userPassword);
		try {
			URI uri = new URI(url.trim());
			this.scheme = uri.getScheme() == null ? "http" : uri.getScheme().toLowerCase();
			this.host = uri.getHost();
			this.port = uri.getPort() >= 0 ? uri.getPort() : ("https".equals(this.scheme) ? 443 : 80);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("No host and port in url " + url + ": " + e.getMessage(), e);
		}
	}

	public String getConnectionType() {
		return this.connectionType;
	}

	/**
	 * @return "http" or "https"
	 */
	public String getScheme() {
		return this.scheme;
	}

	public String getHost() {
		return this.host;
	}

	public long getPort() {
		return this.port;
	}

	public String getConnectionName() {
		return this.connectionName;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getUserPassword() {
		return this.userPassword;
	}

	/**
	 * @return scheme://host:port, without a trailing slash; paths are appended to it
	 */
	public String getUrl() {
		return this.scheme + "://" + this.host + ":" + this.port;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TCInputContext)) {
			return false;
		}
		TCInputContext o = (TCInputContext) obj;
		return this.port == o.port && Objects.equals(this.connectionType, o.connectionType)
				&& Objects.equals(this.scheme, o.scheme) && Objects.equals(this.host, o.host)
				&& Objects.equals(this.connectionName, o.connectionName) && Objects.equals(this.userName, o.userName)
				&& Objects.equals(this.userPassword, o.userPassword);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.connectionType, this.scheme, this.host, this.port, this.connectionName, this.userName,
				this.userPassword);
	}

	@Override
	public String toString() {
		return "TCInputContext [connectionType=" + this.connectionType + ", url=" + getUrl() + ", connectionName="
				+ this.connectionName + ", userName=" + this.userName + "]";
	}
}
