package com.zallador.cmp.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Factory with cache for getting Object information.
 *
 * The implement just need to
 * override the update method implement the code required to get a fresh
 * object.
 *
 */

public abstract class AbstractCachingObjectFactory<K,V> {
    private Map<K, TimeStampedObject<V>> map = new ConcurrentHashMap<>();
    // One lock per key, so a slow update of one key does not hold up the others.
    private final Map<K, Object> locks = new ConcurrentHashMap<>();
    private int outDatedAmount = 30;
    private TimeUnit outDatedTimeUnit = TimeUnit.SECONDS;

    /**
     * @param key
     * @return fresh object.
     *
     * Child class has to implement this method returning an updated object.
     */
    protected abstract V update(K key) throws Exception;


    /**
     * Get the object depending on key. Is auto-updated if outdated.
     *
     * @param key
     * @return The object depending on key.
     * @throws Exception
     */
    public V get(K key) throws Exception {
        return get(key, true);
    }


    /**
     * Get the object depending on key.
     *
     * @param key
     * @param updateIfOutdated Force that a cached object is updated before returning if it is outdated
     * @return The object depending on key.
     * @throws Exception
     */
    public V get(K key, boolean updateIfOutdated) throws Exception {
        synchronized (locks.computeIfAbsent(key, k -> new Object())) {
            return getLocked(key, updateIfOutdated);
        }
    }

    private V getLocked(K key, boolean updateIfOutdated) throws Exception {
        TimeStampedObject<V> timeStampedObject = map.get(key);

        // A missing entry is always loaded. An existing one is reloaded only when updateIfOutdated
        // is set and it is older than outDatedAmount in outDatedTimeUnit, which is 30 seconds by
        // default.
        if ((timeStampedObject == null) || (updateIfOutdated && isOutDated(timeStampedObject)) ) {
            // If update throws, the old entry stays in the map unchanged and the exception reaches
            // the caller.
            V updatedObject = update(key);
            // Storing resets the entry's age to zero.
            put(key, updatedObject);
            return updatedObject;
        } else {
            return timeStampedObject.get();
        }
    }

    /**
     * @param timeStampedObject
     * @return True is object in @{TimeStampedObject} is outdated based on @{getOutDatedAmount} and @{getOutDatedTimeUnit}.
     */
    private boolean isOutDated(TimeStampedObject<V> timeStampedObject) {
        // With the defaults, an entry stored 30000 ms ago is still fresh; at 30001 ms it is
        // outdated.
        return !timeStampedObject.isUpdatedSince(getOutDatedAmount(), getOutDatedTimeUnit());
    }

    /**
     * @return Amount of time units when an object is regarded as outdated.
     */
    private int getOutDatedAmount() {
        return outDatedAmount;
    }

    /**
     * @param outDatedAmount Set amount of time units when an object is regarded as outdated.
     */
    public void setOutDatedAmount(int outDatedAmount) {
        this.outDatedAmount = outDatedAmount;
    }

    /**
     * @return Time unit for outdated.
     */
    private TimeUnit getOutDatedTimeUnit() {
        return outDatedTimeUnit;
    }

    /**
     * @param outDatedTimeUnit Set time unit for outdated.
     */
    public void setOutDatedTimeUnit(TimeUnit outDatedTimeUnit) {
        this.outDatedTimeUnit = outDatedTimeUnit;
    }

    /**
     * Add/update the object related to key.
     *
     * @param key
     * @param object
     */
    public void put(K key, V object) {
        // A null object is cached like any other value, and get returns that null until the entry
        // is outdated.
        map.put(key, new TimeStampedObject<>(object));
    }
}
