/*
 * Builds the URLs for an MWS server and sends it monitoring POST requests, returning each response
 * body as a string. The constructor derives a "host:port" instance key, the folder.system endpoint
 * URL and, when no SAML assertion is supplied, a Basic Authorization value. The ping, getJMXModel
 * and getJMXAttributeValues methods all go through invokePost, which picks the HTTPS or HTTP
 * variant from the SSL flag. Each variant either fetches a session cookie with Basic auth through
 * storeHttpsCookies or storeHttpCookies, or first logs in by posting the SAML assertion and
 * keeping the JSESSIONID cookie. Session cookies, SAML login state and last-used credentials sit
 * in static maps keyed by the instance key, so all contexts for the same host and port share them.
 */
package com.zallador.cmp.mwsprovider.context;

import com.zallador.cmp.mwsprovider.ResourceMessageFormatter;
import com.zallador.cmp.provider.context.MonitoringContext;
import com.zallador.cmp.provider.context.MonitoringContextException;
import com.zallador.cmp.webmethods.rtl.encode.BASE64Encoder;
import com.zallador.cmp.webmethods.rtl.encode.URLEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The MWS monitoring context class. This class is responsible for creating the
 * http url for pinging and jmx model and jmx attribute query.
 * 
 */
public class MWSMonitoringContext extends MonitoringContext {
    public static String AUTH_KEY = "Authorization";
    public static String AUTH_BASIC = "Basic ";
    public static String SET_COOKIE_KEY = "Set-Cookie";

    /**
     * Source of host, port, SSL flag, root context, credentials, timeouts and SAML settings; when
     * it is null the constructor leaves every derived field unset.
     */
    private MWSInputContext inputContext;
    private ResourceMessageFormatter messageFormatter;
    /**
     * Chosen once in the constructor from inputContext.isSsl(); it decides the URL scheme and
     * which response method invokePost calls.
     */
    private boolean overHttps = false;

    /**
     * Key into the three static maps below, formed as host + ":" + port, for example "mws1:8585".
     */
    private String instanceID = null;
    private String endPointURL = null;
    /**
     * Holds "Basic " plus the Base64 credentials, or null when a SAML assertion is used or the
     * credentials are empty.
     */
    private String authProperty = null;
    private String samlAssertion = null;
    /**
     * Set true when the credentials for this instance key differ from those stored earlier, which
     * makes the cookie methods fetch a new session cookie even if one is stored.
     */
    private Boolean needReAuthen = false;

    /**
     * Session cookie per instance key, written by the cookie methods, the SAML login and the
     * finally blocks; shared by every context in the JVM.
     */
    public static Map<String, String> cookieStore = new HashMap<>();
    /**
     * Per instance key: absent means a SAML login is still needed, true means a JSESSIONID cookie
     * was obtained, and false is set only while a login is running.
     */
    public static Map<String, Boolean> samlAuth = new HashMap<>();
    /**
     * Last "user:password" string seen per instance key, compared in setAuthorizationProperty to
     * detect changed credentials.
     */
    public static Map<String, String> basicAuth = new HashMap<>();

    private static Logger Logger = LogManager.getLogger(MWSMonitoringContext.class);

    public Object getInputToContext() {
        return this.inputContext;
    }

    /**
     * Gets the InstanceID.
     * 
     * @return InstanceID.
     */
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Constructor of this class. Creates the http url and the authentication(if needed)
     * from the input context passed into it.
     * 
     * @param inputContext - The MWSInputContext which is used to build the monitoring context.
     */
    public MWSMonitoringContext(MWSInputContext inputContext) {
        this.inputContext = inputContext;

        if (inputContext != null) {
            overHttps = inputContext.isSsl();
            setInstanceID();
            setEndPointURL();
            samlAssertion = inputContext.getSamlAssertion();
            // With a SAML assertion, authProperty stays null, so no Authorization header is ever
            // added.
            if (samlAssertion == null) {
                setAuthorizationProperty();
            }
        }
        messageFormatter = new ResourceMessageFormatter();
    }

    private void setInstanceID() {
        // The int port is turned into text by string concatenation, so no digit grouping appears,
        // e.g. "mws1" and 8585 give "mws1:8585".
        this.instanceID = this.inputContext.getHostName() + ":" + this.inputContext.getPort();
    }

