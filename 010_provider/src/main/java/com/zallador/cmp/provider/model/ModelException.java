package com.zallador.cmp.provider.model;

/**
 * {@link ModelException} is thrown when a model operation of a provider fails.
 */
public class ModelException extends Exception {

	private static final long serialVersionUID = 8630019916410581216L;

	public ModelException() {
	}

	public ModelException(String msg) {
		super(msg);
	}

	public ModelException(Throwable cause) {
		super(cause);
	}

	public ModelException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
