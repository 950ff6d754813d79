package com.zallador.cmp.provider.ping;

/**
 * {@link PingException} is thrown when a ping of a provider fails.
 */
public class PingException extends Exception {

	private static final long serialVersionUID = 5187716230846372713L;

	public PingException() {
	}

	public PingException(String msg) {
		super(msg);
	}

	public PingException(Throwable cause) {
		super(cause);
	}

	public PingException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
