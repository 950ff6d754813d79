/*
 * Holds the connection settings for one remote JMX endpoint: host, port, optional credentials, SSL
 * flag, connection timeout in milliseconds, and a filter name with its list of MBean type filter
 * entries. Every argument-taking constructor forwards to the full eight-argument constructor,
 * filling absent values with null, false or the one-minute default, so the trust store check and
 * filter name handling run for each of them. The two URL getters build address strings from the
 * current host and port, and equals and hashCode compare instances by their settings.
 */
package com.zallador.cmp.jmxprovider.context;

import com.zallador.cmp.jmxprovider.JmxMonitoringProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class JmxInputContext {
    /**
     * One minute in milliseconds, 60000, used when a constructor takes no timeout and as the
     * field's initial value.
     */
    private static final long DEFAULT_CONNECTION_TIMEOUT = TimeUnit.MINUTES
            .toMillis(1);

    private String hostName;
    private long port;
    private String userName;
    private String userPassword;
    private boolean sslEnabled;
    private String filterName;
    /**
     * Stays an empty list only with the no-argument constructor; the other constructors assign the
     * passed list, which is null in the overloads that take no filter list.
     */
    private List<String> mBeanTypeFilter = new ArrayList<>();

    // Milliseconds
    private long connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;


    /**
     * Leaves every field at its initialiser: null host and credentials, port 0, SSL off, filter
     * name null rather than "", an empty type filter list and the 60000 ms timeout; the trust
     * store check does not run.
     */
    public JmxInputContext(){

    }

    public JmxInputContext(String hostName, long port) {
        this(hostName, port, null, null, null, null, false,
                DEFAULT_CONNECTION_TIMEOUT);
    }

    public JmxInputContext(String hostName, long port, String filterName,
                           List<String> mBeanTypeFilter) {
        this(hostName, port, filterName, mBeanTypeFilter, null, null, false,
                DEFAULT_CONNECTION_TIMEOUT);
    }

    public JmxInputContext(String hostName, long port, long timeoutMs) {
        this(hostName, port, null, null, null, null, false, timeoutMs);
    }

    public JmxInputContext(String hostName, long port, String filterName,
                           List<String> mBeanTypeFilter, long timeoutMs) {
        this(hostName, port, filterName, mBeanTypeFilter, null, null, false,
                timeoutMs);
    }

    public JmxInputContext(String hostName, long port, String userName,
                           String userPassword) {
        this(hostName, port, null, null, userName, userPassword, false,
                DEFAULT_CONNECTION_TIMEOUT);
    }

    public JmxInputContext(String hostName, long port, String filterName,
                           List<String> mBeanTypeFilter, String userName, String userPassword) {
        this(hostName, port, filterName, mBeanTypeFilter, userName, userPassword,
                false, DEFAULT_CONNECTION_TIMEOUT);
    }

    public JmxInputContext(String hostName, long port, String userName,
                           String userPassword, long timeoutMs) {
        this(hostName, port, null, null, userName, userPassword, false, timeoutMs);
    }

    public JmxInputContext(String hostName, long port, String filterName,
                           List<String> mBeanTypeFilter, String userName, String userPassword,
                           long timeoutMs) {
        this(hostName, port, filterName, mBeanTypeFilter, userName, userPassword,
                false, timeoutMs);
    }

    public JmxInputContext(String hostName, long port, String filterName,
                           List<String> mBeanTypeFilter, String userName, String userPassword,
                           boolean sslEnabled) {
        this(hostName, port, filterName, mBeanTypeFilter, userName, userPassword,
                sslEnabled, DEFAULT_CONNECTION_TIMEOUT);
    }

    public JmxInputContext(String hostName, long port, String filterName,
                           List<String> mBeanTypeFilter, String userName, String userPassword,
                           boolean sslEnabled, long timeoutMs) {
        super();
        this.hostName = hostName;
        this.port = port;
        // A null filter name becomes "", so callers testing isEmpty need no null check;
        // setFilterName stores its argument as given.
        this.filterName = (filterName != null ? filterName : "");
        this.mBeanTypeFilter = mBeanTypeFilter;
        this.userName = userName;
        this.userPassword = userPassword;
        this.sslEnabled = sslEnabled;
        // With SSL requested, the javax.net.ssl.trustStore system property must be set and
        // non-empty, otherwise construction fails with a SecurityException whose text comes from
        // the provider's message formatter; setSslEnabled does no such check.
        if (sslEnabled
                && (System.getProperty("javax.net.ssl.trustStore") == null || System
                .getProperty("javax.net.ssl.trustStore").isEmpty())) {
            throw new SecurityException(
                    JmxMonitoringProvider.messageFormatter.getFormattedMessage("CMPJMXE0060"));
        }
        // The timeout is stored as given, including zero or negative values.
        setConnectionTimeout(timeoutMs);
    }

    public String getURL() {
        return new StringBuilder("http://").append(hostName).append(":")
                .append(port).toString();
    }

    public String getJMXServiceUrlString() {
        return new StringBuilder("service:jmx:rmi://")
                .append(getHostName())
                .append("/jndi/rmi://")
                .append(getHostName())
                .append(":")
                .append(getPort())
                .append("/jmxrmi").toString();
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

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public List<String> getMBeanTypeFilter() {
        return mBeanTypeFilter;
    }

    public void setMBeanTypeFilter(List<String> mBeanTypeFilter) {
        this.mBeanTypeFilter = mBeanTypeFilter;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * Compares port, SSL flag, timeout, host, user name, password and filter name; the MBean type
     * filter list takes no part, so contexts differing only in that list are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        JmxInputContext that = (JmxInputContext) o;
        return port == that.port && sslEnabled == that.sslEnabled
                && connectionTimeout == that.connectionTimeout
                && Objects.equals(hostName, that.hostName)
                && Objects.equals(userName, that.userName)
                && Objects.equals(userPassword, that.userPassword)
                && Objects.equals(filterName, that.filterName);
    }

    /**
     * Hashes the same seven fields equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(hostName, port, userName, userPassword, sslEnabled,
                filterName, connectionTimeout);
    }
}
