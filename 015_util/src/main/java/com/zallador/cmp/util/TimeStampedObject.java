package com.zallador.cmp.util;

import java.util.concurrent.TimeUnit;

/**
 * @param <T> Objecttype that has a timestamp
 *
 */
class TimeStampedObject<T> {
    private long timeStamp;
    private T object;

    /**
     * @param object
     */
    TimeStampedObject(T object) {
        set(object);
        // The stamp is taken once the object is stored, so a new instance counts as fresh
        // immediately.
        markUpdated();
    }

    /**
     * Mark updated
     *  setTimeStamp(System.currentTimeMillis()).
     */
    public void markUpdated() {
        setTimeStamp(System.currentTimeMillis());
    }



    /**
     * @param object Set object
     */
    public void set(T object) {
        this.object = object;
    }

    /**
     * @return Timestamped object
     */
    public T get() {
        return object;
    }

    /**
     * Force set the timestamp (in millisec) manually.
     *
     * @param timeStamp
     */
    public void setTimeStamp(long timeStamp) {
        // A value of 0 or less makes isUpdatedSince always return false.
        this.timeStamp = timeStamp;
    }

    /**
     * @return getTimeStamp
     */
    public long getTimeStamp() {
        return timeStamp;
    }




    /**
     * @param numberMilliseconds
     * @return true if last time updated was between now and amount milliseconds in past.
     */
    public boolean isUpdatedSince(long numberMilliseconds) {
        return isUpdatedSince(numberMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * @param amount
     * @param timeUnit
     * @return True if like this: ((set.timeStamp > 0) && (getMillisecondsSinceLastUpdate() <= timeUnit.toMillis(amount)))
     */
    public boolean isUpdatedSince(long amount, TimeUnit timeUnit) {
        // A timestamp of 0 or less is never fresh, whatever the amount. The bound is inclusive: an
        // update exactly amount ago still counts.
        return (timeStamp > 0) && (getMillisecondsSinceLastUpdate() <= timeUnit.toMillis(amount));
    }



    /**
     *
     * @return Milliseconds since last update.
     */
    public long getMillisecondsSinceLastUpdate() {
        // Uses wall-clock time, so a clock set back can make this negative, and that still counts
        // as fresh.
        return System.currentTimeMillis() - timeStamp;
    }
}
