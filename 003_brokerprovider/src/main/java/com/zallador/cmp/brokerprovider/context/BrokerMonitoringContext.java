/*
 * Holds the connections for monitoring one broker server, identified by host and port: one server
 * client, one admin client per broker name, and one monitor client on a separate monitor port.
 * Clients are created on demand or through the createAndSet methods and cached in fields. The
 * destroy methods release them and clear the cached reference even when the underlying destroy
 * fails. Static helpers build connection descriptors from the input context and open a server
 * client that is probed before it is returned.
 */
package com.zallador.cmp.brokerprovider.context;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerInfo;
import COM.activesw.api.client.BrokerMonitorClient;
import COM.activesw.api.client.BrokerServerClient;
import COM.activesw.api.client.enums.KeystoreType;
import COM.activesw.api.client.enums.TruststoreType;

import com.zallador.cmp.brokerprovider.ResourceMessageFormatter;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;

import java.util.HashMap;
import java.util.Random;

public class BrokerMonitoringContext extends MonitoringContext {

    /**
     * Client group passed to newOrReconnectAdmin for every admin client this context creates.
     */
    private static final String ADMINCLIENTGROUP = "admin";
    private BrokerInputContext brokerInputContext;
    private BrokerServerClient serverClient;
    /**
     * Admin clients keyed by broker name, at most one per name because a later put replaces the
     * earlier one; entries are added by setBrokerAdminClient and removed by destroyBrokerClient.
     */
    private HashMap<String, BrokerAdminClient> brokerClients;
    private BrokerMonitorClient monitorClient;
    /**
     * Starts as BROKERSERVER from the constructor and is changed only by setPingContext, which
     * also sets the broker name below (otherwise null).
     */
    private PingContext brokerPingContext;
    private String brokerNameForPingContext;
    /**
     * Static, but assigned on each constructor call; the static factory methods read it for their
     * error messages, so they depend on a context having been constructed first.
     */
    private static ResourceMessageFormatter messageFormatter;
    
    @Override
    public Object getInputToContext() {
        return brokerInputContext;
    }

    @Override
    public String getInstanceID() {
        // With host "h1" and port 6849 the result is "h1:6849"; it is null only when no input
        // context was given.
        if (brokerInputContext != null)
            return brokerInputContext.getHost() + ":" + brokerInputContext.getPort();
        else
            return null;
    }

    public BrokerMonitoringContext(BrokerInputContext inputContext) {
        this.brokerInputContext = inputContext;
        this.brokerClients = new HashMap<String, BrokerAdminClient>();
        this.brokerPingContext = PingContext.BROKERSERVER;
        BrokerMonitoringContext.messageFormatter = new ResourceMessageFormatter();
    }

    public void setBrokerServerClient(BrokerServerClient serverClient) {
        this.serverClient = serverClient;
    }

    public BrokerServerClient getBrokerServerClient() {
        return this.serverClient;
    }

    public void setPingContext(PingContext context, String brokerName) {
        this.brokerPingContext = context;
        this.brokerNameForPingContext = brokerName;
    }

    public PingContext getPingContext() {
        return this.brokerPingContext;
    }

    public BrokerAdminClient getBrokerAdminClient(String brokerName) {
        // Only looks up the cache and never creates a client; a null or empty name, or a name with
        // no cached client, yields null.
        if (brokerName == null || brokerName.isEmpty())
            return null;

        return this.brokerClients.get(brokerName);
    }

