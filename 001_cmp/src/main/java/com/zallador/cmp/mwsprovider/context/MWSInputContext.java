/*
 * Holds the settings used to reach one MWS server: host and port, an optional root context path,
 * and either a user name and password or a SAML assertion with the parameter name it is sent
 * under. It also holds an SSL flag, an authentication type and a connection timeout. The shorter
 * credential constructors pass a null root context to the longer ones. The SAML constructors set
 * no root context, SSL flag or timeout, and they null the credentials. No constructor sets the
 * authentication type, so it stays Basic until setAuthenticationType is called.
 */
package com.zallador.cmp.mwsprovider.context;

public class MWSInputContext {

	public static final String AUTH_BASIC = "Basic";  
	public static final String AUTH_DELEGATED = "Delegated";  
	/**
	 * Default parameter name used by the three-argument SAML constructor.
	 */
	public static final String SAML_RESPONSE = "SAMLResponse";  
	
	private String hostName;
	private long port;
	/**
	 * Null means no root context; any other value is stored trimmed and with a leading slash.
	 */
	private String rootContext = null;
	private String userName;
	private String userPassword;
	private boolean ssl;
	private String authenticationType = AUTH_BASIC;
	private String samlAssertion;
	private String paramName;
	/**
	 * Kept unless a timeout constructor or setConnectionTimeout changes it. Values are stored
	 * without range checks, so zero or negative numbers pass through.
	 */
	private int  connectionTimeout = 60 * 1000;
	
	public MWSInputContext() {}
	public MWSInputContext(String hostName, long port, String userName, String userPassword) {
		this(hostName, port, null, userName, userPassword);
	}
	
	public MWSInputContext(String hostName, long port, String rootContext, String userName, String userPassword) {
		this.hostName = hostName;
		this.port = port;
		
		setRootContext(rootContext);
		this.userName = userName;
		this.userPassword = userPassword;
		this.samlAssertion = null;
	}
	
	public MWSInputContext(boolean ssl, String hostName, long port, String userName, String userPassword) {
		this(ssl, hostName, port, null, userName, userPassword);
	}
	
	public MWSInputContext(boolean ssl, String hostName, long port, String rootContext, String userName, String userPassword) {
		this.ssl = ssl;
		this.hostName = hostName;
		this.port = port;
		setRootContext(rootContext);
		this.userName = userName;
		this.userPassword = userPassword;
		this.samlAssertion = null;
	}

		
	public MWSInputContext(String hostName, long port, String userName, String userPassword, int timeout) {
		this(hostName, port, null, userName, userPassword, timeout);
	}
	
	public MWSInputContext(String hostName, long port, String rootContext, String userName, String userPassword, int timeout) {
		this.hostName = hostName;
		this.port = port;
		
		setRootContext(rootContext);
		this.userName = userName;
		this.userPassword = userPassword;
		this.samlAssertion = null;
		setConnectionTimeout(timeout);
	}
	
	public MWSInputContext(boolean ssl, String hostName, long port, String userName, String userPassword, int timeout) {
		this(ssl, hostName, port, null, userName, userPassword, timeout);
	}
	
	public MWSInputContext(boolean ssl, String hostName, long port, String rootContext, String userName, String userPassword, int timeout) {
		this.ssl = ssl;
		this.hostName = hostName;
		this.port = port;
		setRootContext(rootContext);
		this.userName = userName;
		this.userPassword = userPassword;
		this.samlAssertion = null;
		setConnectionTimeout(timeout);
	}

	public MWSInputContext(String hostName, long port, String samlAssertion) {
		this(samlAssertion, SAML_RESPONSE, hostName, port);
	}
	
	/**
	 * Putting the assertion and parameter name before host and port is what separates this
	 * overload from the four-argument credential constructor.
	 */
	public MWSInputContext(String samlAssertion, String paramName, String hostName, long port) {
		this.hostName = hostName;
		this.port = port; 
		this.samlAssertion = samlAssertion;
		this.paramName = paramName;
		this.userName = null;
		this.userPassword = null;
	}
	
	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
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
	
	public String getRootContext() {
		return rootContext;
	}
	
	/**
	 * Makes the path begin with a slash: " mws " becomes "/mws", and "/mws " becomes "/mws". Only
	 * a leading slash is added, and trailing slashes are kept.
	 */
	public void setRootContext(String rootContext) {
		if (rootContext != null) {
			if(!rootContext.trim().startsWith("/")) {
				this.rootContext = "/" + rootContext.trim();
			}else{
				this.rootContext = rootContext.trim();
			}
		} else {
			this.rootContext=null;
		}
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserPassword() {
		return userPassword;
	}
	
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
	
	/**
	 * Host and port only, for example "host:8585"; no scheme or root context is included.
	 */
	public String getEndPoint(){ 
		return this.hostName+":"+this.port;
	}
	
	public String getAuthenticationType() {
		return authenticationType;
	}
	
	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getSamlAssertion() {
		return samlAssertion;
	}

	public void setSamlAssertion(String samlAssertion) {
		this.samlAssertion = samlAssertion;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
		
}
