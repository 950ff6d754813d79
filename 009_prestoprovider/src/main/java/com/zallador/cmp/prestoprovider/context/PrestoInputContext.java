package com.zallador.cmp.prestoprovider.context;

/**
 * Where and how to reach an older analytics server: protocol, host, port, the server's own login
 * (user and password) and an optional web (HTTP Basic) login. PrestoInputContextBuilder builds it.
 */
public class PrestoInputContext {

	private String protocol = "http";
	private String hostName = null;
	private long port;
	private String prestoUserName = null;
	private String prestoPassword = null;
	private String webUserName = null;
	private String webPassword = null;

	public PrestoInputContext(String protocol, String hostName, long port) {
		this.protocol = protocol;
		this.hostName = hostName;
		this.port = port;
	}

	public String getHostName() {
		return hostName;
	}

	public long getPort() {
		return port;
	}

	/** @return protocol://host:port */
	public String getURL() {
		return protocol + "://" + hostName + ":" + port;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPrestoUserName() {
		return prestoUserName;
	}

	public void setPrestoUserName(String prestoUserName) {
		this.prestoUserName = prestoUserName;
	}

	public String getPrestoPassword() {
		return prestoPassword;
	}

	public void setPrestoPassword(String prestoPassword) {
		this.prestoPassword = prestoPassword;
	}

	public String getWebUserName() {
		return webUserName;
	}

	public void setWebUserName(String webUserName) {
		this.webUserName = webUserName;
	}

	public String getWebPassword() {
		return webPassword;
	}

	public void setWebPassword(String webPassword) {
		this.webPassword = webPassword;
	}
}