    /**
     * Host and port must be non-empty or a formatted error is thrown before any connection
     * attempt; the descriptor may be null, as the non-encrypted factory can return.
     */
    public static BrokerServerClient createServerClient(String hostName, String port, BrokerConnectionDescriptor connectionDescriptor) throws MonitoringContextException {

        if (hostName == null || hostName.length() < 1) {
            throw new MonitoringContextException(BrokerMonitoringContext.messageFormatter.getFormattedMessage("CMPBKRE0015"));
        } else if (port == null || port.length() < 1) {
            throw new MonitoringContextException(BrokerMonitoringContext.messageFormatter.getFormattedMessage("CMPBKRE0016"));
        }

        String hostPort = hostName + ":" + port;
        BrokerServerClient serverClient = null;
        try {
            serverClient = new BrokerServerClient(hostPort, connectionDescriptor);
            // The extra call makes an unreachable or rejecting server fail here rather than on
            // first use by the caller.
            serverClient.getActiveProcessInfo();
            return serverClient;
        } catch (BrokerException e) {
            // The client is still null when the constructor itself threw, so there is nothing to
            // release.
            if (serverClient != null) {
                try {
                    serverClient.destroy();
                } catch (BrokerException e1) {
                    // A failure while cleaning up is dropped so that the original connection error
                    // is the one rethrown.
                    serverClient = null;
                }
            }
            throw new MonitoringContextException(e);
        }
    }

    /**
     * This method destroys Broker server client associated with this context.
     * 
     * @throws MonitoringContextException
     */
    public void destroyBrokerServerClient() throws MonitoringContextException {
        if (this.serverClient != null) {
            try {
                this.serverClient.destroy();
            } catch (BrokerException e) {
                throw new MonitoringContextException(e);
            } finally {
                // Cleared in finally so a failed destroy still lets listBrokers or getMetaModel
                // create a fresh client next time.
                this.serverClient = null;
            }
        }
    }

    public void destroyAllBrokerClients() throws MonitoringContextException {
        // Iterates over a copy because destroyBrokerClient removes entries from the live map,
        // which would break iteration; the first failing destroy stops the loop and leaves later
        // clients cached.
        for (String brokerName : new HashMap<String, BrokerAdminClient>(this.brokerClients).keySet()) {
            this.destroyBrokerClient(brokerName);
        }
    }

    /**
     * This method destroys client associated with given broker
     * 
     * @param brokerName
     * @throws MonitoringContextException
     */
    public void destroyBrokerClient(String brokerName) throws MonitoringContextException {
        if (brokerName == null || brokerName.isEmpty())
            throw new MonitoringContextException(BrokerMonitoringContext.messageFormatter.getFormattedMessage("CMPBKRE0017"));

        // An unknown broker name is a no-op.
        BrokerAdminClient adminClient = this.brokerClients.get(brokerName);
        if (adminClient != null) {
            try {
                adminClient.destroy();
            } catch (BrokerException e) {
                throw new MonitoringContextException(e);
            } finally {
                // The entry is removed even when destroy throws, so the cache never keeps a client
                // that was already torn down.
                this.brokerClients.remove(brokerName);
            }
        }
    }

    public String getBrokerNameForPingContext() {
        return this.brokerNameForPingContext;
    }

    /**
     * Marks the descriptor as SSL. A non-empty keystore with a password sets a PKCS12 keystore and
     * JKS truststore. A non-empty keystore without a password sets nothing more. A null keystore
     * adds user and password authentication when both are non-empty, then a truststore-only
     * certificate.
     */
    public static BrokerConnectionDescriptor createBrokerConnectionDescriptorForEncryptedConnection(BrokerInputContext inputContext)
            throws MonitoringContextException {

        BrokerConnectionDescriptor descriptor = new BrokerConnectionDescriptor();
        descriptor.setSSLEncrypted(true);

        String truststoreFile = inputContext.getTrustStoreFile();
        String keystoreFile = inputContext.getKeyStoreFile();

        if ((keystoreFile != null) && (keystoreFile.length() > 0)) {
            String keystorePassword = inputContext.getKeyStorePassword();

            if (keystorePassword != null && keystorePassword.length() > 0) {
                try {
                    descriptor.setSSLCertificate(keystoreFile, truststoreFile, KeystoreType.PKCS12, TruststoreType.JKS, keystorePassword);
                } catch (Exception e) {
                    throw new MonitoringContextException(e);
                }
            }
        } else if (keystoreFile == null) {
            String userName = inputContext.getUserName();
            String password = null;
            if ((userName != null) && (userName.length() > 0)) {
                password = inputContext.getUserPassword();
                if (password != null && !password.isEmpty()) {
                    descriptor.setAuthInfo(userName, password);
                }
            }
            try {
                descriptor.setSSLCertificate(keystoreFile, truststoreFile, null, TruststoreType.JKS, null);
            } catch (Exception e) {
                throw new MonitoringContextException(e);
            }
        }
        return descriptor;
    }

