package com.zallador.cmp.brokerprovider.context;

/**
 * The input of a broker monitoring context: where the broker server and its monitor answer, and
 * how to log in (a user and password, or a key store).
 */
public class BrokerInputContext {

	/** The application name that prefixes the admin clients' names when none is set. */
	public static final String DEFAULT_APP_NAME = "CMP";

	private String host;
	private long port;
	private long monitorPort;
	private String userName;
	private String userPassword;
	private String keyStoreFile;
	private String keyStorePassword;
	private String trustStoreFile;
	private String appName = DEFAULT_APP_NAME;

	public BrokerInputContext(String host, long port) {
		this.host = host;
		this.port = port;
	}

	public BrokerInputContext(String host, long port, String userName, String userPassword) {
		this(host, port);
		this.userName = userName;
		this.userPassword = userPassword;
	}

	public String getHost() {
		return host;
	}

	public long getPort() {
		return port;
	}

	/** The broker monitor's port, for pings of the monitor. */
	public long getMonitorPort() {
		return monitorPort;
	}

	public void setMonitorPort(long monitorPort) {
		this.monitorPort = monitorPort;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getTrustStoreFile() {
		return trustStoreFile;
	}

	public void setTrustStoreFile(String trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
