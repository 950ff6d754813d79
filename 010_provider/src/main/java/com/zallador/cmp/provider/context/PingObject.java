package com.zallador.cmp.provider.context;

/**
 * Times the last ping of one {@link MonitoringContext}: startPing notes the start, stopPing the
 * elapsed milliseconds, the outcome and the exception, if any.
 */
public class PingObject {

	public enum State {
		PING_SUCCESS, PING_FAIL
	}

	private long startTime;
	private Long pingTime;
	private State state;
	private Exception exception;

	public synchronized void startPing() {
		startTime = System.currentTimeMillis();
	}

	public void stopPing(State state) {
		stopPing(state, null);
	}

	public synchronized void stopPing(State state, Exception exception) {
		this.pingTime = System.currentTimeMillis() - startTime;
		this.state = state;
		this.exception = exception;
	}

	/**
	 * @return the ping time in milliseconds of the last ping, null if there was none
	 */
	public synchronized Long getPingTime() {
		return pingTime;
	}
}