    private void setEndPointURL() {
        if (this.inputContext.getRootContext() == null) {
            if (overHttps) {
                endPointURL = MessageFormat.format("https://{0}:{1}/folder.system",
                        this.inputContext.getHostName(), String.valueOf(this.inputContext.getPort()));
            } else {
                endPointURL = MessageFormat.format("http://{0}:{1}/folder.system",
                        this.inputContext.getHostName(), String.valueOf(this.inputContext.getPort()));
            }
        } else {
            if (overHttps) {
                endPointURL = MessageFormat.format("https://{0}:{1}{2}/folder.system",
                        this.inputContext.getHostName(), String.valueOf(this.inputContext.getPort()), this.inputContext.getRootContext());
            } else {
                endPointURL = MessageFormat.format("http://{0}:{1}{2}/folder.system",
                        this.inputContext.getHostName(), String.valueOf(this.inputContext.getPort()), this.inputContext.getRootContext());
            }
        }
    }

    private void setAuthorizationProperty() {
        // Concatenating with ':' makes the string at least one character long, so the length check
        // below skips only the case where both parts are empty (":").
        String usernamePassword = this.inputContext.getUserName() + ':' + this.inputContext.getUserPassword();
        if (usernamePassword.length() > 1) {
            // Credentials for the same key that differ from the stored ones replace them and set
            // needReAuthen; identical or first-time credentials leave it false.
            if (basicAuth.containsKey(instanceID)) {
                if (!basicAuth.get(instanceID).equals(usernamePassword)) {
                    this.needReAuthen = true;
                    basicAuth.remove(instanceID);
                    basicAuth.put(instanceID, usernamePassword);
                } else {
                    this.needReAuthen = false;
                }
            } else {
                basicAuth.put(instanceID, usernamePassword);
                this.needReAuthen = false;
            }
            // For "admin" and "pw", the value encoded is "admin:pw", and authProperty becomes
            // "Basic " followed by its Base64 text.
            String encoded = BASE64Encoder.encoder().encode(usernamePassword);
            this.authProperty = AUTH_BASIC + encoded;
        }
    }

    /**
     * Gets the home URL carrying the URL-encoded user name and password.
     * 
     * @return An http url.
     */
    public String getHttpURL() {
        String userName = this.inputContext.getUserName();
        String password = this.inputContext.getUserPassword();

        // Both values are URL-encoded so that characters such as '&' or '=' do not break the query
        // string.
        userName = URLEncoder.encoder().encode(userName);
        password = URLEncoder.encoder().encode(password);
        return MessageFormat.format("{0}/Home?username={1}&password={2}", endPointURL, userName, password);
    }

    /**
     * Gets the url which should be used to query the jmx model or jmx attribute
     * values given the methodname which is used for that query.
     * 
     * @param methodName - The method name based on which the jmx model or jmx attributes are queried.
     * @return an http url.
     * @throws MonitoringContextException if methodName is null or empty.
     */
    public String getHttpURL(String methodName) throws MonitoringContextException {
        if (methodName == null || methodName.isEmpty()) {
            throw new MonitoringContextException(messageFormatter.getFormattedMessage("CMPMWSE0039"));
        }

        // Appends the method to the Home URL, e.g. "...&password=pw&method=ping".
        return MessageFormat.format("{0}&method={1}", getHttpURL(), methodName);
    }

    /**
     * Issues a post request on the endpoint with the parameters passed into it.
     * 
     * @param methodName - The method name based on which the jmx model or jmx attributes are queried.
     * @param paramName - The name of the parameter which should be set to the request.
     * @param paramValue - The value of the parameter which should be set to the request.
     * @return the response string after the post request is issued.
     * @throws MonitoringContextException if the request fails.
     */
    public String invokePost(String methodName, String paramName, String paramValue) throws MonitoringContextException {

        // The flag comes from the input context at construction time, so one context always uses
        // one scheme.
        if (overHttps) {
            return getHttpsResponseString(methodName, paramName, paramValue);
        } else {
            return getHttpResponseString(methodName, paramName, paramValue);
        }
    }

