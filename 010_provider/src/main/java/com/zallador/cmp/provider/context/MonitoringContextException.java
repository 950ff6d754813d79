package com.zallador.cmp.provider.context;

/**
 * {@link MonitoringContextException} is thrown if there is any error occurs
 * while the {@link MonitoringContext} object is created or manipulated.
 *
 *
 */
public class MonitoringContextException extends Exception {

	/**
	 * serial version identifier
	 */
	private static final long serialVersionUID = -1852273632117113555L;

	/**
	 * empty constructor of the class
	 */
	public MonitoringContextException() {

	}

	/**
	 * {@link MonitoringContextException} constructor with an error message and
	 * cause
	 * 
	 * @param msg   error message describing error
	 * @param cause {@link Throwable} which triggered the exception
	 */
	public MonitoringContextException(String msg, Throwable cause) {
		// Keeping the cause lets the stack trace show the underlying failure as well as this
		// message.
		super(msg, cause);
	}

	/**
	 * {@link MonitoringContextException} constructor with an error message string
	 * 
	 * @param msg String which describes the error
	 */
	public MonitoringContextException(String msg) {
		super(msg);
	}

	/**
	 * {@link MonitoringContextException} constructor with a throwable cause
	 * 
	 * @param cause {@link Throwable} object which caused this exception
	 */
	public MonitoringContextException(Throwable cause) {
		// With only a cause, Throwable takes the detail message from the cause's toString.
		super(cause);
	}

}
