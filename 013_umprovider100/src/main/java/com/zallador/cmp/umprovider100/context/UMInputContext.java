package com.zallador.cmp.umprovider100.context;

/**
 * Connection input for one realm: protocol, host and port make its URL (e.g. "nsp://umhost:9000");
 * user and password are optional (null connects anonymously). The two waits bound how long a
 * connect waits for the first node update and for the cluster's namespace, in ms.
 */
public class UMInputContext {

	private String protocol;
	private String hostName;
	private long port;
	private String userName;
	private String password;
	private long maxWaitMs = 5000;
	private long maxWaitForEntireClusterNamespace = 5000;

	public UMInputContext(String protocol, String hostName, long port) {
		this(protocol, hostName, port, null, null);
	}

	public UMInputContext(String protocol, String hostName, long port, String userName, String password) {
		this.protocol = protocol;
		this.hostName = hostName;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHostName() {
		return hostName;
	}

	public long getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getRealmURL() {
		return protocol + "://" + hostName + ":" + port;
	}

	public long getMaxWaitMs() {
		return maxWaitMs;
	}

	public void setMaxWaitMs(long maxWaitMs) {
		this.maxWaitMs = maxWaitMs;
	}

	public long getMaxWaitForEntireClusterNamespace() {
		return maxWaitForEntireClusterNamespace;
	}

	public void setMaxWaitForEntireClusterNamespace(long maxWaitForEntireClusterNamespace) {
		this.maxWaitForEntireClusterNamespace = maxWaitForEntireClusterNamespace;
	}
}
