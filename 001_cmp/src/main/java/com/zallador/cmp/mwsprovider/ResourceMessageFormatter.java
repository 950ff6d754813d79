package com.zallador.cmp.mwsprovider;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for formatting messages. Messages are looked up by id
 * in a resource bundle.
 * 
 */
public class ResourceMessageFormatter {

	private static final Logger LOG = LogManager
			.getLogger(ResourceMessageFormatter.class);
	private static final String RES_BUNDLE_NAME = "com.zallador.cmp.mws.messages";
	private static ResourceBundle resbundle;

	/**
	 * Returns formatted message
	 * 
	 * @param messageid
	 *            Message id
	 * @param args
	 *            Optional arguments for formatting the message
	 * @return Formatted message
	 */
	public String getFormattedMessage(String messageid, Object[] args) {
		String msg = getResourceBundleMessage(messageid);
		// With null args the raw pattern is returned, so placeholders such as {0} stay in the
		// text.
		if (args != null) {
			msg = MessageFormat.format(msg, args);
		}
		return msg;
	}

	/**
	 * Returns formatted message
	 * 
	 * @param messageid
	 *            Message id
	 * @return Formatted message
	 */
	public String getFormattedMessage(String messageid) {
		// No MessageFormat pass is made here, so the stored text is returned as is, braces and
		// quotes included.
		return getResourceBundleMessage(messageid);
	}

	public static ResourceBundle getResbundle() {
		// The bundle is cached in a static field after the first successful load. If loading fails
		// the field stays null, so every later call retries and logs the error again.
		if (resbundle == null) {
			try {
				resbundle = ResourceBundle.getBundle(RES_BUNDLE_NAME);
			} catch (Exception e) {
				LOG.error("Failed to initialize resourcebundle " + RES_BUNDLE_NAME, e);
			}
		}
		return resbundle;
	}

	private static String getResourceBundleMessage(String messageId) {
		// This method never returns null; a missing bundle or unknown id yields fallback text that
		// names the id.
		if (getResbundle() != null) {
			String result = "";
			try {
				result = getResbundle().getString(messageId);
			} catch (MissingResourceException e) {
				result = "Unknown error (No such messageId in bundle) messageId="
						+ messageId;
			}
			return result;
		} else {
			return "Unknown error (No resource Bundle) messageId=" + messageId;
		}

	}

}
