/*
 * Keeps the monitoring state for one analytics server. An HTTP client is created on first use and
 * logs in with the server's user and password. Two caches hold REST answers until they pass the
 * outdated amount set from CACHE_TIME. DocumentCache maps a full REST URL to the fetched body: a
 * parsed XML Document under the key "Document", or a JSON map. KpiMapCache maps a REST path to
 * that body with flattened key/value entries added from the XML. A failed request closes and drops
 * the client, so the next request logs in again. The JMX and messaging contexts are derived from
 * the system info and UM settings and kept once a port is found.
 */
package com.zallador.cmp.prestoprovider.context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.cmp.jmxprovider.context.JmxInputContext;
import com.zallador.cmp.jmxprovider.context.JmxMonitoringContext;
import com.zallador.cmp.prestoprovider.PrestoErrorKeys;
import com.zallador.cmp.prestoprovider.ResourceMessageFormatter;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.ping.PingException;
import com.zallador.cmp.umprovider100.UMMonitoringProvider;
import com.zallador.cmp.umprovider100.context.UMMonitoringContext;
import com.zallador.cmp.umprovider100.context.UMInputContext;
import com.zallador.cmp.util.AbstractCachingObjectFactory;
import org.osgi.framework.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.Objects;

import javax.security.auth.login.FailedLoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What one older analytics server (up to 9.9) needs monitored: its input context, one logged-in
 * HTTP client, per-URL caches of its REST answers under /presto, and the JMX and messaging
 * contexts found from them. It mirrors the newer server's context without the 10.4 paths.
 */
public class PrestoMonitoringContext extends MonitoringContext {
    private static final Logger LOG = LogManager.getLogger(PrestoMonitoringContext.class);

    /**
     * Placeholders in PRESTO_LOGIN that getLoginUrl replaces with the URL-encoded user and
     * password.
     */
    private static final String PRESTO_USER_VAR = "${prestoUser}";
    private static final String PRESTO_PASS_VAR = "${prestoPass}";

    /**
     * Inserted by getRestUrlXml between host:port and every REST path below.
     */
    private static final String PRESTO_URL = "/presto";
    /**
     * The credentials travel in the query string of a GET, so they must be URL-encoded before
     * substitution.
     */
    private static final String PRESTO_LOGIN = "/edge/api/rest/UserManagerService/login?presto_username="
            + PRESTO_USER_VAR + "&presto_password=" + PRESTO_PASS_VAR;
    private static final String SERVICE_PING = "/edge/api/rest/MetaRepositoryService/ping";
    /**
     * These four paths serve two purposes: they are the keys of mapCache and, through
     * getRestUrlXml, the URLs whose bodies documentCache holds.
     */
    private static final String PRESTO_SERVICE_OVERVIEW = "/edge/api/rest/MetaRepositoryService/getNumberOfRosBySubtype";
    private static final String PRESTO_SERVICE_ALL_SYSTEM_INFO = "/edge/api/rest/ManagementService/getAllSystemInfo";
    private static final String PRESTO_UM_SETTINGS = "/edge/api/rest/ConfigService/getUMSettings";
    private static final String PRESTO_SERVICE_PRODUCT_INFO = "/edge/api/rest/ManagementService/getProductInfo";

    /**
     * Assigned only in the constructor, which throws on null, so every other method can call
     * getInputToContext without a null check.
     */
    private PrestoInputContext inputContext = null;
    /**
     * Null until the first request and again after destroyContext or any failed request;
     * getHttpClient rebuilds it and logs in anew.
     */
    private CloseableHttpClient httpClient;
    /**
     * Passed to setOutDatedAmount on both caches; its unit is whatever
     * AbstractCachingObjectFactory uses.
     */
    private static final int CACHE_TIME = 20;
    private DocumentCache documentCache = new DocumentCache();
    private KpiMapCache mapCache = new KpiMapCache();
    /**
     * Both are created lazily by their getters and then reused for the life of this context.
     */
    private UMMonitoringContext um99MonitoringContext;
    private JmxMonitoringContext jmxMonitoringContext;

    /**
     * Cache keyed by full URL: a missing or stale entry is refetched through getDocument, so a
     * failed fetch surfaces as an exception from get.
     */
    private class DocumentCache extends AbstractCachingObjectFactory<String, Map<String, Object>> {
        @Override
        protected Map<String, Object> update(String aUrlString) throws Exception {
            return getDocument(aUrlString);
        }
    }

