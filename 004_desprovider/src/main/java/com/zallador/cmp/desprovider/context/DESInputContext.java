package com.zallador.cmp.desprovider.context;

/**
 * The input of a DES monitoring context: where the server's JMX agent answers (host and RMI
 * registry port), and optionally the user and password sent as JMX credentials and a trust store.
 */
public class DESInputContext {

	private String hostName;
	private long port;
	private String userName;
	private String password;
	private String trustStore;
	private String trustStorePassword;

	public DESInputContext(String hostName, long port) {
		this(hostName, port, null, null, null, null);
	}

	public DESInputContext(String hostName, long port, String userName, String password) {
		this(hostName, port, userName, password, null, null);
	}

	public DESInputContext(String hostName, long port, String userName, String password, String trustStore,
			String trustStorePassword) {
		this.hostName = hostName;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.trustStore = trustStore;
		this.trustStorePassword = trustStorePassword;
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

	public String getTrustStore() {
		return trustStore;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}
}
