/*
 * Sends one GET to a URL with the cookie stored for the context and returns the status and body
 * only for a 200 reply. A 200 reply also refreshes the cookie store before its body is read.
 */
package com.zallador.cmp.tcprovider.util.direct;

import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.util.AbstractHttpRequest;
import com.zallador.cmp.tcprovider.util.TCHttpResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectHttpRequest extends AbstractHttpRequest {
	
	private static final Logger LOG = LogManager.getLogger(DirectHttpRequest.class);
	
	private HttpClient httpClient;

	public DirectHttpRequest(TCInputContext context, String targetUrl) {
		this.context = context;
		// The HTTP client is looked up by target URL from the shared DirectWebServiceClient.
		this.httpClient = DirectWebServiceClient.getInstance().findClient(targetUrl);
		this.targetUrl = targetUrl;
	}

	@Override
	public TCHttpResponse request() throws IOException {
		TCHttpResponse tcResponse = null;
		HttpGet request = new HttpGet(targetUrl);

		// set the cookie header
		String cookie = cookieStore.get(context);
		// A null or empty stored cookie leaves the Cookie header off entirely.
		if (null != cookie && !cookie.isEmpty()) {
			LOG.trace("Cookie retrieved from cookie store is: " + cookie);
			request.setHeader("Cookie", cookie);
		}

		try {
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			LOG.trace("StatusCode for request - " + request.toString() + " - is " + statusCode);

			// Any status other than 200 leaves tcResponse null, so callers see null rather than an
			// error status.
			if (statusCode == HttpStatus.SC_OK) {
				updateCookieStore(context, response);
				String body = EntityUtils.toString(response.getEntity());

				tcResponse = new TCHttpResponse(statusCode, body);
			}
		} finally {
			// Runs even when execute or reading the body throws, so the connection is released in
			// every case.
			request.releaseConnection();
			LOG.trace("Connection for request " + request.toString() + " is released.");
		}

		return tcResponse;
	}

}
