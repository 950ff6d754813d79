/*
 * Checked exception for provider-level failures, with the four usual constructors for message and
 * cause combinations.
 */
package com.zallador.cmp.provider;

public class MonitoringProviderException extends Exception {

	private static final long serialVersionUID = -6989212722223854796L;

	public MonitoringProviderException() {
		super();
	}

	public MonitoringProviderException(String msg) {
		super(msg);
	}

	public MonitoringProviderException(Throwable e) {
		super(e);
	}

	public MonitoringProviderException(String msg, Throwable e) {
		super(msg, e);
	}

}
