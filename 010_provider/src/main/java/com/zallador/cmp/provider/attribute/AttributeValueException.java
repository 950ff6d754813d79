package com.zallador.cmp.provider.attribute;

/**
 * {@link AttributeValueException} is thrown if there is any error occurs while
 * the {@link AttributeValue} object is created or manipulated.
 *
 *
 */
public class AttributeValueException extends Exception {
	/**
	 * serial version identifier
	 */
	private static final long serialVersionUID = -2391459056057560284L;

	/**
	 * empty constructor of the class
	 */
	public AttributeValueException() {
	}

	/**
	 * {@link AttributeValueException} constructor with an error message and cause
	 * 
	 * @param msg   error message describing error
	 * @param cause {@link Throwable} which triggered the exception
	 */
	public AttributeValueException(String msg, Throwable cause) {
		// Keeping the cause lets the stack trace show the underlying failure as well as this
		// message.
		super(msg, cause);
	}

	/**
	 * {@link AttributeValueException} constructor with an error message string
	 * 
	 * @param msg String which describes the error
	 */
	public AttributeValueException(String msg) {
		super(msg);
	}

	/**
	 * {@link AttributeValueException} constructor with a throwable cause
	 * 
	 * @param cause {@link Throwable} object which caused this exception
	 */
	public AttributeValueException(Throwable cause) {
		// With only a cause, Throwable takes the detail message from the cause's toString.
		super(cause);
	}
}
