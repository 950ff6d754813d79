package com.zallador.cmp.infradcprovider.util;

/**
 * The answer to one HTTP request: its status code and body.
 */
public class InfraDCHttpResponse {

	/** The HTTP status code. */
	private Integer responseCode;

	/** The body as text. */
	private String responseString;

	/**
	 * @param responseCode the HTTP status code
	 * @param responseString the body as text
	 */
	public InfraDCHttpResponse(Integer responseCode, String responseString) {
		this.responseCode = responseCode;
		this.responseString = responseString;
	}

	/**
	 * @return the HTTP status code
	 */
	public Integer getResponseCode() {
		return this.responseCode;
	}

	/**
	 * @return the body as text
	 */
	public String getResponseString() {
		return this.responseString;
	}

	@Override
	public String toString() {
		return "InfraDCHttpResponse [responseCode=" + this.responseCode + ", responseString=" + this.responseString + "]";
	}
}
