package com.zallador.cmp.provider.util;

/**
 * A generic interface for any result to be provided by actions etc.
 * 
 * <p>
 * It supports the retrieval of the result itself and status information about the 
 * provided result. Additionally it is capable to provide information about related
 * connected information (as warning, error etc.). Additionally to information it can 
 * write the related exception if the result is caused to some error condition.
 * 
 *
 * @param <T> - the result type.
 * @param <V> - the type to refer additional information connected to this result.
 */
public interface Result<T,V> {
	
	/**
	 * @return the real result - please be aware it may return null if nothing is appropriate.
	 */
	public T get();
	/**
	 * @return a status indicating existence or success of results and eventual error
	 * condition causing for instance the exception to write at this result. 
	 */
	public ResultStatus getStatus();	
	
	/**
	 * @return eventual additional information on a standardized (but runtime evaluatable)form.
	 */
	public V getInfo();
	
	/** 
	 * @return the exception that is the cause of a negative/unsuccessful result.
	 */
	public Exception getException();
}
