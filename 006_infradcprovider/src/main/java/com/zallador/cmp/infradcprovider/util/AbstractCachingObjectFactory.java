package com.zallador.cmp.infradcprovider.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Caches one value per key and reloads it through update once older than the limit, 30 seconds by
 * default.
 */
public abstract class AbstractCachingObjectFactory<K, V> {

	private Map<K, TimeStampedObject<V>> map = new ConcurrentHashMap<K, TimeStampedObject<V>>();

	// One lock per key, so a slow update of one key does not hold up the others.
	private final Map<K, Object> locks = new ConcurrentHashMap<K, Object>();

	private int outDatedAmount = 30;
	private TimeUnit outDatedTimeUnit = TimeUnit.SECONDS;


	/**
	 * Exceptions from update pass straight out of get, and nothing is stored for that key.
	 */
	protected abstract V update(K key) throws Exception;

	/**
	 * Get the contained object stored under the given key.
	 *
	 * @param key
	 * @return the object or null
	 * @throws Exception
	 */
	public V get(K key) throws Exception {
		return get(key, true);
	}

	/**
	 * Get the contained object and update if desired
	 *
	 * @param key
	 * @param updateIfOutdated
	 * @return the object or null
	 * @throws Exception
	 */
	public V get(K key, boolean updateIfOutdated) throws Exception {
		synchronized (locks.computeIfAbsent(key, k -> new Object())) {
			return getLocked(key, updateIfOutdated);
		}
	}

	private V getLocked(K key, boolean updateIfOutdated) throws Exception {
		TimeStampedObject<V> timeStampedObject = map.get(key);

		// A null result is stored like any other value and is returned until it becomes outdated.
		if (timeStampedObject == null) {
			V updatedObject = update(key);
			put(key, updatedObject);
			return updatedObject;
		}

		// With updateIfOutdated false, a stale value is returned without reloading.
		if (updateIfOutdated && isOutDated(timeStampedObject)) {
			V updatedObject = update(key);
			put(key, updatedObject);
			return updatedObject;
		} else {
			return timeStampedObject.get();
		}

	}

	private boolean isOutDated(TimeStampedObject<V> timeStampedObject) {
		// For example, with 30 seconds the entry is outdated once 30001 ms have passed.
		return !timeStampedObject.isUpdatedSince(getOutDatedAmount(), getOutDatedTimeUnit());
	}

	/**
	 * @return the amount
	 */
	private int getOutDatedAmount() {
		return outDatedAmount;
	}

	/**
	 * @param outDatedAmount the amount to set
	 */
	public void setOutDatedAmount(int outDatedAmount) {
		this.outDatedAmount = outDatedAmount;
	}

	/**
	 * @return the outDatedTimeUnit
	 */
	private TimeUnit getOutDatedTimeUnit() {
		return outDatedTimeUnit;
	}

	/**
	 * @param outDatedTimeUnit the outDatedTimeUnit to set
	 */
	public void setOutDatedTimeUnit(TimeUnit outDatedTimeUnit) {
		this.outDatedTimeUnit = outDatedTimeUnit;
	}

	public void put(K key, V object) {
		map.put(key, new TimeStampedObject<V>(object));
	}

}