    /**
     * Authentication by user and password takes precedence; only when either is null or empty is a
     * PKCS12 keystore from the input used. With neither usable, the result is null.
     */
    public static BrokerConnectionDescriptor createBrokerConnectionDescriptorForNonEncryptedConnection(BrokerInputContext inputContext)
            throws MonitoringContextException {

        BrokerConnectionDescriptor descriptor = new BrokerConnectionDescriptor();
        descriptor.setSSLEncrypted(false);

        String userName = inputContext.getUserName();

        if ((userName != null) && (userName.length() > 0)) {
            String password = inputContext.getUserPassword();
            if (password != null && password.length() > 0) {
                descriptor.setAuthInfo(userName, password);
                // Returning here keeps a configured keystore from also being applied when user and
                // password are both set.
                return descriptor;
            }
        }

        String keystoreFile = inputContext.getKeyStoreFile();
        if ((keystoreFile != null) && (keystoreFile.length() > 0)) {
            String keystorePassword = inputContext.getKeyStorePassword();
            String truststoreFile = inputContext.getTrustStoreFile();
            // Without a keystore password the descriptor is returned with only the non-SSL flag
            // set.
            if (keystorePassword != null && keystorePassword.length() > 0) {
                try {
                    descriptor.setSSLCertificate(keystoreFile, truststoreFile, KeystoreType.PKCS12, TruststoreType.JKS, keystorePassword);
                } catch (Exception e) {
                    throw new MonitoringContextException(e);
                }
            }
        } else {
            // A null descriptor is passed on unchanged to createServerClient and
            // newOrReconnectAdmin.
            descriptor = null;
        }

        return descriptor;
    }

    /**
     * This method creates Broker server client using the input resource in context.
     * 
     * @return
     * @throws MonitoringContextException
     */
    public BrokerServerClient createAndSetServerClient() throws MonitoringContextException {
        // Always uses the non-encrypted descriptor; the new client replaces whatever client the
        // field held.
        BrokerConnectionDescriptor descriptor = BrokerMonitoringContext
                .createBrokerConnectionDescriptorForNonEncryptedConnection(this.brokerInputContext);
        BrokerServerClient brokerServerClient = BrokerMonitoringContext.createServerClient(this.brokerInputContext.getHost(),
                String.valueOf(this.brokerInputContext.getPort()), descriptor);
        this.setBrokerServerClient(brokerServerClient);
        return brokerServerClient;
    }

    public BrokerAdminClient createAndSetBrokerClient(String brokerName) throws MonitoringContextException {
        // Only null is rejected here; an empty name passes through to createBrokerAdminClient.
        if (brokerName == null)
            throw new MonitoringContextException(BrokerMonitoringContext.messageFormatter.getFormattedMessage("CMPBKRE0018"));

        BrokerAdminClient adminClient = this.createBrokerAdminClient(brokerName);
        // Stored only after creation succeeds, so a failed connection leaves any earlier cached
        // client for that name in place.
        this.setBrokerAdminClient(brokerName, adminClient);
        return adminClient;
    }

    private void setBrokerAdminClient(String brokerName, BrokerAdminClient adminClient) throws MonitoringContextException {
        if (brokerName == null)
            throw new MonitoringContextException(BrokerMonitoringContext.messageFormatter.getFormattedMessage("CMPBKRE0019"));

        if (adminClient == null)
            throw new MonitoringContextException(BrokerMonitoringContext.messageFormatter.getFormattedMessage("CMPBKRE0020"));

        this.brokerClients.put(brokerName, adminClient);
    }

