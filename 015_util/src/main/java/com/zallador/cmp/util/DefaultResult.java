/*
 * Holds one operation's outcome as mutable fields: a value, a status, an info object and an
 * exception. The set, setInfo and setException setters return this, typed as Result, which exposes
 * only getters.
 */
package com.zallador.cmp.util;

public class DefaultResult<T,V> implements Result<T,V> {
    private T result;
    /**
     * Stays UNDEFINED unless a status constructor or setStatus sets it.
     */
    private ResultStatus status = ResultStatus.UNDEFINED;
    private V info;
    private Exception exception;

    public DefaultResult() {
    }

    public DefaultResult(ResultStatus aStatus) {
        setStatus(aStatus);
    }

    public DefaultResult(T aResult) {
        set(aResult);
    }

    public DefaultResult(T aResult, ResultStatus aStatus) {
        set (aResult);
        setStatus(aStatus);
    }

    @Override
    public T get() {
        return result;
    }

    public Result<T, V> set(T aResult) {
        result = aResult;
        return this;
    }


    @Override
    public ResultStatus getStatus() {
        return status;
    }
    /**
     * Unlike the other setters, this returns nothing.
     */
    public void setStatus(ResultStatus status) {
        this.status = status;
    }
    @Override
    public V getInfo() {
        return info;
    }
    public Result<T, V> setInfo(V aInfo) {
        info = aInfo;
        return this;
    }

    @Override
    public Exception getException() {
        return exception;
    }
    public Result<T, V> setException(Exception e) {
        exception = e;
        return this;
    }
}
