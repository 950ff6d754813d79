package com.zallador.cmp.umprovider100.util;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LatchObserver counts down after first update has been called. When no updates
 * are arriving within limit a message is logged and the latch is released.
 */
public class UpdatedOnceLatchObserver extends CountDownLatch implements Observer {
	private static Logger LOG = LogManager.getLogger(UpdatedOnceLatchObserver.class);
	/** value for system property for increasing max wait time by user */
	public static String MAX_WAIT_PROPERTY = "sag.UpdateOnceLatchObserver.maxWait";
	private static long maxWait = 5000;
	/**
	 * A single shared thread runs every instance's timeout task. Tasks stay scheduled after the
	 * latch opens and then do nothing. The thread is a daemon, so it does not keep the JVM alive.
	 */
	private static ScheduledExecutorService pool = Executors.newScheduledThreadPool(1, r -> {
		Thread t = new Thread(r, "um-latch-timeout");
		t.setDaemon(true);
		return t;
	});
	private long startWaitTime = System.currentTimeMillis();
	private long endWaitTime = -1;
	private long timeToComplete = -1;
	private String info = "";
	private AtomicBoolean updated = new AtomicBoolean(false);

	public UpdatedOnceLatchObserver() {
		this(getMaxWait(), TimeUnit.MILLISECONDS);
	}

	/**
	 * The count starts at 1, so either the first update or the timeout task opens the latch. The
	 * timeout runs from construction, not from the first await.
	 */
	public UpdatedOnceLatchObserver(long maxWait, final TimeUnit timeUnit) {
		super(1);
		Runnable cancelWaitingRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (getCount() > 0) {
					LOG.debug("Max wait time limit reached for "
							+ getInfo()
							+ "(use UmInputContext.setMaxWaitMs() or UpdateOnceLatchObserver.setMaxWait(ms) to increase) :" + maxWait + " " + timeUnit);
					countDown();
				} 
			}
		};
		
		pool.schedule(cancelWaitingRunnable, maxWait, timeUnit);
	}
	
	/**
	 * set instance infotext for debugging
	 * 
	 * @param info
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * get instance infotext for debugging
	 * 
	 * @return info
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * change the wait time after which this instance is cancelled
	 * 
	 * @param maxWait
	 *            in ms
	 */
	public static void setMaxWait(long maxWait) {
		// Clears the system property so that a later getMaxWait does not overwrite the value set
		// here.
		System.clearProperty(MAX_WAIT_PROPERTY);
		UpdatedOnceLatchObserver.maxWait = maxWait;
	}

	/**
	 * @return the default wait time for an instance
	 */
	public static long getMaxWait() {
		// A property value is read once, removed, and becomes the new static default. An
		// unparsable value is dropped and the previous default is kept.
		if (System.getProperty(MAX_WAIT_PROPERTY) != null) {
			try {
				maxWait = Long.parseLong(System.getProperty(MAX_WAIT_PROPERTY));
			} catch (Exception e) {
			}finally  {
				System.clearProperty(MAX_WAIT_PROPERTY);
			}
		}
		return maxWait;
	}

	public boolean tryAwaitMs(long timeout) {
		return tryAwait(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * An interrupt is treated like a timeout and returns false.
	 */
	public boolean tryAwait(long timeout, TimeUnit unit) {
		boolean res = false;
		try {
			res = await(timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return res;
	}

	@Override
	public void await() throws InterruptedException {
		// Each await resets the start time. getLastWaitTime then covers only the latest wait, and
		// timeToComplete is measured from it, or from construction if no await happened.
		startWaitTime = System.currentTimeMillis();
		super.await();
		endWaitTime = System.currentTimeMillis();
	}

	@Override
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		startWaitTime = System.currentTimeMillis();
		boolean res = super.await(timeout, unit);
		endWaitTime = System.currentTimeMillis();
		return res;
	}

	@Override
	public void update(Observable o, Object arg) {
		updated.set(true);
		// Detached after the first event, so later updates no longer reach this observer.
		o.deleteObserver(this); // delete after first events
		countDown();
		timeToComplete = System.currentTimeMillis() - startWaitTime;
		// getMaxWait may consume a pending system property here as well.
		if (timeToComplete > getMaxWait()) {
			LOG.debug("UpdatedOnceLatchObserver: " + getInfo() + " initial update called, waited " + timeToComplete + " ms.");
		}
	}

	public boolean isUpdated() {
		return updated.get();
	}

	/**
	 * @return time in ms between start of waiting and initial update
	 */
	public long getTimeToComplete() {
		return timeToComplete;
	}

	/**
	 * @return time in ms waited at last wait
	 */
	public long getLastWaitTime() {
		// Before any await completes, endWaitTime is -1 and the result is negative.
		return endWaitTime - startWaitTime;
	}

	/**
	 * The property set after setMaxWait(20) is picked up by the no-arg constructor, so the wait
	 * lasts about 2000 ms, not 20. No update arrives, so timeToComplete prints -1.
	 */
	public static void main(String[] args) {
		setMaxWait(20);
		System.setProperty(MAX_WAIT_PROPERTY, "2000");
		UpdatedOnceLatchObserver u = new UpdatedOnceLatchObserver();
		try {
			u.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println(u.getTimeToComplete());
		System.out.println(u.getLastWaitTime());
	}
}
