package com.zallador.cmp.apamaprovider.util;

import com.zallador.cmp.apamaprovider.ResourceMessageFormatter;
import com.zallador.cmp.apamaprovider.context.ApamaInputContext;
import com.zallador.cmp.util.AbstractCachingObjectFactory;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the correlator's info and status documents over plain HTTP GET. The documents are cached
 * per URL for 30 seconds; isResponseOK always goes to the correlator.
 */
public class ApamaWebServiceClient {

	/**
	 * Appended to the base URL of the input context: the document listing the correlator's
	 * contexts, monitors, listeners and the other child instances.
	 */
	public static final String CORRELATOR_INFO_PATH = "/correlator/info";

	/**
	 * Appended to the base URL of the input context: the document holding the correlator's
	 * counters. Also used to check that the correlator answers.
	 */
	public static final String CORRELATOR_STATUS_PATH = "/correlator/status";

	private static final Logger log = LogManager.getLogger(ApamaWebServiceClient.class);

	private static final ResourceMessageFormatter messageFormatter = ResourceMessageFormatter.getInstance();

	private static final ApamaWebServiceClient instance = new ApamaWebServiceClient();

	private final HttpClient httpClient;

	/**
	 * Response bodies by URL; a null body (status other than 200) is cached like any other.
	 */
	private final AbstractCachingObjectFactory<String, String> cache = new AbstractCachingObjectFactory<String, String>() {
		@Override
		protected String update(String url) throws Exception {
			return request(url);
		}
	};

	private ApamaWebServiceClient() {
		// One pool for every correlator: 200 connections in total and 50 per route.
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		cm.setMaxTotal(200);
		cm.setDefaultMaxPerRoute(50);
		httpClient = HttpClientBuilder.create().setConnectionManager(cm).build();
	}

	/**
	 * @return the instance
	 */
	public static ApamaWebServiceClient getInstance() {
		return instance;
	}

	/**
	 * This method checks that the correlator answers its status request with status 200.
	 *
	 * @param context
	 * @return boolean
	 * @throws IOException when the correlator cannot be reached
	 */
	public boolean isResponseOK(ApamaInputContext context) throws IOException {
		return request(context.getUrl() + CORRELATOR_STATUS_PATH) != null;
	}

	/**
	 * @param context
	 * @return the info document, or null when it could not be read
	 */
	public String getResponseStringForCorrelatorInfo(ApamaInputContext context) {
		return getXmlResponseString(context.getUrl() + CORRELATOR_INFO_PATH);
	}

	/**
	 * @param context
	 * @return the status document, or null when it could not be read
	 */
	public String getResponseStringForCorrelatorStatus(ApamaInputContext context) {
		return getXmlResponseString(context.getUrl() + CORRELATOR_STATUS_PATH);
	}

	private String getXmlResponseString(String url) {
		String response = null;
		try {
			log.trace("Request url: " + url);
			response = cache.get(url);
			log.trace("XML response: " + (response != null ? response : ""));
		} catch (Exception e) {
			log.error(e.getMessage());
			log.error(messageFormatter.getFormattedMessage("CMPAPME0020", new Object[] { url }));
		}
		return response;
	}

	/**
	 * Sends one GET.
	 *
	 * @return the body for status 200, otherwise null
	 */
	private String request(String url) throws IOException {
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			log.trace("StatusCode for request " + url + " is " + statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}
			return EntityUtils.toString(response.getEntity());
		} finally {
			// The connection goes back to the pool even when execute throws.
			request.releaseConnection();
		}
	}
}
