package com.zallador.cmp.tcprovider.util;

import com.zallador.cmp.tcprovider.context.TCInputContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for the Direct and TMS clients. Path constants are appended to the endpoint base URL, and
 * the ";ids=" and ";names=" prefixes start semicolon-separated parameters on a path.
 */
public abstract class AbstractWebServiceClient {

    public static final String TMS_AGENT_REQUEST_PATH = "/tmc/api/agents";
    public static final String DIRECT_AGENT_REQUEST_PATH = "/tc-management-api/agents";
    public static final String EVENT_REQUEST_PREFIX = ";ids=";
    public static final String INFO_REQUEST_PREFIX = "/info";
    public static final String STATISTICS_REQUEST_PATH = "/statistics/servers";

    public static final String TOPOLOGIES_REQUEST_PATH = "/topologies";
    public static final String CACHE_MANAGER_REQUEST_PATH = "/cacheManagers";
    public static final String CACHE_REQUEST_PATH = "/caches";

    public static final String NAME_REQUEST_PREFIX = ";names=";

    private static final Logger log = LogManager.getLogger(AbstractWebServiceClient.class);

    protected final Map<String, HttpClient> clients = new ConcurrentHashMap<String, HttpClient>();

    /**
     * One pool is shared by every client of every subclass: at most 200 open connections in total
     * and 50 to any one route.
     */
    private static PoolingHttpClientConnectionManager cm;
    static {
        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(50);
    }

    /**
     * Returns an HttpClient bound to the given url.
     * When there is no client for the url in hand (including when it is the first time
     * a call to this method completes),
     * a new client using the shared pooling connection manager is created and bound to the url for reusing.
     *
     * @param url input url
     * @return a client bound to the given url
     */
    public HttpClient findClient(String url) {

        // Clients are cached per exact url string, so urls differing only in case or a trailing
        // slash get separate clients, though all draw on the same pool.
        HttpClient client = clients.get(url);
        if (client == null) {
            client = HttpClientBuilder.create().setConnectionManager(cm).build();
            clients.put(url, client);
        }
        return client;
    }

    public abstract boolean isResponseOK(TCInputContext context, String endpoint) throws IOException;
    public abstract String getJsonResponseString(TCInputContext input, String endpoint);

    public abstract String getResponseStringForAgents(TCInputContext input);
    public abstract String getResponseStringForAgentsInfo(TCInputContext input);

    public abstract String getResponseStringForTopologies(TCInputContext input);
    public abstract String getResponseStringForServerStatistics(TCInputContext input);
    public abstract String getResponseStringForServer(TCInputContext input, String serverName);

    public abstract String getResponseStringForCacheManagers(TCInputContext input);
    public abstract String getResponseStringForCacheManager(TCInputContext input,String cacheManagerName);
    public abstract String getResponseStringForCaches(TCInputContext input,String cacheManagerName);
    public abstract String getResponseStringForCache(TCInputContext input,String cacheManagerName,String cacheName);

    /**
     * Encodes the passed in url parameter with UTF-8.
     *
     * @param url the url to encode
     * @return the encoded url if no UnsupportedEncodingException occurs, otherwise return the original url
     */
    public  String encodeUrl(String url) {

        try {
            // Form encoding turns "a b/c" into "a+b%2Fc", so this suits a single path segment or
            // parameter value, not a whole URL.
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms always provide UTF-8, so this branch is not expected to run; if it
            // did, the raw input is returned.
            log.error(e.getMessage());
        }
        return url;
    }
}
