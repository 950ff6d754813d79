package com.zallador.cmp.provider.context;

/**
 * Every new metrics fetch request is associated with this new monitoring
 * context.This contains the input to be given the monitor provider
 */
public abstract class MonitoringContext {

	/**
	 * Provides the input given by the monitoring consumer.
	 * 
	 * @return Object input to be given to the critical providers
	 */
	public abstract Object getInputToContext();

	/**
	 * This returns the instance id which this context instance is associated with.
	 */
	public abstract String getInstanceID();

	/**
	 * Package-visible. It is set in the constructor, so it is non-null unless code in this package
	 * reassigns it.
	 */
	PingObject pingObject;

	public PingObject getPingObject() {
		return pingObject;
	}

	/**
	 * {@link MonitoringContext} constructor to instantiate the ping object
	 */
	public MonitoringContext() {
		// Each context, and so each fetch request, gets its own PingObject.
		pingObject = new PingObject();
	}

	/**
	 * Hook for contexts that hold sessions with the source; closes them. Does nothing here.
	 */
	public void destroySessions() {
	}

}
