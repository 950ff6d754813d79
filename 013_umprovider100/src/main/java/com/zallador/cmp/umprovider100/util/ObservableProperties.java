/*
 * Extends Properties so that setProperty on watched keys applies a per-key action: pass through,
 * log, keep an existing non-blank value, or block with or without throwing.
 * installOrGetAsSystemProperties builds an instance over the current system properties as defaults
 * and installs it, so later System.setProperty calls on watched keys go through this check.
 * addWatchedProperty registers the keys, and unwatched keys behave as plain Properties.
 */
package com.zallador.cmp.umprovider100.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class helping to make system properties observable
 */
public class ObservableProperties extends Properties {
	private static final long serialVersionUID = 6204556485373723999L;

	private static final Logger LOG = LogManager.getLogger(ObservableProperties.class);

	public static final String PROP_SHOW_PASSWORD_CHANGE = "ObservableProperties.showPasswords";

	public enum ObservablePropertyChangeAction {
		NONE, INFO, WARN, CHANGE_IF_UNCHANGED, BLOCK_CHANGE, THROW_ERROR
	}

	/**
	 * Maps each watched key to its action; keys absent here skip every check.
	 */
	private Map<String, ObservablePropertyChangeAction> watchedProperties = new HashMap<>();

	public ObservableProperties() {
		super();
	}

	public ObservableProperties(Properties defaults) {
		super(defaults);
	}

	@Override
	public synchronized Object setProperty(String key, String value) {
		ObservablePropertyChangeAction ca = watchedProperties.get(key);
		if (ca != null) {
			String oldValue = getProperty(key);
			// Setting the same value, including null over null, returns early with no logging and
			// no action, even for BLOCK_CHANGE.
			if (isUnchanged(oldValue, value)) {
				return oldValue; // no change
			}
			String dispNewValue = value;
			String dispOldValue = oldValue;
			// Any key containing "password" in any case has both values shown as **** in messages
			// unless the system property ObservableProperties.showPasswords is "true".
			if (key.toLowerCase().contains("password")
					&& !Boolean.getBoolean(ObservableProperties.PROP_SHOW_PASSWORD_CHANGE)) {
				dispNewValue = "****";
				dispOldValue = "****";
			}
			switch (ca) {
			// Both actions log at error with a stack trace and keep the old value; only
			// THROW_ERROR also throws.
			case BLOCK_CHANGE:
			case THROW_ERROR:
				String msg = "Blocked change of system property " + key + " to:" + dispNewValue
						+ " keeping current value: " + dispOldValue;
				RuntimeException re = new RuntimeException(msg);
				LOG.error(msg, re);
				if (ca.equals(ObservablePropertyChangeAction.THROW_ERROR)) {
					throw re;
				}
				return oldValue;
			case CHANGE_IF_UNCHANGED:
				// A non-blank current value is kept and returned. A null or blank one falls
				// through to the WARN/INFO case, which logs and stores the new value, so old "  "
				// and new "x" stores "x".
				if (oldValue != null && !oldValue.trim().isEmpty()) {
					msg = "Blocked change of system property " + key + " to:" + dispNewValue
							+ " keeping current value: " + dispOldValue;
					re = new InfoStackTrace(msg);
					LOG.debug(msg, re);
					return oldValue;
				}
			case WARN:
			case INFO:
				msg = "Changed system property " + key + " to:" + dispNewValue + " old value: " + dispOldValue;
				re = new InfoStackTrace(msg);
				// WARN attaches an InfoStackTrace to show the caller, while INFO logs only the
				// message. Both log at debug and then store the value.
				if (ca.equals(ObservablePropertyChangeAction.WARN)) {
					LOG.debug(msg, re);
				} else {
					LOG.debug(msg);
				}
				break;
			case NONE:
				// pass through
				break;
			}
		}
		return super.setProperty(key, value);
	}

	private static boolean isUnchanged(String old, String current) {
		// A null old value with a non-null new one counts as changed; two non-null values are
		// compared with equals.
		return (old == null && current == null) || (old != null && old.equals(current));
	}

	/**
	 * @return all watched properties
	 */
	public Map<String, ObservablePropertyChangeAction> getWatchedProperties() {
		return watchedProperties;
	}

	/**
	 * add a property key to watch changes
	 */
	public void addWatchedProperty(String key, ObservablePropertyChangeAction changeAction) {
		watchedProperties.put(key, changeAction);
	}

	/**
	 * remove a watched property by key
	 */
	public void removeWatchedProperty(String key) {
		watchedProperties.remove(key);
	}

	/**
	 * install into System properties or return existing
	 */
	public static ObservableProperties installOrGetAsSystemProperties() {
		Properties current = System.getProperties();
		ObservableProperties obProp;
		// Later calls return the already installed instance, so keys watched by different callers
		// collect in one map.
		if (current instanceof ObservableProperties) {
			obProp = (ObservableProperties) current;
		} else {
			obProp = new ObservableProperties(current);
			System.setProperties(obProp);
		}
		return obProp;
	}

	/**
	 * exception used only to attach a stack trace to log messages
	 */
	static class InfoStackTrace extends RuntimeException {

		public InfoStackTrace(String message) {
			super(message);
		}

	}
}
