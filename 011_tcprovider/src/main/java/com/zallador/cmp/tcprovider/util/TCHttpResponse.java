package com.zallador.cmp.tcprovider.util;

/**
 * The answer to one HTTP request: its status code and body. The code is null when a login ended
 * with a status other than 302 or 403.
 */
public class TCHttpResponse {

	private Integer responseCode;

	private String responseString;

	/**
	 * @param responseCode the HTTP status code, may be null
	 * @param responseString the body as text
	 */
	public TCHttpResponse(Integer responseCode, String responseString) {
		this.responseCode = responseCode;
		this.responseString = responseString;
	}

	/**
	 * @return the HTTP status code, -1 if there is none
	 */
	public int getResponseCode() {
		return this.responseCode == null ? -1 : this.responseCode;
	}

	/**
	 * @return the body as text
	 */
	public String getResponseString() {
		return this.responseString;
	}

	@Override
	public String toString() {
		return "TCHttpResponse [responseCode=" + this.responseCode + ", responseString=" + this.responseString + "]";
	}
}
