/*
 * Builds management REST URLs under /tc-management-api/agents from the context's base URL and
 * fetches their JSON text through the shared DirectHttpCachingObjectFactory. Each
 * getResponseStringFor method appends a fixed path, sometimes with ;names= segments holding
 * encoded names. It then hands the URL to getJsonResponseString, which turns every exception into
 * logged errors and a null result. isResponseOK instead sends a DirectHttpRequest itself, without
 * going through the factory.
 */
package com.zallador.cmp.tcprovider.util.direct;

import com.zallador.cmp.tcprovider.ResourceMessageFormatter;
import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.util.AbstractWebServiceClient;
import com.zallador.cmp.tcprovider.util.TCHttpResponse;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpStatus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectWebServiceClient extends AbstractWebServiceClient {

	/**
	 * Created when the class loads and returned by getInstance; DirectHttpRequest also uses it to
	 * pick an HTTP client.
	 */
	private static final DirectWebServiceClient instance = new DirectWebServiceClient();

	private static final Logger log = LogManager.getLogger(DirectWebServiceClient.class);

	private static final ResourceMessageFormatter messageFormatter = ResourceMessageFormatter.getInstance();

	public static DirectWebServiceClient getInstance() {
		return instance;
	}

	/**
	 * True only when a request comes back with status 200; a null response, which
	 * DirectHttpRequest returns for any other status, gives false. An IOException from the request
	 * is not caught here.
	 */
	@Override
	public boolean isResponseOK(TCInputContext context, String targetUrl) throws IOException {
		TCHttpResponse response = new DirectHttpRequest(context, targetUrl).request();
		if (response == null)
			return false;

		if (response.getResponseCode() != HttpStatus.SC_OK)
			return false;

		return true;
	}

	/**
	 * Returns null on any failure: a MalformedURLException logs only its message, while any other
	 * exception also logs the CMPTCME0020 message formatted with the URL.
	 */
	@Override
	public String getJsonResponseString(TCInputContext context, String targetUrl) {
		String response = null;

		try {
			log.trace("Json url: " + targetUrl);
			response = DirectHttpCachingObjectFactory.getInstance().get(context, targetUrl);
			// A null response is logged as an empty string.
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

		String url = context.getUrl() + "/tc-management-api/agents";
		log.trace("Direct Rest url for agents " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForAgentsInfo(TCInputContext context) {

		String url = context.getUrl() + "/tc-management-api/agents" + "/info";
		log.trace("Direct Rest url for agents info " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForTopologies(TCInputContext context) {

		String url = context.getUrl() + "/tc-management-api/agents" + "/topologies";
		log.trace("Direct Rest url for topologies " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForServerStatistics(TCInputContext context) {

		String url = context.getUrl() + "/tc-management-api/agents" + "/statistics/servers";
		log.trace("Direct Rest url for server statistics " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForServer(TCInputContext context, String serverName) {

		String url = context.getUrl() + "/tc-management-api/agents" + "/statistics/servers" + ";names=" + encodeUrl(serverName);
		log.trace("Direct Rest url for server " + url);
		return this.getJsonResponseString(context, url);
	}

	@Override
	public String getResponseStringForCacheManagers(TCInputContext context) {

		String url = context.getUrl() + "/tc-management-api/agents" + "/cacheManagers";
		log.trace("Direct Rest url for cache managers " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForCacheManager(TCInputContext context, String cacheManagerName) {

		String url = context.getUrl() + "/tc-management-api/agents" + "/cacheManagers" + ";names=" + encodeUrl(cacheManagerName);
		log.trace("Direct Rest url for cache manager " + url);
		return this.getJsonResponseString(context, url);

	}

	@Override
	public String getResponseStringForCaches(TCInputContext context, String cacheManagerName) {

		String url = context.getUrl() + "/tc-management-api/agents" + "/cacheManagers" + ";names=" + encodeUrl(cacheManagerName) + "/caches";
		log.trace("Direct Rest url for caches " + url);
		return this.getJsonResponseString(context, url);

	}

	/**
	 * Two matrix segments narrow first to the cache manager and then to the cache, giving
	 * .../agents/cacheManagers;names=M/caches;names=C, where M and C are the encoded names.
	 */
	@Override
	public String getResponseStringForCache(TCInputContext context, String cacheManagerName, String cacheName) {

		String url = context.getUrl() + "/tc-management-api/agents" + "/cacheManagers" + ";names=" + encodeUrl(cacheManagerName) + "/caches"
				+ ";names=" + encodeUrl(cacheName);
		log.trace("Direct Rest url for cache " + url);
		return this.getJsonResponseString(context, url);

	}

}
