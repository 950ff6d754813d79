/*
 * Singleton entry point for HTTP calls: it keeps one HttpClient per input context, all built on a
 * single pooled connection manager, and offers a status check, a cached body fetch and an
 * info-path fetch. Status checks always send a fresh request, while body fetches go through the
 * caching factory, which calls back into InfraDCHttpRequest and so into findClient.
 */
package com.zallador.cmp.infradcprovider.util;

import com.zallador.cmp.infradcprovider.ResourceMessageFormatter;
import com.zallador.cmp.infradcprovider.context.InfraDCInputContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfraDCWebServiceClient {

    public static final String INFO_REQUEST_PATH = "/infradc/rest/info";

    protected final Map<InfraDCInputContext, HttpClient> clients = new ConcurrentHashMap<InfraDCInputContext, HttpClient>();

    private static PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();

    private static final InfraDCWebServiceClient instance;

    private static final Logger log;

    private static final ResourceMessageFormatter messageFormatter;

    static{
        // The pool is sized before the instance is created, so every client built by findClient
        // shares at most 200 connections in total and 50 per route.
        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(50);
        instance = new InfraDCWebServiceClient();
        log = LogManager.getLogger(InfraDCWebServiceClient.class);
        messageFormatter = ResourceMessageFormatter.getInstance();

    }

    /**
     * @return the instance
     */
    public static InfraDCWebServiceClient getInstance() {
        return instance;
    }

    /**
     * This method checks for the response ok or not
     *
     * @param context
     * @return boolean
     */

    public boolean isResponseOK(InfraDCInputContext context) throws IOException{

        // Request errors propagate as IOException; a null response means the status was not 200.
        InfraDCHttpResponse response = new InfraDCHttpRequest(context).request();

        if(response == null) {
            return false;
        }

        if (response.getResponseCode().intValue() != HttpStatus.SC_OK)
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    /**
     * Repeated calls with an equal context within the cache's age limit return the stored body
     * without a new request.
     */
    public String getXmlResponseString(InfraDCInputContext context) {

        String response = null;

        try {

            log.trace("Request url: "+ context.getUrl());
            response = InfraDCCachingObjectFactory.getInstance().get(context);
            log.trace("XML response: " +(response != null ?response.toString():""));
        } catch (MalformedURLException e) {
            log.error(e.getMessage());
        }catch (Exception e) {
            // Any failure, including a failed request, is logged here and the method returns null
            // instead of throwing.
            log.error(e.getMessage());
            log.error(messageFormatter.getFormattedMessage("CMPIDCE0020",new Object[] { context.getUrl() }));
        }

        return response;
    }


    public String getResponseStringForInfo (InfraDCInputContext context) {

        // The info path is appended to the base URL, so the cache entry and client are keyed by
        // that full URL's context.
        String url = context.getUrl() + INFO_REQUEST_PATH;
        log.trace("*******************url************"+url);
        InfraDCInputContext inputContext = new InfraDCInputContext(url);
        return getXmlResponseString(inputContext);

    }


    /*Encode url using url encoder*/
    public String encodeUrl(String url)
    {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails the input is returned unchanged.
            log.error(e.getMessage());
        }
        return url;
    }

    public HttpClient findClient(InfraDCInputContext context) {
        HttpClient client = this.clients.get(context);
        if (client == null) {
            // The first lookup for a context builds a client on the shared pool and stores it for
            // later calls.
            client = HttpClientBuilder.create().setConnectionManager(cm).build();
            this.clients.put(context, client);
        }
        return client;
    }

}
