/*
 * Caches one value per key, each stamped with the time it was stored, and rebuilds it through the
 * subclass's update when it is missing or older than the configured age (30 seconds by default).
 * The public get takes a per-key lock before reading the map, so concurrent callers for the same
 * key wait for a single update instead of each calling update, while different keys proceed in
 * parallel. put stores a fresh stamp without taking that lock.
 */
package com.zallador.cmp.tcprovider.util;

import com.zallador.cmp.tcprovider.context.TCInputContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class AbstractCachingObjectFactory<K, V> {

    private Map<K, TimeStampedObject<V>> map = new ConcurrentHashMap<K, TimeStampedObject<V>>();

    // One lock per key, so a slow update of one key does not hold up the others.
    private final Map<K, Object> locks = new ConcurrentHashMap<K, Object>();

    private int outDatedAmount = 30;
    private TimeUnit outDatedTimeUnit = TimeUnit.SECONDS;

    protected abstract V update(TCInputContext context, K key) throws Exception;

    public V get(TCInputContext context, K key) throws Exception {
        return get(context, key, true);
    }

    public V get(TCInputContext context, K key, boolean updateIfOutdated) throws Exception {
        synchronized (locks.computeIfAbsent(key, k -> new Object())) {
            return getLocked(context, key, updateIfOutdated);
        }
    }

    private V getLocked(TCInputContext context, K key, boolean updateIfOutdated) throws Exception {
        TimeStampedObject<V> timeStampedObject = map.get(key);
        // With updateIfOutdated false, any stored entry is returned whatever its age; the null
        // check is on the wrapper, so a stored null value is also returned. Example: an entry
        // stored 40 s ago with the 30 s limit and updateIfOutdated true is rebuilt.
        if (timeStampedObject != null && (!updateIfOutdated || !isOutDated(timeStampedObject))) {
            return timeStampedObject.get();
        }

        // If update throws, nothing is stored and the exception reaches the caller, leaving any
        // old entry in the map.
        V updatedObject = update(context, key);
        put(key, updatedObject);
        return updatedObject;
    }

    private boolean isOutDated(TimeStampedObject<V> timeStampedObject) {
        return !timeStampedObject.isUpdatedSince(getOutDatedAmount(), getOutDatedTimeUnit());
    }

    private int getOutDatedAmount() {
        return outDatedAmount;
    }

    public void setOutDatedAmount(int outDatedAmount) {
        this.outDatedAmount = outDatedAmount;
    }

    private TimeUnit getOutDatedTimeUnit() {
        return outDatedTimeUnit;
    }

    public void setOutDatedTimeUnit(TimeUnit outDatedTimeUnit) {
        this.outDatedTimeUnit = outDatedTimeUnit;
    }

    public void put(K key, V object) {
        map.put(key, new TimeStampedObject<V>(object));
    }

}
