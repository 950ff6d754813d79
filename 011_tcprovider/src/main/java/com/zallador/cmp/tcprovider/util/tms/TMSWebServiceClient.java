/*
 * Builds REST URLs under /tmc/api/agents from the context's base URL and fetches their JSON text
 * through the shared TMSHttpCachingObjectFactory. Requests therefore go through TMSHttpRequest
 * with its cookie, CSRF and login handling. getJsonResponseString turns every exception into
 * logged errors and a null result. isResponseOK sends its own TMSHttpRequest and also checks that
 * the body mentions the connection name.
 */
package com.zallador.cmp.tcprovider.util.tms;

import com.zallador.cmp.tcprovider.ResourceMessageFormatter;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.util.AbstractWebServiceClient;
import com.zallador.cmp.tcprovider.util.TCHttpResponse;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpStatus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TMSWebServiceClient extends AbstractWebServiceClient {

	/**
	 * Created when the class loads; TMSHttpRequest looks up its HTTP client from it by target URL.
	 */
	private static final TMSWebServiceClient instance = new TMSWebServiceClient();
	
	private static final Logger log = LogManager.getLogger(TMSWebServiceClient.class);
	
	private static final ResourceMessageFormatter messageFormatter = ResourceMessageFormatter.getInstance();

	public static TMSWebServiceClient getInstance() {
		return instance;
	}
	
	/**
	 * True only for a non-null response with status 200 whose body contains the context's
	 * connection name as a substring. An IOException, and the RuntimeExceptions from
	 * requestWithAuth, reach the caller.
	 */
	@Override
	public boolean isResponseOK(TCInputContext context, String targetUrl) throws IOException {
		TCHttpResponse response = new TMSHttpRequest(context, targetUrl).request();
		if (response == null)
			return false;

		if (response.getResponseCode() != HttpStatus.SC_OK)
			return false;

		if (!response.getResponseString().contains(context.getConnectionName()))
			return false;

		return true;
	}
	
	/**
	 * Failures become null: a MalformedURLException logs its message alone. Every other exception,
	 * including the missing-credential and invalid-login RuntimeExceptions, also logs CMPTCME0020
	 * formatted with the URL.
	 */
	@Override
	public String getJsonResponseString(TCInputContext context, String targetUrl) {
		String response = null;

		try {
			log.trace("Json url: " + targetUrl);
			response = TMSHttpCachingObjectFactory.getInstance().get(context, targetUrl);
			log.trace("Json response: " + (response != null ? response.toString() : ""));
		} catch (MalformedURLException e) {
			log.error(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage());
			log.error(messageFormatter.getFormattedMessage("CMPTCME0020", new Object[] { targetUrl }));
		}
		return response;
	}

	@Override
	public String getResponseStringForAgents(TCInputContext context) {

		String url = context.getUrl() + "/tmc/api/agents";
		log.trace("TMS Rest url for agents " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForAgentsInfo(TCInputContext context) {

		String url = context.getUrl() + "/tmc/api/agents" + "/info";
		log.trace("TMS Rest url for agents info " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForTopologies(TCInputContext context) {

		String url = context.getUrl() + "/tmc/api/agents" + "/topologies";
		log.trace("TMS Rest url for topologies " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForServerStatistics(TCInputContext context) {

		String url = context.getUrl() + "/tmc/api/agents" + "/statistics/servers";
		log.trace("*******************url************" + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForServer(TCInputContext context, String serverName) {

		String url = context.getUrl() + "/tmc/api/agents" + "/statistics/servers" + ";names=" + encodeUrl(serverName);
		log.trace("TMS Rest url for server " + url);
		return this.getJsonResponseString(context, url);
	}

	@Override
	public String getResponseStringForCacheManagers(TCInputContext context) {

		String url = context.getUrl() + "/tmc/api/agents" + "/cacheManagers";
		log.trace("TMS Rest url for cache managers" + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForCacheManager(TCInputContext context, String cacheManagerName) {

		String url = context.getUrl() + "/tmc/api/agents" + "/cacheManagers" + ";names=" + encodeUrl(cacheManagerName);
		log.trace("TMS Rest url for cache manager" + url);
		return this.getJsonResponseString(context, url);

	}

	/**
	 * The cache manager URL with /caches appended, selecting that manager's caches.
	 */
	@Override
	public String getResponseStringForCaches(TCInputContext context, String cacheManagerName) {

		String url = context.getUrl() + "/tmc/api/agents" + "/cacheManagers" + ";names=" + encodeUrl(cacheManagerName) + "/caches";
		log.trace("TMS Rest url for caches " + url);
		return this.getJsonResponseString(context, url);

	}

	/**
	 * Produces .../tmc/api/agents/cacheManagers;names=M/caches;names=C, where M and C are the
	 * encoded manager and cache names, selecting one cache inside one cache manager.
	 */
	@Override
	public String getResponseStringForCache(TCInputContext context, String cacheManagerName, String cacheName) {

		String url = context.getUrl() + "/tmc/api/agents" + "/cacheManagers" + ";names=" + encodeUrl(cacheManagerName) + "/caches" + ";names="
				+ encodeUrl(cacheName);
		log.trace("TMS Rest url for cache " + url);
		return this.getJsonResponseString(context, url);

	}

}
