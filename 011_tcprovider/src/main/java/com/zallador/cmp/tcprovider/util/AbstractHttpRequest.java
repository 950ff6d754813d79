package com.zallador.cmp.tcprovider.util;

import com.zallador.cmp.tcprovider.context.TCInputContext;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This abstract class provides common handling of an HTTP request.
 */
public abstract class AbstractHttpRequest {

    /**
     * Used for logging.
     */
    private static final Logger LOG = LogManager.getLogger(AbstractHttpRequest.class);


    /**
     * HTTP Cookie.
     */
    protected static final String COOKIE = "Cookie";

    /**
     * HTTP Set-Cookie.
     */
    protected static final String SET_COOKIE = "Set-Cookie";

    /**
     * HTTP OWASP_CSRFTOKEN.
     */
    protected static final String OWASP_CSRFTOKEN = "OWASP_CSRFTOKEN";

    /**
     * A map of cookies, key - the input context, value - the cookie.
     */
    protected static final Map<TCInputContext, String> cookieStore =
                                         new ConcurrentHashMap<TCInputContext, String>();

    /**
     * A map of CSRF tokens, key - the input context, value - the csrf token.
     */
    protected static final Map<TCInputContext, String> csrfTokenStore =
                                         new ConcurrentHashMap<TCInputContext, String>();

    /**
     * The endpoint context.
     */
    protected TCInputContext context;
    protected String targetUrl;


    /**
     * Execute the request.
     * @return returns {@link TCHttpResponse}.
     * @throws IOException in case of an IO exception.
     */
    public abstract TCHttpResponse request() throws IOException;


    /**
     * This method checks for the cookie store and accordingly updates it with the endpoint context.
     *
     * @param context context of the endpoint.
     * @param response the {@link HttpResponse} to read the cookie from.
     */
    protected static void updateCookieStore(TCInputContext context, HttpResponse response) {

        // Only the first Set-Cookie header is read. A missing or empty value leaves the stored
        // cookie for this context unchanged.
        if (response.getFirstHeader(SET_COOKIE) != null) {

            String cookie = response.getFirstHeader(SET_COOKIE).getValue();
            if (!cookie.isEmpty()) {

                // keep only the name=value part, dropping any cookie attributes
                int attributesStart = cookie.indexOf(";");
                // Example: "a=1; Path=/; HttpOnly" is stored as "a=1", the form sent back in a
                // Cookie header.
                if (attributesStart >= 0) {
                    cookie = cookie.substring(0, attributesStart);
                }
                // The store is static, so every request instance for an equal input context shares
                // and overwrites the same cookie.
                cookieStore.put(context, cookie);

                LOG.trace("CookieStore updated with a cookie for input context " + context.toString());
            }
        }
    }

    protected static void updateCsrfTokenStore(TCInputContext context, HttpResponse response) {

        if (response.getFirstHeader(OWASP_CSRFTOKEN) != null) {

            String csrfToken = response.getFirstHeader(OWASP_CSRFTOKEN).getValue();
            // A null token is ignored and an unchanged one is not rewritten, so the trace line
            // only marks real changes.
            if (csrfToken != null && !csrfToken.equals(csrfTokenStore.get(context))) {

                csrfTokenStore.put(context, csrfToken);
                LOG.trace("csrfTokenStore updated with OWASP_CSRFTOKEN for input context " + context.toString());
            }
        }
    }

    protected static void setHeader(HttpRequestBase request, String headerName, String value) {
        // A null value means nothing is stored yet, so the header is left out rather than sent
        // empty.
        if (value != null) {
            request.setHeader(headerName, value);
            LOG.trace("Set header " + headerName + " for request " + request.getURI());
        }
    }

}
