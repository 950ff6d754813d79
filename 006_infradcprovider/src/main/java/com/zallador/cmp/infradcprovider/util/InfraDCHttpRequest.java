/*
 * Sends one GET to the context's URL through the HTTP client chosen for that context. It returns a
 * response object only for status 200 and remembers the first Set-Cookie value per context so
 * later requests for an equal context send it back.
 */
package com.zallador.cmp.infradcprovider.util;

import com.zallador.cmp.infradcprovider.context.InfraDCInputContext;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends one GET per call to request. The cookie map is shared by all instances and keyed by context.
 */
public class InfraDCHttpRequest {
    private static final Logger LOG = LogManager.getLogger(InfraDCHttpRequest.class);
    public static final String COOKIE = "Cookie";
    public static final String SET_COOKIE = "Set-Cookie";

    protected static final Map<InfraDCInputContext, String> cookieStore = new ConcurrentHashMap<InfraDCInputContext, String>();
    protected InfraDCInputContext context;
    protected HttpClient httpClient;
    protected String targetUrl;

    public InfraDCHttpRequest(InfraDCInputContext context) {
        this.context = context;
        // The client comes from the shared web service client, so requests for an equal context
        // reuse one client and its pooled connections.
        this.httpClient = InfraDCWebServiceClient.getInstance().findClient(context);
        this.targetUrl = context.getUrl();
    }

    public InfraDCHttpResponse request() throws IOException {

        // Stays null for any non-200 status, which callers treat as failure.
        InfraDCHttpResponse infradcResponse = null;

        HttpGet request = new HttpGet(targetUrl);

        String cookie = cookieStore.get(context);

        // A Cookie header is sent only if updateCookieStore has already run for this same context.
        if (cookie != null && !cookie.isEmpty()) {
            LOG.trace("Cookie retrieved from cookie store is: " +cookie.toString());
            request.setHeader(COOKIE, cookie);
        }
        try {
            HttpResponse response = this.httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            LOG.trace("StatusCode for request - " +request.toString()+" - is "+ statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                updateCookieStore(response);
                // The body is read only on 200 and before the finally block releases the
                // connection.
                String body = EntityUtils.toString(response.getEntity());
                infradcResponse = new InfraDCHttpResponse(statusCode, body);
            }
        } finally {
            // Runs even when execute or reading the body throws, so the pooled connection is
            // returned either way.
            request.releaseConnection();
            LOG.trace("Connection for request " +request.toString() +" is released.");
        }
        return infradcResponse;
    }


    protected void updateCookieStore(HttpResponse response) {
        // Only the first Set-Cookie header is kept, and it replaces any earlier value stored for
        // this context.
        if (response.getFirstHeader(SET_COOKIE) != null) {
            String cookie = response.getFirstHeader(SET_COOKIE).getValue();
            // keep only the name=value part, dropping cookie attributes
            int end = cookie.indexOf(";");
            if (end >= 0) {
                // For example "JSESSIONID=abc; Path=/; HttpOnly" becomes "JSESSIONID=abc".
                cookie = cookie.substring(0, end);
            }
            cookieStore.put(this.context, cookie);
            LOG.trace("CookieStore updated with cookie " +cookie.toString() +" for context "+context.toString());
        }
    }
}