    private String getHttpsResponseString(String methodName, String paramName, String paramValue)
            throws MonitoringContextException {
        HttpsURLConnection connection = null;
        MWSHttpPostRequest request = null;
        try {
            if (samlAssertion == null) {
                // Opening the connection does not connect yet; the timeouts and Authorization
                // header set here also apply to the cookie request that storeHttpsCookies may
                // trigger.
                connection = (HttpsURLConnection) new URL(endPointURL).openConnection();
                connection.setConnectTimeout(inputContext.getConnectionTimeout());
                connection.setReadTimeout(inputContext.getConnectionTimeout());
                if (authProperty != null && !authProperty.isEmpty()) {
                    connection.setRequestProperty(AUTH_KEY, authProperty);
                }
                // May return a new connection, because reading headers there connects the first
                // one, which then cannot take the POST.
                connection = storeHttpsCookies(connection);
                request = new MWSHttpPostRequest(connection, this);

                request.setParameter("method", methodName);
                if (paramName != null && !paramName.isEmpty()) {
                    request.setParameter(paramName, paramValue);
                }
                InputStream is = request.post();

                // The whole body is read into memory before returning, so the return value is
                // built before the finally block disconnects.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                copyStream(is, baos);
                Logger.trace("Response String: " + new String(baos.toByteArray()));
                return new String(baos.toByteArray());
            } else {
                // Logs in only when no SAML state exists for this key; later calls for the same
                // host and port skip straight to the request.
                if (!samlAuth.containsKey(instanceID)) {
                    samlAuth.put(instanceID, false);
                    // The login post goes to the server root, without the root context or
                    // folder.system.
                    String loginUrl = MessageFormat.format("https://{0}:{1}", inputContext.getHostName(),
                            String.valueOf(inputContext.getPort()));

                    Client client = ClientBuilder.newClient();
                    try {
                        WebTarget target = client.target(loginUrl);
                        Invocation.Builder builder = target.request();

                        Form formData = new Form();
                        formData.param(inputContext.getParamName(), samlAssertion);

                        Response response = builder.post(Entity.entity(formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE));

                        Logger.trace("Saml Response String: " + response.toString());
                        Map<String, NewCookie> cookies = response.getCookies();
                        // NewCookie.toString gives the cookie in header form, attributes included;
                        // any cookie whose text contains JSESSIONID is stored and marks the login
                        // as done.
                        for (NewCookie ck : cookies.values()) {
                            String cookie = ck.toString();
                            if (cookie.contains("JSESSIONID")) {
                                cookieStore.put(instanceID, cookie);
                                samlAuth.put(instanceID, true);
                                Logger.trace("Saml session cookie stored.");
                            }
                        }
                        response.close();
                        // a refused login is retried on the next call instead of leaving the context without a session
                        if (!samlAuth.get(instanceID)) {
                            samlAuth.remove(instanceID);
                            throw new IOException("SAML login gave no session cookie, HTTP status " + response.getStatus());
                        }
                    } finally {
                        client.close();
                    }
                }
                // Unlike the Basic path, no Authorization header or stored cookie is attached to
                // this connection here.
                if (samlAuth.get(instanceID)) {
                    connection = (HttpsURLConnection) new URL(endPointURL).openConnection();
                    connection.setConnectTimeout(inputContext.getConnectionTimeout());
                    connection.setReadTimeout(inputContext.getConnectionTimeout());

                    request = new MWSHttpPostRequest(connection, this);

                    request.setParameter("method", methodName);
                    if (paramName != null && !paramName.isEmpty()) {
                        request.setParameter(paramName, paramValue);
                    }
                    InputStream is = request.post();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                    copyStream(is, baos);
                    String responseText = new String(baos.toByteArray());
                    Logger.trace("Response String: " + responseText);
                    // A body containing this text clears the SAML flag, so the next call posts the
                    // assertion again; the body is still returned.
                    if (responseText.contains("wm_login-username")) {
                        Logger.trace("Reseting saml auth!");
                        samlAuth.remove(instanceID);
                    }
                    return new String(baos.toByteArray());
                }
            }
        } catch (Exception ex) {
            // Every failure, including the IOExceptions from the cookie methods and the SAML
            // login, is logged and rethrown wrapped in MonitoringContextException.
            Logger.error("Failed during invokePost.", ex);
            throw new MonitoringContextException(ex);
        } finally {
            // store session cookie for further interactions with MWS server
            if (connection != null) {
                // This stores the full Set-Cookie header, attributes included, unlike the trimmed
                // value kept by the cookie methods.
                if (connection.getHeaderField(SET_COOKIE_KEY) != null) {
                    cookieStore.put(instanceID, connection.getHeaderField(SET_COOKIE_KEY));
                }
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Same flow as getHttpsResponseString, but with plain HttpURLConnection, an http login URL and
     * storeHttpCookies.
     */
    private String getHttpResponseString(String methodName, String paramName, String paramValue)
            throws MonitoringContextException {
        HttpURLConnection connection = null;
        MWSHttpPostRequest request = null;
        try {
            if (samlAssertion == null) {
                connection = (HttpURLConnection) new URL(endPointURL).openConnection();
                connection.setConnectTimeout(inputContext.getConnectionTimeout());
                connection.setReadTimeout(inputContext.getConnectionTimeout());
                if (authProperty != null && !authProperty.isEmpty()) {
                    connection.setRequestProperty(AUTH_KEY, authProperty);
                }
                // May swap the connection for a fresh one after the cookie request, as in the
                // HTTPS variant.
                connection = storeHttpCookies(connection);
                request = new MWSHttpPostRequest(connection, this);

                request.setParameter("method", methodName);
                if (paramName != null && !paramName.isEmpty()) {
                    request.setParameter(paramName, paramValue);
                }
                InputStream is = request.post();

                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                copyStream(is, baos);
                Logger.trace("Response String: " + new String(baos.toByteArray()));
                return new String(baos.toByteArray());
            } else {
                // As in the HTTPS variant, the SAML login runs only when this instance key has no
                // entry in samlAuth.
                if (!samlAuth.containsKey(instanceID)) {
                    samlAuth.put(instanceID, false);
                    String loginUrl = MessageFormat.format("http://{0}:{1}", inputContext.getHostName(),
                            String.valueOf(inputContext.getPort()));

                    Client client = ClientBuilder.newClient();
                    try {
                        WebTarget target = client.target(loginUrl);
                        Invocation.Builder builder = target.request();

                        Form formData = new Form();
                        formData.param(inputContext.getParamName(), samlAssertion);

                        Response response = builder.post(Entity.entity(formData, MediaType.APPLICATION_FORM_URLENCODED_TYPE));

                        Logger.trace("Saml Response String: " + response.toString());
                        Map<String, NewCookie> cookies = response.getCookies();
                        for (NewCookie ck : cookies.values()) {
                            String cookie = ck.toString();
                            if (cookie.contains("JSESSIONID")) {
                                cookieStore.put(instanceID, cookie);
                                samlAuth.put(instanceID, true);
                                Logger.trace("Saml session cookie stored.");
                            }
                        }
                        response.close();
                        // a refused login is retried on the next call instead of leaving the context without a session
                        if (!samlAuth.get(instanceID)) {
                            samlAuth.remove(instanceID);
                            throw new IOException("SAML login gave no session cookie, HTTP status " + response.getStatus());
                        }
                    } finally {
                        client.close();
                    }
                }

                // The request reuses the endpoint URL with only the method and optional parameter
                // set.
                if (samlAuth.get(instanceID)) {
                    connection = (HttpURLConnection) new URL(endPointURL).openConnection();
                    connection.setConnectTimeout(inputContext.getConnectionTimeout());
                    connection.setReadTimeout(inputContext.getConnectionTimeout());

                    request = new MWSHttpPostRequest(connection, this);

                    request.setParameter("method", methodName);
                    if (paramName != null && !paramName.isEmpty()) {
                        request.setParameter(paramName, paramValue);
                    }
                    InputStream is = request.post();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                    copyStream(is, baos);
                    String responseText = new String(baos.toByteArray());
                    Logger.trace("Response String: " + responseText);
                    if (responseText.contains("wm_login-username")) {
                        Logger.trace("Reseting saml auth!");
                        samlAuth.remove(instanceID);
                    }
                    return new String(baos.toByteArray());
                }
            }
        } catch (Exception ex) {
            Logger.error("Failed during invokePost.", ex);
            throw new MonitoringContextException(ex);
        } finally {
            // store session cookie for further interactions with MWS server
            if (connection != null) {
                // Runs on success and failure alike, after the response text has been read.
                if (connection.getHeaderField(SET_COOKIE_KEY) != null) {
                    cookieStore.put(instanceID, connection.getHeaderField(SET_COOKIE_KEY));
                }
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads in 4096-byte chunks until end of stream and returns the number of bytes copied; the
     * input stream is not closed here.
     */
    private static int copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        inputStream = new BufferedInputStream(inputStream);
        outputStream = new BufferedOutputStream(outputStream);

        byte bbuf[] = new byte[4096];
        int totalBytes = 0;
        int len;
        while ((len = inputStream.read(bbuf)) != -1) {
            outputStream.write(bbuf, 0, len);
            totalBytes += len;
        }
        // The flush is required: without it, bytes still held in the BufferedOutputStream would
        // never reach the target stream.
        outputStream.flush();
        return totalBytes;
    }

    /**
     * Issues a ping.
     * 
     * @return response of the ping command.
     * @throws MonitoringContextException if the request fails.
     */
    public String ping() throws MonitoringContextException {
        // The null parameter name means only method=ping is sent.
        String response = this.invokePost("ping", null, null);
        Logger.trace("Ping Response : " + response);
        return response;
    }

    /**
     * Fetches the JMX model of the Instance.
     * 
     * @return the JMX model response string.
     * @throws MonitoringContextException
     */
    public String getJMXModel(String objectQuery) throws MonitoringContextException {
        // The request sends only method=jmxmbeanfetcher; the objectQuery argument is not passed
        // on.
        String response = this.invokePost("jmxmbeanfetcher", null, null);
        Logger.trace("JMX model results : " + response);
        return response;
    }

    /**
     * Fetches the JMX Attribute values.
     * 
     * @return the attribute query response string.
     * @throws MonitoringContextException
     */
    public String getJMXAttributeValues(String attributeQuery) throws MonitoringContextException {
        // An empty query is rejected before any network call is made.
        if (attributeQuery == null || attributeQuery.isEmpty()) {
            throw new MonitoringContextException(this.messageFormatter.getFormattedMessage("CMPMWSE0040"));
        }

        Logger.trace("Attribute Query : " + attributeQuery);
        // Sends method=jmxfetchdata plus a "monitor" parameter carrying the query.
        String value = this.invokePost("jmxfetchdata", "monitor", attributeQuery);
        Logger.trace("Attribute Query Response : " + value);
        return value;

    }

    /**
     * Get session cookie from HTTP header and store it for next invocations
     * 
     * @param conn - HTTP URLConnection
     * @throws IOException
     */
    public HttpsURLConnection storeHttpsCookies(HttpsURLConnection conn) throws IOException {
        // Fetches a cookie only when none is stored for this key or the credentials changed;
        // otherwise the unconnected connection is returned unchanged.
        if (!cookieStore.containsKey(instanceID) || needReAuthen) {
            // Reading a header makes HttpURLConnection connect and send the default GET with the
            // headers already set, so this call is itself the login request.
            String newCookie = conn.getHeaderField(SET_COOKIE_KEY);
            if (newCookie == null || newCookie.isEmpty()) {
                throw new IOException("Session cookie is not set!");
            } else {
                // Keeps only the name=value part, e.g. "JSESSIONID=abc; Path=/" becomes
                // "JSESSIONID=abc".
                newCookie = newCookie.split(";", 2)[0];

                cookieStore.put(instanceID, newCookie);

                // The first connection has been used, so a new one is opened with the same
                // timeouts and Authorization header for the caller's POST.
                conn.disconnect();
                conn = (HttpsURLConnection) new URL(endPointURL).openConnection();
                conn.setConnectTimeout(this.inputContext.getConnectionTimeout());
                conn.setReadTimeout(this.inputContext.getConnectionTimeout());
                
                if (authProperty != null && !authProperty.isEmpty()) {
                    conn.setRequestProperty(AUTH_KEY, authProperty);
                }
            }
        }
        return conn;
    }

    /**
     * HTTP twin of storeHttpsCookies: it fetches, trims and stores the session cookie the same way
     * and returns a fresh unconnected connection when it did so.
     */
    public HttpURLConnection storeHttpCookies(HttpURLConnection conn) throws IOException {
        if (!cookieStore.containsKey(instanceID) || needReAuthen) {
            String newCookie = conn.getHeaderField(SET_COOKIE_KEY);
            if (newCookie == null || newCookie.isEmpty()) {
                throw new IOException("Session cookie is not set! Connection is confused!");
            } else {
                newCookie = newCookie.split(";", 2)[0];
                cookieStore.put(instanceID, newCookie);
                conn.disconnect();
                conn = (HttpURLConnection) new URL(endPointURL).openConnection();
                conn.setConnectTimeout(this.inputContext.getConnectionTimeout());
                conn.setReadTimeout(this.inputContext.getConnectionTimeout());
                if (authProperty != null && !authProperty.isEmpty()) {
                    conn.setRequestProperty(AUTH_KEY, authProperty);
                }
            }
        }
        return conn;
    }

    @Override
    public void destroySessions() {
    }

}
