/*
 * Pairs a value with the wall-clock time in milliseconds when it was last marked updated, and
 * answers whether that mark lies within a given age.
 */
package com.zallador.cmp.tcprovider.util;

import java.util.concurrent.TimeUnit;

/**
 * This internal class is used to add a time stamp to an object.
 */
class TimeStampedObject<T> {

    private long timeStamp;
    private T object;

    TimeStampedObject(T object) {
        set(object);
        markUpdated();
    }

    public void markUpdated() {
        setTimeStamp(System.currentTimeMillis());
    }

    public void set(T object) {
        this.object = object;
    }

    public T get() {
        return object;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isUpdatedSince(long numberMilliseconds) {
        return isUpdatedSince(numberMilliseconds, TimeUnit.MILLISECONDS);
    }

    public boolean isUpdatedSince(long amount, TimeUnit timeUnit) {
        // A zero stamp counts as never updated; the check is inclusive, so with a 30-second limit
        // an entry aged exactly 30000 ms is still fresh.
        return timeStamp > 0 && getMillisecondsSinceLastUpdate() <= timeUnit.toMillis(amount);
    }

    public long getMillisecondsSinceLastUpdate() {
        return System.currentTimeMillis() - timeStamp;
    }

}
