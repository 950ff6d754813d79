/*
 * Looks up message text by ID in a resource bundle and fills its placeholders using MessageFormat.
 */
package com.zallador.cmp.provider.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Utility class to format strings using a message file and java.text.MessageFormat.
 * 
 * 
 */
public class ResourceMessageFormatter {

	/**
	 * Static, so one bundle is shared by all instances; every constructor call reloads it and
	 * overwrites it.
	 */
	private static ResourceBundle resbundle;

	public ResourceMessageFormatter() {
		resbundle = ResourceBundle.getBundle("com.zallador.cmp.api.messages");
	}

	public String getFormattedMessage(String messageid, Object[] args) {
		String msg = null;
		// A message ID that is not in the bundle makes getString throw MissingResourceException.
		msg = resbundle.getString(messageid);
		if (args != null) {
			// With null args the raw text is returned unchanged.
			msg = MessageFormat.format(msg, args);
		}
		return msg;
	}

	public String getFormattedMessage(String messageid) {
		return resbundle.getString(messageid);
	}
}
