/*
 * Collects connection settings for a Presto endpoint through chained setters, then build checks
 * protocol, host and port and creates a PrestoInputContext, copying the four credential fields
 * onto it. Protocol defaults to http and port to zero, so build fails unless setPort is given a
 * positive value. Credentials are copied as they are, null included, and are never checked.
 */
package com.zallador.cmp.prestoprovider.context;

/**
 * A builder pattern class to build PrestoInputContext objects
 */
public class PrestoInputContextBuilder {

	// values may be changed through setters
	private String protocol = "http";
	private String hostName = null;
	/**
	 * Left at zero until setPort is called, which makes build throw.
	 */
	private long port;
	private String prestoUserName = null;
	private String prestoPassword = null;
	private String webUserName = null;
	private String webPassword = null;

	public String getHostName() {
		return hostName;
	}

	/**
	 * Setters return the builder for chaining and do not validate anything; checks happen only in
	 * build.
	 */
	public PrestoInputContextBuilder setHostName(String hostName) {
		this.hostName = hostName;
		return this;
	}

	public String getProtocol() {
		return protocol;
	}

	public PrestoInputContextBuilder setProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}

	public long getPort() {
		return port;
	}

	public PrestoInputContextBuilder setPort(long port) {
		this.port = port;
		return this;
	}

	public String getPrestoUserName() {
		return prestoUserName;
	}

	public PrestoInputContextBuilder setPrestoUserName(String prestoUserName) {
		this.prestoUserName = prestoUserName;
		return this;
	}

	public String getPrestoPassword() {
		return prestoPassword;
	}

	public PrestoInputContextBuilder setPrestoPassword(String prestoPassword) {
		this.prestoPassword = prestoPassword;
		return this;
	}

	public String getWebUserName() {
		return webUserName;
	}

	public PrestoInputContextBuilder setWebUserName(String webUserName) {
		this.webUserName = webUserName;
		return this;
	}

	public String getWebPassword() {
		return webPassword;
	}

	public PrestoInputContextBuilder setWebPassword(String webPassword) {
		this.webPassword = webPassword;
		return this;
	}

	/**
	 * Checks run as protocol, then host, then port, and the first failure throws. For example,
	 * setHostName with a blank string trims to empty and gives "Missing hostname", and
	 * setProtocol(null) overrides the http default and gives "Missing protocol".
	 */
	public PrestoInputContext build() throws IllegalStateException {
		if (isNullOrEmpty(getProtocol())) {
			throw new IllegalStateException("Missing protocol");
		}

		if (isNullOrEmpty(getHostName())) {
			throw new IllegalStateException("Missing hostname");
		}

		if (getPort() <= 0) {
			throw new IllegalStateException("Port must be larger than 0");
		}

		// The three required values go into the constructor; the optional credentials are set
		// afterwards.
		final PrestoInputContext inputContext = new PrestoInputContext(protocol, hostName, port);
		inputContext.setPrestoUserName(getPrestoUserName());
		inputContext.setPrestoPassword(getPrestoPassword());
		inputContext.setWebUserName(getWebUserName());
		inputContext.setWebPassword(getWebPassword());

		return inputContext;
	}

	/**
	 * Whitespace-only values count as empty because of the trim.
	 */
	private boolean isNullOrEmpty(String value) {
		return (value == null || value.trim().isEmpty());
	}
}
