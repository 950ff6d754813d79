package com.zallador.cmp.provider.metamodel;

/**
 * {@link MetaModelException} is thrown if there is any error occurs while the
 * {@link MetaModel} or {@link MetaModelType} or {@link MetaModelRelation} or
 * {@link MetaModelAttribute} object is created or manipulated.
 * 
 *
 */
public class MetaModelException extends Exception {

	/**
	 * serial version identifier
	 */
	private static final long serialVersionUID = 430001965605701440L;

	/**
	 * empty constructor of the class
	 */
	public MetaModelException() {

	}

	/**
	 * {@link MetaModelException} constructor with an error message and cause
	 * 
	 * @param msg   error message describing error
	 * @param cause {@link Throwable} which triggered the exception
	 */
	public MetaModelException(String msg, Throwable cause) {
		// Keeping the cause lets the stack trace show the underlying failure as well as this
		// message.
		super(msg, cause);
	}

	/**
	 * {@link MetaModelException} constructor with an error message string
	 * 
	 * @param msg String which describes the error
	 */
	public MetaModelException(String msg) {
		super(msg);
	}

	/**
	 * {@link MetaModelException} constructor with a throwable cause
	 * 
	 * @param cause {@link Throwable} object which caused this exception
	 */
	public MetaModelException(Throwable cause) {
		// With only a cause, Throwable takes the detail message from the cause's toString.
		super(cause);
	}
}
