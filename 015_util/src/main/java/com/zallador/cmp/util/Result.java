package com.zallador.cmp.util;

/**
 * Common interface for handling several return values.
 *
 */
public interface Result<T,V> {

	/**
	 * The value may be null, as in DefaultResult until it is set; getStatus gives the outcome.
	 */
	T get();

	ResultStatus getStatus();
	
	V getInfo();

	Exception getException();


}
