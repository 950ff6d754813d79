package com.zallador.cmp.provider.util;

/**
 * The default standard {@link Result} implementation. 

 * @param <T> - the result type.
 * @param <V> - the type to refer additional information connected to this result.
 */
public class DefaultResult<T,V> implements Result<T,V> {
	
	private T result;
	
	/**
	 * Starts as UNDEFINED, so a result whose status is never set does not pass checks for OK.
	 */
	private ResultStatus status = ResultStatus.UNDEFINED;
	
	private V info;
	
	private Exception exception;
	
	public DefaultResult() {}
	
	public DefaultResult(ResultStatus aStatus) {
		this.setStatus(aStatus);
	}
	
	public DefaultResult(T aResult){
		this.set(aResult);
	}
	
	public DefaultResult(T aResult, ResultStatus aStatus){
		this.set(aResult);
		this.setStatus(aStatus);
	}
	
	@Override
	public T get() {
		return result;
	}
	
	/**
	 * Returns this so that calls can be chained. setStatus returns void and cannot be chained.
	 */
	public Result<T,V> set(T aResult){
		result = aResult;
		return this;
	}
	
	@Override
	public ResultStatus getStatus() {
		return status;
	}

	public void setStatus(ResultStatus status) {
		this.status = status;
	}

	@Override
	public V getInfo() {
		return info;
	}
	
	public Result<T, V> setInfo(V aInfo){
		info = aInfo;
		return this;
	}
	@Override
	public Exception getException() {
		return exception;
	}
	
	public Result<T,V> setException(Exception e){
		exception = e;
		return this;
	}
}
