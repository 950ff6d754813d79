/*
 * Collects MZNGInputContext settings through chainable setters and checks them in build, which
 * copies them into a new context. Protocol starts as "http"; a host and a positive port must be
 * supplied before build.
 */
package com.zallador.cmp.mzngprovider.context;

public class MZNGInputContextBuilder {

	private String protocol = "http";
	private String hostName = null;
	private long port;
	private String mzngUserName = null;
	private String mzngPassword = null;
	private String webUserName = null;
	private String webPassword = null;

	/**
	 * Left null until set; its setter, unlike the others, returns nothing, so it cannot be
	 * chained.
	 */
	private Boolean backwardCompatibilityON;

	public String getHostName() {
		return hostName;
	}

	public MZNGInputContextBuilder setHostName(String hostName) {
		this.hostName = hostName;
		return this;
	}

	public String getProtocol() {
		return protocol;
	}

	public MZNGInputContextBuilder setProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}

	public long getPort() {
		return port;
	}

	public MZNGInputContextBuilder setPort(long port) {
		this.port = port;
		return this;
	}

	public String getMZNGUserName() {
		return mzngUserName;
	}

	public MZNGInputContextBuilder setMZNGUserName(String mzngUserName) {
		this.mzngUserName = mzngUserName;
		return this;
	}

	public String getMZNGPassword() {
		return mzngPassword;
	}

	public MZNGInputContextBuilder setMZNGPassword(String mzngPassword) {
		this.mzngPassword = mzngPassword;
		return this;
	}

	public String getWebUserName() {
		return webUserName;
	}

	public MZNGInputContextBuilder setWebUserName(String webUserName) {
		this.webUserName = webUserName;
		return this;
	}

	public String getWebPassword() {
		return webPassword;
	}

	public MZNGInputContextBuilder setWebPassword(String webPassword) {
		this.webPassword = webPassword;
		return this;
	}

	public MZNGInputContext build() throws IllegalStateException {
		// Checks run in protocol, host, port order, so the first missing item names the error.
		// Setting protocol to null or blanks makes build fail rather than fall back to "http".
		if (isNullOrEmpty(this.getProtocol())) {
			throw new IllegalStateException("Missing protocol");
		}
		if (isNullOrEmpty(this.getHostName())) {
			throw new IllegalStateException("Missing hostname");
		}
		// The port starts at 0, so build fails unless setPort was called with a positive value.
		if (this.getPort() <= 0) {
			throw new IllegalStateException("Port must be larger than 0");
		}

		// No wait limit is passed on, so every built context keeps the 10000 ms default.
		MZNGInputContext inputContext = new MZNGInputContext(this.protocol, this.hostName, this.port);
		inputContext.setMZNGUserName(this.getMZNGUserName());
		inputContext.setMZNGPassword(this.getMZNGPassword());
		inputContext.setWebUserName(this.getWebUserName());
		inputContext.setWebPassword(this.getWebPassword());
		// an unset flag keeps the context's default of false
		inputContext.setBackwardCompatibilityON(Boolean.TRUE.equals(this.getBackwardCompatibilityON()));

		return inputContext;
	}

	private boolean isNullOrEmpty(String value) {
		// Blank strings count as empty: "  " fails the check.
		return value == null || value.trim().isEmpty();
	}

	public Boolean getBackwardCompatibilityON() {
		return backwardCompatibilityON;
	}

	public void setBackwardCompatibilityON(Boolean backwardCompatibilityON) {
		this.backwardCompatibilityON = backwardCompatibilityON;
	}
}