    /**
     * Cache keyed by REST path, not full URL; each builder below reads its document through
     * documentCache, so both caches take part in one lookup.
     */
    private class KpiMapCache extends AbstractCachingObjectFactory<String, Map<String, Object>> {
        @Override
        protected Map<String, Object> update(String aUrlString) throws Exception {
            switch (aUrlString) {
                case PRESTO_SERVICE_PRODUCT_INFO:
                    return createProductInfoMap(PRESTO_SERVICE_PRODUCT_INFO);
                case PRESTO_SERVICE_OVERVIEW:
                    return createOverViewMap();
                case PRESTO_SERVICE_ALL_SYSTEM_INFO:
                    return createSystemInfoMap(PRESTO_SERVICE_ALL_SYSTEM_INFO);
                case PRESTO_UM_SETTINGS:
                    return createUmInfoMap();
                default:
                    // An unknown path yields an empty map instead of an exception, so callers see
                    // missing keys rather than a failure.
                    LOG.warn("Don't know how to create a map for " + aUrlString);
                    return new HashMap<>();
            }
        }
    }

    /**
     * Creates a new monitoring context with the given input context.
     * 
     * @param context
     *            the input context
     */
    public PrestoMonitoringContext(PrestoInputContext context) {
        // The caches are configured before the null check; a null context still ends in
        // IllegalArgumentException and no usable object.
        documentCache.setOutDatedAmount(CACHE_TIME);
        mapCache.setOutDatedAmount(CACHE_TIME);
        if (context == null) {
            throw new IllegalArgumentException(ResourceMessageFormatter.get(PrestoErrorKeys.CMPJBPE0054));
        }
        this.inputContext = context;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Here the concrete type is <code>PrestoInputContext</code>.
     */
    @Override
    public PrestoInputContext getInputToContext() {
        return inputContext;
    }

    /**
     * @return host:port of the monitored instance, or null without input context
     */
    public String getInstanceID() {
        if (inputContext != null) {
            // For example, host "srv1" and port 5555 give "srv1:5555".
            return inputContext.getHostName() + ":" + inputContext.getPort();
        }

        return null;
    }

    /**
     * Closes the http client, if one is open.
     */
    public void destroyContext() {
        // The field is cleared only when close succeeds; the fetch methods therefore also set
        // httpClient to null themselves after calling this.
        if (httpClient != null) {
            try {
                httpClient.close();
                httpClient = null;
            } catch (IOException e) {
                LOG.warn("Error during close of http client", e);
            }
        }
    }

    /**
     * Constructs the REST API URL of a path: http://<IP>:<PORT>/presto + restPath
     * 
     * @param restPath
     *            - path appended to base URL
     * @return complete REST API URL
     */
    private String getRestUrlXml(String restPath) {
        return getInputToContext().getProtocol() + "://" + getInputToContext().getHostName() + ":"
                + getInputToContext().getPort() + PRESTO_URL + restPath;
    }

    /**
     * Get the URL for the server login
     * 
     * @param user
     *            the login user
     * @param password
     *            the login password
     * @return a login url with the arguments replaced
     */
    private String getLoginUrl(String user, String password) {
        // The user and password are substituted into the query string before the base URL is
        // added.
        // Missing credentials are sent empty, so the server refuses them instead of a local
        // NullPointerException.
        return getRestUrlXml(PRESTO_LOGIN.replace(PRESTO_USER_VAR, encodeQueryValue(user))
                .replace(PRESTO_PASS_VAR, encodeQueryValue(password)));
    }

    /**
     * Null becomes the empty string, and URLEncoder turns characters such as '&', '=' and space
     * into %26, %3D and '+', so a password cannot break the query. UTF-8 is a charset every Java
     * platform supports, so the checked exception is only rethrown unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(Objects.toString(value, ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns true or throws; it never returns false. Failures inside getPingStatus propagate
     * unchanged.
     */
    public boolean ping() throws Exception {
        String pingDocument = getPingStatus(getRestUrlXml(SERVICE_PING));
        // The ping counts as successful only if the body contains "OK" or "Server is Live".
        if (pingDocument == null || (!(pingDocument.contains("OK") || pingDocument.contains("Server is Live")))) {
            throw new PingException("Ping returned a null document");
        }
        return true;
    }

    /**
     * Serves from documentCache, so a stale or absent URL triggers a fresh HTTP fetch here.
     */
    public Map<String, Object> getCachedDocument(String url) throws Exception {
        return documentCache.get(url);
    }

    /**
     * Only status 200 is accepted. A text/plain body is returned as read. Any other body must
     * parse as XML with root <string>, whose text is returned. A 200 with no entity or an empty
     * text body returns null after a warning, which ping then rejects.
     */
    private String getPingStatus(String url) throws Exception {
    	String document = null;
        HttpGet httpget = new HttpGet(url);
        try (CloseableHttpResponse response = getHttpClient().execute(httpget)) {
        if (response.getStatusLine().getStatusCode() == 200) {
            HttpEntity entity = response.getEntity();
	            if (entity != null && entity.getContent() != null) {
	                try (InputStream is = entity.getContent()) {
	                    if (entity.getContentType() != null && entity.getContentType().getValue().contains("text/plain")) {
	                        StringBuilder textBuilder = new StringBuilder();
	                        // InputStreamReader without a charset decodes with the platform
	                        // default charset.
	                        try (Reader reader = new InputStreamReader(is)) {
	                            int c = 0;
	                            while ((c = reader.read()) != -1) {
	                                textBuilder.append((char) c);
	                            }
	                        }
	                        if (textBuilder != null && textBuilder.length() > 0) {
	                        	document = textBuilder.toString();
	                        }
	                    } else {
	                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	                        DocumentBuilder builder = factory.newDocumentBuilder();
	                        Document pingDocument = null;
	                        // A parse failure leaves pingDocument null, which the next check turns
	                        // into a PingException; the outer catch then logs, closes again and
	                        // rethrows it.
	                        try {
	                        	pingDocument = builder.parse(is);	
	                        } catch (Exception ex) {
	                        	destroyContext();
	                        	httpClient = null;	
	                        }
	                        if (pingDocument == null) {
	                            throw new PingException("Ping returned a null document");
	                        } else {
	                            Element root = pingDocument.getDocumentElement();
	                            if (!root.getNodeName().equals("string")) {
	                                throw new PingException(
	                                        "Ping returned invalid document node. Expected <string>, got <"
	                                                + root.getNodeName() + ">");
	                            }
	                            document = root.getTextContent();
	                        }
	                    }

	                }
            }
        } else {
            throw new Exception("Server returned bad status " + response.getStatusLine().getStatusCode());
        }
    	} catch (Exception e) {
    		    LOG.warn("Exception during PrestoMonitoringContext.getDocument", e);
    		    destroyContext();
    		    httpClient = null;
    		    throw e;
    	}
        if (document == null) {
            LOG.warn("Recieved empty document for url: " + url);
        }
        return document;
    }
    
    /**
     * Fetches and decodes one URL for documentCache. Any content type containing "UTF-8" is read
     * as XML; every other type, or none, is read as JSON into a map.
     */
    private Map<String, Object> getDocument(String url) throws Exception {
        Map<String, Object> myMap = null;
        HttpGet httpget = new HttpGet(url);
        try (CloseableHttpResponse response = getHttpClient().execute(httpget)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("Server returned bad status " + response.getStatusLine().getStatusCode());
            }
            HttpEntity entity = response.getEntity();
            if (entity != null && entity.getContent() != null) {
                try (InputStream is = entity.getContent()) {
                    if (entity.getContentType() != null && entity.getContentType().getValue().contains("UTF-8")) {
                        // The map exists before parsing, so an XML parse failure swallowed below
                        // yields an empty map without "Document" rather than an error. Only a JSON
                        // failure leaves myMap null.
                        myMap = new HashMap<>();
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document document = builder.parse(is);
                        myMap.put("Document", document);
                    } else {
                        ObjectMapper objectMapper = new ObjectMapper();
                        myMap = objectMapper.readValue(is, HashMap.class);
                    }
                } catch (Exception ignored) {
                    // If can't do it no problem
                }
            }
        } catch (Exception e) {
            LOG.warn("Exception during PrestoMonitoringContext.getDocument", e);
            destroyContext();
            httpClient = null;
            throw e;
        }
        // No entity or an unreadable JSON body leaves no map: that is an error of this request.
        if (myMap == null) {
            LOG.warn("Recieved empty document for url: " + url);
            throw new Exception("No readable document from " + url);
        }
        return myMap;
    }

