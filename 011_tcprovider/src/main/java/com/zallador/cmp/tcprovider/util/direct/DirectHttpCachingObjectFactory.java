/*
 * Fetches a URL's response body as a string for the direct connection path; DirectWebServiceClient
 * reads it through this class's shared instance. The update override sends one DirectHttpRequest
 * per call and hands back its body.
 */
package com.zallador.cmp.tcprovider.util.direct;

import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.util.AbstractCachingObjectFactory;
import com.zallador.cmp.tcprovider.util.TCHttpResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectHttpCachingObjectFactory extends AbstractCachingObjectFactory<String, String> {

	private static final DirectHttpCachingObjectFactory instance = new DirectHttpCachingObjectFactory();

	private static final Logger LOG = LogManager.getLogger(DirectHttpCachingObjectFactory.class);

	public static DirectHttpCachingObjectFactory getInstance() {
		return instance;
	}

	/**
	 * Returns null when the request gives no response, which DirectHttpRequest does for every
	 * status other than 200.
	 */
	@Override
	protected String update(TCInputContext context, String targetUrl) throws Exception {
		TCHttpResponse response = new DirectHttpRequest(context, targetUrl).request();
		if (response == null) {
			return null;
		}

		String ret = response.getResponseString();
		LOG.trace("Json response string is : " + response.toString());

		return ret;
	}

}
