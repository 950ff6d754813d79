/*
 * Message lookup and formatting against one fixed resource bundle, shared through a single eagerly
 * built instance. The bundle loads on first use and is kept once loading succeeds; after a failed
 * load it stays null and the next call tries again. Callers get a message text in every case: the
 * bundle pattern, a fallback naming the missing key, or a fallback naming the missing bundle.
 */
package com.zallador.cmp.tcprovider;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Helper classes to format messages, especially resourcebundle wrapper classes.
 */
public class ResourceMessageFormatter { 
	
	private static final Logger log = LogManager.getLogger(ResourceMessageFormatter.class);
	
	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static final ResourceMessageFormatter instance = new ResourceMessageFormatter();
	
	private static final String bundleName = "com.zallador.cmp.tc.messages";
	
	/**
	 * Null until a load succeeds, and null again on each call while the bundle cannot be found.
	 */
	private ResourceBundle resbundle;

	private ResourceMessageFormatter() {
		super();
	}
	
	public static ResourceMessageFormatter getInstance() {
		return instance;
	}
	
	public static String getBundleName() {
		return bundleName;
	}
	
	/**
	 * The null check is repeated inside the synchronized createResBundle so only one thread
	 * assigns the field.
	 */
	public ResourceBundle getResbundle() {
		if (resbundle == null) {
			resbundle = createResBundle();
		}
		return resbundle;
	}
	
	/**
	 * Exceptions are logged and swallowed, so the result is null on failure rather than a thrown
	 * error.
	 */
	private synchronized ResourceBundle createResBundle() {
		if (resbundle == null) {
			try {
				resbundle = ResourceBundle.getBundle(bundleName);
			}
			catch (Exception e) {
				log.error("Failed to create resource bundle " + bundleName);
				log.error(e.getMessage());
			}
		}
		return resbundle;
	}
	
	public String getFormattedMessage(String messageid) {
		return getFormattedMessage(messageid, null);
	}
	
	/**
	 * With args {"db1"} and a pattern "Host {0} down", the result is "Host db1 down"; with null
	 * args the pattern comes back as stored, without MessageFormat handling of quotes or braces.
	 */
	public String getFormattedMessage(String messageid, Object[] args) {
		String msg = null;
		
		if (getResbundle() != null) {
			try {
				msg = getResbundle().getString(messageid);
			} catch (MissingResourceException e) {
				// A missing key still gets a readable text, and the args below are still applied
				// to it.
				msg = getClass().getName() + ": Unknown error. No value defined for key " + messageid + " in bundle " + bundleName;
			}
			
			if (args != null) {
				msg = MessageFormat.format(msg, args);
			}	
		}
		else {
			// No args are applied on this path; only the message id is reported.
			msg = getClass().getName() + " Can't find resource bundle " + bundleName + ". Error id is " + messageid;
		}
		
		return msg;
	}

}