    /**
     * Get the object counts of the server (the String entries only).
     *
     * @return the overview map
     * @throws Exception If it fails to create the concrete Map
     */
    public Map<String, String> getOverViewMap() throws Exception {
        // stringsOf drops the "Document" entry and any non-String value, so only the flattened
        // counts remain.
        return stringsOf(mapCache.get(PRESTO_SERVICE_OVERVIEW));
    }

    /**
     * Null values fail the instanceof test, so Collectors.toMap, which rejects null values, never
     * sees one; keys stay unique because they come from a map.
     */
    private static Map<String, String> stringsOf(Map<String, Object> map) {
        return map.entrySet().stream().filter(e -> e.getValue() instanceof String)
                .collect(Collectors.toMap(Map.Entry::getKey, e -> (String) e.getValue()));
    }

    /**
     * Adds entries to the map returned by getCachedDocument. For example,
     * <entry><string>Services</string><Long>12</Long></entry> under the root adds "Services" ->
     * "12".
     */
    private Map<String, Object> createOverViewMap() throws Exception {
        Map<String, Object> res = getCachedDocument(getRestUrlXml(PRESTO_SERVICE_OVERVIEW));
        if (res.containsKey("Document")) {
            Document document = (Document) res.get("Document");
            if (document != null) {
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node != null && node.getNodeName().equals("entry")) {
                        parseAndAddEntryNode(res, node, "");
                    }
                }
            }
        }
        return res;
    }

    /**
     * Get the overview map containing the settings for UM
     * 
     * @return the overview map
     * @throws Exception If it fails to create the concrete Map
     */
    public Map<String, Object> getUmSettingsMap() throws Exception {
        return mapCache.get(PRESTO_UM_SETTINGS);
    }

    /**
     * Each <property> child of the root adds name -> value. For example, name="um-server.port"
     * value="9000" adds "um-server.port" -> "9000". A property without either attribute throws
     * NullPointerException, which propagates out of mapCache.get.
     */
    private Map<String, Object> createUmInfoMap() throws Exception {
        Map<String, Object> res = getCachedDocument(getRestUrlXml(PRESTO_UM_SETTINGS));
        if (res.containsKey("Document")) {
            Document document = (Document) res.get("Document");
            if (document != null) {
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeName().equals("property")) {
                        NamedNodeMap nodeAttrs = node.getAttributes();
                        Node nameNode = nodeAttrs.getNamedItem("name");
                        Node valueNode = nodeAttrs.getNamedItem("value");
                        res.put(nameNode.getNodeValue(), valueNode.getNodeValue());
                    }
                }
            }
        }
        return res;
    }

    /**
     * Walks the entry's children in order. A <string> child sets the key, and a <Long> or
     * <Integer> child sets the value. As soon as both are set, the pair is stored and both are
     * reset, so either order works.
     */
    private void parseAndAddEntryNode(Map<String, Object> res, Node node, String prefix) {
        String kpiKeyOrMapPrefix = null;
        String kpiValue = null;
        NodeList childNodes = node.getChildNodes();
        for (int j = 0; j < childNodes.getLength(); j++) {
            Node cNode = childNodes.item(j);
            switch (cNode.getNodeName()) {
                case "string":
                    kpiKeyOrMapPrefix = cNode.getTextContent().trim();
                    break;
                case "Long":
                case "Integer":
                    kpiValue = cNode.getTextContent().trim();
                    break;
                case "map":
                    // With an empty prefix, the nested map's entries are stored under their own
                    // keys. With prefix p and key k, they go under "p.k". So the <string> child
                    // must precede the <map> for its key to be used.
                    String pref = prefix.isEmpty() ? "" : prefix + "." + kpiKeyOrMapPrefix;
                    parseAndAddFromMapNode(res, pref, cNode);
                    kpiKeyOrMapPrefix = null;
                    break;
                // Same prefix rule as for a map; the list items are then stored as split key=value
                // strings.
                case "Collections_-UnmodifiableRandomAccessList":
                    String pref2 = prefix.isEmpty() ? "" : prefix + "." + kpiKeyOrMapPrefix;
                    parseAndAddFromCollectionsNode(res, pref2, cNode);
                    kpiKeyOrMapPrefix = null;
                    break;
                default:
                    break;
            }

            if (kpiKeyOrMapPrefix != null && kpiValue != null) {
                // For example, prefix "system-info.memory", key "free" and Long 5 store
                // "system-info.memory.free" -> "5".
                String key = prefix.isEmpty() ? kpiKeyOrMapPrefix : prefix + "." + kpiKeyOrMapPrefix;
                res.put(key, kpiValue);
                kpiKeyOrMapPrefix = null;
                kpiValue = null;
            }
        }
    }

    /**
     * The product version from the server's product info, or Version.emptyVersion on failure.
     */
    public Version getProductVersion() {
        // Version.parseVersion returns emptyVersion for a null or empty string, so a missing
        // "version" entry gives emptyVersion without reaching the catch. A malformed or non-String
        // value is caught and also gives emptyVersion.
        try {
            Map<String, Object> res = mapCache.get(PRESTO_SERVICE_PRODUCT_INFO);
            return Version.parseVersion((String) res.get("version"));
        } catch (Exception e) {
            LOG.warn("Failed to get product version", e);
            return Version.emptyVersion;
        }
    }

    /**
     * Every child of the root except text nodes adds its name and full text. For example,
     * <version>9.9.0</version> adds "version" -> "9.9.0", which getProductVersion reads.
     */
    private Map<String, Object> createProductInfoMap(String url) throws Exception {
        Map<String, Object> res = getCachedDocument(getRestUrlXml(url));
        if (res.containsKey("Document")) {
            Document document = (Document) res.get("Document");
            if (document != null) {
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    String name = node.getNodeName();
                    if (!name.equals("#text")) {
                        String text = node.getTextContent();
                        res.put(name, text);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Get the map containing the system info key/value pairs (the String entries only).
     *
     * @return the full map
     * @throws Exception If it fails to create the concrete Map
     */
    public Map<String, String> getSystemInfoMap() throws Exception {
        // As with the overview, the "Document" entry and non-String values are filtered out.
        return stringsOf(mapCache.get(PRESTO_SERVICE_ALL_SYSTEM_INFO));
    }

    /**
     * Iterate through an XML document and add the nodes to the summary in one go
     * 
     * @param url REST path of the system info service
     * @return the document map with the parsed entries added
     * @throws Exception if the document cannot be fetched
     */
    public Map<String, Object> createSystemInfoMap(String url) throws Exception {
        // Unlike parseAndAddEntryNode, the <string> prefix stays set for all later children of the
        // same entry. The keys built here, for example
        // "system-info.jvm-input-args.com.sun.management.jmxremote.port", are the ones getJmxPort
        // looks up.
        Map<String, Object> res = getCachedDocument(getRestUrlXml(url));

        if (res.containsKey("Document")) {
            Document document = (Document) res.get("Document");
            if (document == null) {
                LOG.warn("Document for getSystemInfoMap is null");
            } else {
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                // Root node list iteration
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node != null && node.getNodeName().equals("entry")) {
                        String mapPrefix = null;
                        NodeList childNodes = node.getChildNodes();
                        for (int j = 0; j < childNodes.getLength(); j++) {
                            Node cNode = childNodes.item(j);
                            switch (cNode.getNodeName()) {
                                case "string":
                                    mapPrefix = cNode.getTextContent().trim();
                                    break;
                                case "map":
                                    parseAndAddFromMapNode(res, mapPrefix, cNode);
                                    break;
                                case "Collections_-UnmodifiableRandomAccessList":
                                    parseAndAddFromCollectionsNode(res, mapPrefix, cNode);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Entries are parsed under the given prefix. A list directly under the map is always filed
     * under prefix + ".jvm-input-args", whatever the list holds.
     */
    private void parseAndAddFromMapNode(Map<String, Object> map, String prefix, Node aNode) {
        NodeList childNodes = aNode.getChildNodes();
        for (int j = 0; j < childNodes.getLength(); j++) {
            Node node = childNodes.item(j);
            if (node != null && node.getNodeName().equals("entry")) {
                parseAndAddEntryNode(map, node, prefix);
            } else if (node != null && node.getNodeName()
                    .equals("Collections_-UnmodifiableRandomAccessList")) {
                String pref = prefix + ".jvm-input-args";
                parseAndAddFromCollectionsNode(map, pref, node);
            }
        }
    }

    /**
     * Reads strings from the path list -> c -> a. Each string is split on '='; the key is the
     * prefix, a dot and the first part with every "-D" removed. For example,
     * "-Dcom.sun.management.jmxremote.port=9999" under "system-info.jvm-input-args" stores
     * "...jmxremote.port" -> "9999". Only the second part is kept as the value, and a string
     * without '=' gets "". A missing c or a adds nothing.
     */
    private void parseAndAddFromCollectionsNode(Map<String, Object> res, String mapPrefix, Node collectionNode) {
        Node c = findChildNamed(collectionNode, "c");
        if (c != null) {
            Node a = findChildNamed(c, "a");
            if (a != null) {
                NodeList childNodes = a.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node node = childNodes.item(j);
                    if (node.getNodeName().equals("string")) {
                        String[] keyValue = node.getTextContent().split("=");
                        String key = mapPrefix + "." + keyValue[0].replace("-D", "");
                        String val = keyValue.length == 1 ? "" : keyValue[1];
                        res.put(key, val);
                    }
                }
            }
        }
    }

    /**
     * Finds the first child node with the given name
     * 
     * @param n node to look under
     * @param name name of node to find
     * @return the node of given name, or null
     */
    private Node findChildNamed(Node n, String name) {
        // Searches direct children only and returns the first match in document order.
        NodeList childNodes1 = n.getChildNodes();
        for (int j = 0; j < childNodes1.getLength(); j++) {
            Node c = childNodes1.item(j);
            if (c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Get the HTTP client set up for accessing the server.
     * Includes login to the server, and web basic authentication if required.
     * 
     * @return the httpClient to use.
     * @throws Exception on login failure
     */
    private CloseableHttpClient getHttpClient() throws Exception {
        // The null check and creation are not synchronized; createHttpClient assigns the field
        // itself.
        if (httpClient == null) {
            createHttpClient();
        }
        return httpClient;
    }

    /**
     * Create the HTTP client - used in case a new login is required.
     * 
     * @return the newly created client
     * @throws Exception on login failure
     */
    private CloseableHttpClient createHttpClient() throws Exception {
        HttpClientBuilder hb = HttpClientBuilder.create();
        // HTTP Basic credentials are set only for a non-empty web user and, with AuthScope.ANY,
        // are offered for any host and realm that asks.
        if (getInputToContext().getWebUserName() != null && !getInputToContext().getWebUserName().isEmpty()) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider
                    .setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(getInputToContext().getWebUserName(),
                                    getInputToContext().getWebPassword()));
            hb.setDefaultCredentialsProvider(credentialsProvider);
        }
        httpClient = hb.build();
        // The field is assigned before login. If login throws, the catch in getDocument or
        // getPingStatus calls destroyContext, which closes this client and clears the field.
        login(httpClient);
        return httpClient;
    }

    /**
     * The HTTP status is not checked; success means the body contains "Token is set". Returns true
     * or throws FailedLoginException, never false. The warning logs the URL with "(HIDDEN)" in
     * place of the password.
     */
    private boolean login(CloseableHttpClient aHttpClient) throws Exception {
        boolean isSuccessfulLogin = false;
        String loginUrl = getLoginUrl(getInputToContext().getPrestoUserName(), getInputToContext().getPrestoPassword());
        HttpGet httpget = new HttpGet(loginUrl);
        try (CloseableHttpResponse response = aHttpClient.execute(httpget)) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String responseString = EntityUtils.toString(entity);
                if (responseString == null || !responseString.contains("Token is set")) {
                    LOG.warn("Failed to login to " + getLoginUrl(getInputToContext().getPrestoUserName(), "(HIDDEN)"));
                    throw new FailedLoginException("Access Denied:\nresponse:" + responseString);
                } else {
                    isSuccessfulLogin = true;
                }
            } else {
                throw new FailedLoginException("Access Denied:\nresponse: empty");
            }
        }
        return isSuccessfulLogin;
    }

    /**
     * Get the context reference to the JMX module
     * 
     * @return the jmx context for this particular server, or null if no jmx port is known
     */
    public JmxMonitoringContext getJmxMonitoringContext() {
        // A port of -1 means none was found; null is returned and the lookup runs again on the
        // next call. The JMX host is always the server's own host.
        if (this.jmxMonitoringContext!=null) {
            return jmxMonitoringContext;
        } else {
            long jmxPort = getJmxPort();
            if (jmxPort != -1) {
                JmxInputContext jic = new JmxInputContext(getInputToContext().getHostName(), jmxPort);
                this.jmxMonitoringContext = new JmxMonitoringContext(jic);
            }
            return jmxMonitoringContext;
        }
    }

    private long getJmxPort() {
        long port = -1;
        try {
            Map<String, Object> map = mapCache.get(PRESTO_SERVICE_ALL_SYSTEM_INFO);
            // This flattened key exists when system info arrived as XML and was expanded by
            // createSystemInfoMap.
            String val = (String) map.get("system-info.jvm-input-args.com.sun.management.jmxremote.port");
            if (val == null) {
                // When system info arrived as JSON, Jackson leaves nested objects as maps and
                // arrays as lists, so the port is searched in the raw "jvm-input-args" list
                // instead.
                Map systemInfo = (Map) map.get("system-info");
                if (systemInfo != null) {
                    ArrayList<String> jvmInput = (ArrayList<String>) systemInfo.get("jvm-input-args");
                    if (jvmInput != null) {
                        for (String item : jvmInput) {
                            if (item.contains("-Dcom.sun.management.jmxremote.port")) {
                                String[] split = item.split("=");
                                if (split != null && split.length == 2) {
                                    val = split[1];
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (val != null) {
                // A value that is not a number throws NumberFormatException, caught below, so the
                // port stays -1; a wrong type in the map likewise ends in the catch.
                port = Long.valueOf(val);
            }
        } catch (Exception e) {
            LOG.info("Failed to find jmx port due to exception", e);
        }
        return port;
    }

    /**
     * Get the context reference to the UM module
     * 
     * @return the um context for this particular server, or null if no UM port is known
     */
    public UMMonitoringContext getUM99MonitoringContext() {
        if (this.um99MonitoringContext!=null) {
            return um99MonitoringContext;
        } else {
            // The UM context is created only once a port is known. With -1, null is returned and
            // the lookup is retried on the next call.
            long umPort = getUmPort();
            // The protocol is looked up on every attempt, even when the port turns out unknown.
            String protocol = getUmProtocol();
            if (umPort != -1) {
                UMInputContext umInputContext = new UMInputContext(protocol, getInputToContext().getHostName(), umPort);
                this.um99MonitoringContext = new UMMonitoringContext(umInputContext);
            }
            return um99MonitoringContext;
        }
    }

    
    private long getUmPort() {
        long port = -1;
        try {
            Map<String, Object> map = getUmSettingsMap();
            // Missing, non-String or non-numeric values all leave -1, since every exception is
            // caught.
            String val = (String) map.get("um-server.port");
            if (val != null) {
                port = Long.valueOf(val);
            }
        } catch (Exception e) {
            LOG.info("Failed to find UM port due to exception", e);
        }
        return port;
    }

    private String getUmProtocol() {
        // Default when UM settings are unavailable or lack an interface address.
        String protocol = "nsp";
        try {
            Map<String, Object> map = getUmSettingsMap();
            String val = (String) map.get("um-server.interfaceAddress");
            if (val != null) {
                protocol = val.split(":")[0];
            }
        } catch (Exception e) {
            LOG.info("Failed to find UM protocol due to exception", e);
        }
        LOG.trace("using UM protocol "+ protocol);
        return protocol;
    }

    /**
     * Builds a fresh provider and returns it only if ping returns true; a PingException or a false
     * result gives null.
     */
    public static UMMonitoringProvider getUM99MonitoringProvider(UMMonitoringContext umMonitoringContext) {
        boolean canPing = false;
        UMMonitoringProvider ump99 = new UMMonitoringProvider();
        try {
            canPing = ump99.ping(umMonitoringContext);
        } catch (PingException e) {
            // It failed to ping, so we will not add that provider
        }
        if (canPing) {
            return ump99;
        }
        return null;
    }
}