    /**
     * Builds a new client on every call without caching it; createAndSetBrokerClient is the
     * caching path. Any exception, including runtime ones from the library, is wrapped in
     * MonitoringContextException.
     */
    public BrokerAdminClient createBrokerAdminClient(String brokerName) throws MonitoringContextException {

        try {

            String brokerHostPort = this.brokerInputContext.getHost() + ":" + String.valueOf(this.brokerInputContext.getPort());
            String appName = this.brokerInputContext.getAppName();

            BrokerConnectionDescriptor descriptor = null;
            descriptor = BrokerMonitoringContext.createBrokerConnectionDescriptorForNonEncryptedConnection(this.brokerInputContext);

            return BrokerAdminClient.newOrReconnectAdmin(brokerHostPort, brokerName, this.generateBrokerClientName(brokerName),
                    BrokerMonitoringContext.ADMINCLIENTGROUP, appName, descriptor);
        } catch (Exception e) {
            throw new MonitoringContextException(e);
        }
    }

    /**
     * Builds a client name from the application name, the broker name and a random number.
     * 
     * @param brokerName
     * @return
     */
    private String generateBrokerClientName(String brokerName) {
        if (brokerName == null)
            return null;
        // With app name "mon" and broker "b1" this gives "mon_b1_" followed by a random int, which
        // may be negative.
        return this.brokerInputContext.getAppName() + "_" + brokerName + "_" + new Random(System.nanoTime()).nextInt();
    }

    /**
     * This method fetches and returns list of brokers running on the broker server instance represented by the context.
     * 
     * @return
     * @throws MonitoringContextException
     */
    public String[] listBrokers() throws MonitoringContextException {
        BrokerServerClient serverClient = this.getBrokerServerClient();
        // The server client is created on first use and cached, so later calls reuse the same
        // connection.
        if (serverClient == null) {
            // create it
            serverClient = this.createAndSetServerClient();
        }

        String brokerArray[] = null;

        try {
            BrokerInfo brokers[] = serverClient.getBrokers();
            // Names are copied in the order the server returns them; an empty broker list yields
            // an empty array.
            brokerArray = new String[brokers.length];
            for (int i = 0; i < brokers.length; i++) {
                brokerArray[i] = brokers[i].broker_name;
            }
            return brokerArray;
        } catch (BrokerException e) {
            throw new MonitoringContextException(e);
        }

    }

    /**
     * This method returns the BrokerMonitor client within the broker monitoring context.
     * 
     * @return monitorClient
     */
    public BrokerMonitorClient getBrokerMonitorClient() {
        return this.monitorClient;
    }

    /**
     * This method sets the BrokerMonitor client within the broker monitoring context.
     * 
     * @param brokerMonitorClient
     */
    private void setBrokerMonitorClient(BrokerMonitorClient brokerMonitorClient) {
        this.monitorClient = brokerMonitorClient;
    }

    public BrokerMonitorClient createBrokerMonitorClient() throws MonitoringContextException {
        try {
            // Connects to the monitor port rather than the broker port and passes no connection
            // descriptor.
            return new BrokerMonitorClient(
                    this.brokerInputContext.getHost() + ":" + String.valueOf(this.brokerInputContext.getMonitorPort()));
        } catch (BrokerException e) {

            throw new MonitoringContextException(e);
        }
    }

    public BrokerMonitorClient createAndSetMonitorClient() throws MonitoringContextException {
        BrokerMonitorClient brokerMonitorClient = this.createBrokerMonitorClient();
        this.setBrokerMonitorClient(brokerMonitorClient);
        return brokerMonitorClient;
    }

    public void destroyBrokerMonitorClient() throws MonitoringContextException {
        if (this.monitorClient != null) {
            try {
                this.monitorClient.destroy();
            } catch (BrokerException e) {
                throw new MonitoringContextException(e);
            } finally {
                // Cleared in finally so a failed destroy still leaves the context ready for
                // createAndSetMonitorClient.
                this.monitorClient = null;
            }
        }
    }
}
