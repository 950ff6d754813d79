package com.zallador.cmp.apamaprovider;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible to format a resource bundle message, using the message identifier.
 */
public class ResourceMessageFormatter {

	private static final Logger log = LogManager.getLogger(ResourceMessageFormatter.class);
	
	private static final ResourceMessageFormatter instance = new ResourceMessageFormatter();
	// Name of core messages resource bundle
	private static final String bundleName = "com.zallador.cmp.apama.messages";
	
    /**
     * The resource bundle.
     */
    private ResourceBundle resbundle;

    /**
     * Return the singleton instance
     * @return ResourceMessageFormatter
     */
    public static ResourceMessageFormatter getInstance() {
    	return instance;
    }

    /**
     * Return the bundle name created by this instance.
     * @return A String value.
     */
    public static String getBundleName() {
    	return bundleName;
    }

    private ResourceMessageFormatter() {
    }

    /****
     * Get the resource bundle created by this instance.
     * @return the ResourceBundle created by this instance.
     */
    public ResourceBundle getResbundle() {

    	// When loading the bundle fails, it stays null, so each later call tries to load it again.
    	if (resbundle == null) {
    		resbundle = createResBundle();
    	}
        return resbundle;
    }

    /**
     * Create the resource bundle.
     * @return the bundle.
     */
    private synchronized ResourceBundle createResBundle() {

    	// Checked again under the lock so that two threads racing past the outer check load the
    	// bundle only once.
    	if (resbundle == null) {

    		try {
    			resbundle = ResourceBundle.getBundle(bundleName);
    		} catch (Exception e) {
    			log.error("Failed to create resource bundle " + bundleName);
    			log.error(e.getMessage());
    		}
    	}

    	return resbundle;
    }

    /**
     * Formats the message associated with the specified identifier.
     * @param messageid the identifier for the message.
     * @return the message
     */
    public String getFormattedMessage(String messageid) {
        return getFormattedMessage(messageid, null);
    }

    /***
     * Formats the message associated with the specified identifier with the supplied arguments.
     * 
     * @param messageid
     * @param args
     * @return
     */
    public String getFormattedMessage(String messageid, Object[] args) {

    	// Never throws for an unknown key or a missing bundle. It returns a text that names the id
    	// instead.
    	String msg = null;
    	if (getResbundle() != null) {
        	try {
        	    msg = getResbundle().getString(messageid);
        	} catch (MissingResourceException e) {
        	    msg = this.getClass().getName() + ": Unknown error. No value defined for key " + messageid + " in bundle " + bundleName;
        	}
        	// MessageFormat runs only when args is given, so with no args the bundle text comes
        	// back verbatim, braces and quotes included.
        	if (args != null) {
        		msg = MessageFormat.format(msg, args);
        	}
    	} else {
    		// When the bundle is missing, args are not used.
    		msg = this.getClass().getName() + " " + "Can't find resource bundle " + bundleName + ". Error id is " + messageid;
    	}
    	return msg; 
    }
}
