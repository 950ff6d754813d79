/*
 * Fetches a URL's response body for the TMS connection path through one shared factory instance.
 * Its update override sends one TMSHttpRequest per call and returns that response's body.
 */
package com.zallador.cmp.tcprovider.util.tms;

import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.util.AbstractCachingObjectFactory;
import com.zallador.cmp.tcprovider.util.TCHttpResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TMSHttpCachingObjectFactory extends AbstractCachingObjectFactory<String, String> {

	private static final TMSHttpCachingObjectFactory instance = new TMSHttpCachingObjectFactory();

	private static final Logger LOG = LogManager.getLogger(TMSHttpCachingObjectFactory.class);

	public static TMSHttpCachingObjectFactory getInstance() {
		return instance;
	}

	/**
	 * The response is dereferenced without a null check; TMSWebServiceClient.getJsonResponseString
	 * catches whatever this throws and returns null.
	 */
	@Override
	protected String update(TCInputContext context, String targetUrl) throws Exception {

		TCHttpResponse response = new TMSHttpRequest(context, targetUrl).request();

		String ret = response.getResponseString();
		LOG.trace("Json response string is : " + response.toString());

		return ret;
	}

}
