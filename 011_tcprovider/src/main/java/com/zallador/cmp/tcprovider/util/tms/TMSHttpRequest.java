/*
 * Sends a GET to a TMS URL with the stored cookie and, for https contexts, the stored CSRF token
 * plus an X-Requested-With header. A 200 reply refreshes both stores and yields the body. A 403
 * refreshes the CSRF store and falls back to requestWithAuth. That method posts the credentials to
 * the login page, stores the session cookie on a 302 and repeats the GET.
 */
package com.zallador.cmp.tcprovider.util.tms;

import com.zallador.cmp.tcprovider.context.TCInputContext;
import com.zallador.cmp.tcprovider.util.AbstractHttpRequest;
import com.zallador.cmp.tcprovider.util.TCHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TMSHttpRequest extends AbstractHttpRequest {

	private static final Logger LOG = LogManager.getLogger(TMSHttpRequest.class);

	/**
	 * Header name and value sent together on https requests alongside the CSRF token.
	 */
	public static final String X_REQUEST_WITH = "X-Requested-With";
	public static final String OWASP_PROJECT = "OWASP CSRFGuard Project";

	/**
	 * Appended to the target URL's scheme and authority to form loginUrl.
	 */
	private static final String LOGIN_PAGE_LOCATION = "/tmc/login.jsp";

	private HttpClient httpClient;

	private String loginUrl;

	public TMSHttpRequest(TCInputContext context, String targetUrl) {
		this.targetUrl = targetUrl;
		this.context = context;
		this.httpClient = TMSWebServiceClient.getInstance().findClient(targetUrl);

		String[] ss = targetUrl.split("://");
		int idx = ss[1].indexOf("/");
		String urlPrefix = (idx < 0 ? targetUrl : (ss[0] + "://" + ss[1].substring(0, idx)));

		this.loginUrl = urlPrefix + LOGIN_PAGE_LOCATION;
	}

	@Override
	public TCHttpResponse request() throws IOException {
		TCHttpResponse tcResponse = null;

		HttpGet request = new HttpGet(targetUrl);

		setHeader(request, "Cookie", cookieStore.get(context));

		// CSRF headers are added only when the context's scheme is exactly https.
		if ("https".equals(context.getScheme())) {
			setHeader(request, "OWASP_CSRFTOKEN", csrfTokenStore.get(context));
			setHeader(request, X_REQUEST_WITH, OWASP_PROJECT);
		}

		try {
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			LOG.trace("StatusCode for request - " + request.toString() + " - is " + statusCode);

			if (statusCode == HttpStatus.SC_OK) {
				// 200: Everything fine, use the response and update the stores
				updateCookieStore(context, response);
				updateCsrfTokenStore(context, response);

				String body = EntityUtils.toString(response.getEntity());
				tcResponse = new TCHttpResponse(statusCode, body);
			} else if (statusCode == HttpStatus.SC_FORBIDDEN) {
				// forbidden: Cookie / CSRF token / authentication are needed.
				// Try to request with authentication / new CSRF token
				updateCsrfTokenStore(context, response);
				// requestWithAuth runs inside this try, so the first GET's connection is released
				// only after the login and retry finish, and the retry's result replaces the 403.
				tcResponse = requestWithAuth();
			}
		} finally {
			request.releaseConnection();
			LOG.trace("Connection for request " + request.toString() + " is released.");
		}

		// Null for any status other than 200 or 403.
		return tcResponse;
	}

	/**
	 * Throws RuntimeException when the username or password is null or empty, or when the login
	 * POST is answered with 403.
	 */
	public TCHttpResponse requestWithAuth() throws IOException {
		// check username
		String username = context.getUserName();
		String password = context.getUserPassword();

		if (null == username || username.isEmpty()) {
			throw new RuntimeException("Username is required for this terracotta connection.");
		}

		// check password
		if (null == password || password.isEmpty()) {
			throw new RuntimeException("Password is required for this terracotta connection.");
		}

		// login to get authentication cookie
		Integer code = null;
		String body = null;
		HttpPost httpPost = new HttpPost(loginUrl);
		setHeader(httpPost, "Cookie", cookieStore.get(context));

		try {
			httpPost.setHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("username", username));
			nvps.add(new BasicNameValuePair("password", password));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));

			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			LOG.trace("StatusCode for direct login " + loginUrl + " with username/password" + username + "/ is " + statusCode);

			if (statusCode == HttpStatus.SC_FORBIDDEN) {
				throw new RuntimeException("Invalid username / password");
			}

			// If the login answers neither 403 nor 302, no retry happens and the returned response
			// has a null code and a null body.
			if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				// redirect means login successful, cookie ready.
				updateCookieStore(context, response);

				// request to get CSRF token
				HttpGet httpGet = new HttpGet(targetUrl);
				try {
					// The retry GET sets no headers here, and its body is read whatever its
					// status, so a non-200 code and its body are returned as they are.
					response = httpClient.execute(httpGet);

					code = response.getStatusLine().getStatusCode();
					LOG.trace("StatusCode for request - " + httpGet.toString() + " - is " + code);

					if (code == HttpStatus.SC_OK) {
						// 200 means success, update CSRF token and get body
						updateCsrfTokenStore(context, response);
					}

					body = EntityUtils.toString(response.getEntity());

				} finally {
					httpGet.releaseConnection();
					LOG.trace("Connection for request " + httpGet.toString() + " is released.");
				}
			}

		} finally {
			httpPost.releaseConnection();
			LOG.trace("Connection for request " + httpPost.toString() + " is released.");
		}

		return new TCHttpResponse(code, body);
	}

}
