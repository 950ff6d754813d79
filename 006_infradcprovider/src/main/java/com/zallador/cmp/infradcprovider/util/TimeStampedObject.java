/*
 * Pairs a value with the time it was set, so the cache can tell whether it is still fresh.
 */
package com.zallador.cmp.infradcprovider.util;

import java.util.concurrent.TimeUnit;

class TimeStampedObject<T> {


    private long timeStamp;
    private T object;

    TimeStampedObject(T object) {
        set(object);
        // Stamping at construction means a new entry counts as fresh immediately.
        markUpdated();
    }

    public void markUpdated() {
        setTimeStamp(System.currentTimeMillis());
    }

    public void set(T object) {
        this.object = object;
    }

    public T get() {
        return this.object;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public boolean isUpdatedSince(long numberMilliseconds) {
        return isUpdatedSince(numberMilliseconds, TimeUnit.MILLISECONDS);
    }

    public boolean isUpdatedSince(long amount, TimeUnit timeUnit) {
        // With a limit of 30 seconds (30000 ms), an entry 30000 ms old is still fresh and one
        // 30001 ms old is stale; a timestamp of zero or less is never fresh.
        return this.timeStamp > 0 && getMillisecondsSinceLastUpdate() <=  timeUnit.toMillis(amount);
    }

    public long getMillisecondsSinceLastUpdate() {
        return System.currentTimeMillis() - this.timeStamp;
    }


}
