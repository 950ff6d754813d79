/*
 * Holds the connection and credential settings for one MZNG server: protocol, host and port
 * forming its base URL, two user and password pairs, a backward-compatibility flag and a wait
 * limit in milliseconds. All constructors chain to the five-argument one, and every field can be
 * changed through setters. Equality and hashing cover every field except the wait limit, so two
 * contexts that differ only there are equal.
 */
package com.zallador.cmp.mzngprovider.context;

public class MZNGInputContext {

	/**
	 * Every constructor assigns protocol, so this initializer is always overwritten; passing null
	 * leaves it null.
	 */
	private String protocol = "http";
	private String hostName = null;
	private long port;
	private String mzngUserName = null;
	private String mzngPassword = null;
	private String webUserName = null;
	private String webPassword = null;
	/**
	 * Boxed but never null: it starts false and its setter takes a primitive.
	 */
	private Boolean backwardCompatibilityON = false;
	/**
	 * Default of 10000 ms; no constructor sets it, so it changes only through its setter.
	 */
	private long maxWaitMs = 10000;

	public MZNGInputContext(String protocol, String hostName, long port) {
		this(protocol, hostName, port, null, null);
	}

	/**
	 * Web credentials stay null and the compatibility flag stays false unless set afterwards.
	 */
	public MZNGInputContext(String protocol,String hostName, long port, String mzngUserName, String mzngPassword) {

		this.protocol = protocol;
		this.hostName = hostName;
		this.port = port;
		this.mzngUserName = mzngUserName;
		this.mzngPassword = mzngPassword;

	}

	public MZNGInputContext(String protocol,String hostName, long port, 
			String mzngUserName, String mzngPassword, boolean backwardCompatibilityON) {

		this(protocol, hostName, port, mzngUserName, mzngPassword);

		this.setBackwardCompatibilityON(backwardCompatibilityON);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public long getPort() {
		return port;
	}

	public void setPort(long port) {
		this.port = port;
	}

	public String getURL(){
		return protocol + "://" + hostName + ":" + port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getMZNGUserName() {
		return mzngUserName;
	}

	public void setMZNGUserName(String mzngUserName) {
		this.mzngUserName = mzngUserName;
	}

	public String getMZNGPassword() {
		return mzngPassword;
	}

	public void setMZNGPassword(String mzngPassword) {
		this.mzngPassword = mzngPassword;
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

	public long getMaxWaitMs() {
		return maxWaitMs;
	}

	public void setMaxWaitMs(long maxWaitMs) {
		this.maxWaitMs = maxWaitMs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
		// XORs the high 32 bits of the long port into the low ones before the int cast, so the
		// upper bits still affect the hash.
		result = prime * result + (int) (port ^ (port >>> 32));
		result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
		result = prime * result + ((mzngUserName == null) ? 0 : mzngUserName.hashCode());
		result = prime * result + ((mzngPassword == null) ? 0 : mzngPassword.hashCode());
		result = prime * result + ((webUserName == null) ? 0 : webUserName.hashCode());
		result = prime * result + ((webPassword == null) ? 0 : webPassword.hashCode());
		result = prime * result + backwardCompatibilityON.hashCode();
		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets subclass instances compare equal to this class.
		if (!(obj instanceof MZNGInputContext))
			return false;
		MZNGInputContext other = (MZNGInputContext) obj;
		if (hostName == null) {
			if (other.hostName != null)
				return false;
		} else if (!hostName.equals(other.hostName))
			return false;
		if (port != other.port)
			return false;
		if (protocol == null) {
			if (other.protocol != null)
				return false;
		} else if (!protocol.equals(other.protocol))
			return false;
		if (mzngUserName == null) {
			if (other.mzngUserName != null)
				return false;
		} else if (!mzngUserName.equals(other.mzngUserName))
			return false;
		if (mzngPassword == null) {
			if (other.mzngPassword != null)
				return false;
		} else if (!mzngPassword.equals(other.mzngPassword))
			return false;
		if (webUserName == null) {
			if (other.webUserName != null)
				return false;
		} else if (!webUserName.equals(other.webUserName))
			return false;
		if (webPassword == null) {
			if (other.webPassword != null)
				return false;
		} else if (!webPassword.equals(other.webPassword))
			return false;
		if(backwardCompatibilityON != other.backwardCompatibilityON)
			return false;
		
		return true;
	}

	public boolean isBackwardCompatibilityON() {
		return backwardCompatibilityON;
	}

	public void setBackwardCompatibilityON(boolean backwardCompatibilityON) {
		this.backwardCompatibilityON = backwardCompatibilityON;
	}

}
