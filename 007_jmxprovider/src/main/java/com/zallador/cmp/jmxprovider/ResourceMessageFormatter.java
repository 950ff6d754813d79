package com.zallador.cmp.jmxprovider;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton utility for retrieving messages, with or without formatting arguments, from the
 * provider's resource bundle.
 */
public class ResourceMessageFormatter {
	
	/** Log4J Logger. */
    private static final Logger log = LogManager.getLogger(ResourceMessageFormatter.class);
    
    /** Resource bundle utilities singleton. */
    private static final ResourceMessageFormatter instance = new ResourceMessageFormatter();
    
    /** Name of the default resource bundle. */ 
    private static final String bundleName = "com.zallador.cmp.jmx.messages";
    
    /** Resource bundle. */     
    private ResourceBundle resbundle;

    /**
     * Private constructor. The resource bundle is loaded lazily.
     */
    private ResourceMessageFormatter() {
    }

    /**
     * Accessor for the singleton.
     * 
     * @return The singleton ResourceMessageFormatter.
     */
    public static ResourceMessageFormatter getInstance() {
        return instance;
    }

    /**
     * Accessor for the resource bundle name.
     * 
     * @return Name of the resource bundle.
     */
    public static String getBundleName() {
		return bundleName;
	}

  
    /**
     * Accessor for the resource bundle.
     * 
     * @return a handle to the resource bundle
     */
    public ResourceBundle getResbundle() {
        // A failed load leaves the field null, so each later call tries the load again.
        if (resbundle == null) {
            resbundle = createResBundle();
        }
        return resbundle;
    }

    /**
     * Loads the resource bundle if it has not been loaded yet. Failures are logged and leave the bundle null.
     * 
     * @return ResourceBundle
     */
    private synchronized ResourceBundle createResBundle()  {
    	
        // Checked again under the lock, so concurrent first callers load the bundle only once.
        if (resbundle == null) {
        	try {
        		//Create resource bundle
        	    resbundle = ResourceBundle.getBundle(bundleName);
            } catch (Exception e) {
            	// The failure is logged, not thrown. getFormattedMessage then returns its "Can't
            	// find resource bundle" fallback.
            	log.error("Failed to create resource bundle " + bundleName);
                log.error(e.getMessage());
            }        
        }
        return resbundle;   
    }
    
    /**
     * Reads a message from the resource bundle without formatting arguments.
     * If the bundle or the key is not available, a fallback message containing the messageid is returned.
     * @param messageid A message key value.
     * @return The message.
     */
    public String getFormattedMessage(String messageid) {
        // Null args means no MessageFormat pass, so braces and quotes in the text stay as written.
        return getFormattedMessage(messageid, null);
    }

    /**
     * This method builds up a formatted message. It reads a message from the resource bundle and formats the message using the provided
     * arguments. 
     * If the bundle or the key is not available, a fallback message containing the messageid is returned.
     * @param messageid A message key value.
     * @param args The array of arguments that need to be substituted in the message
     * @return Formatted message.
     */
    public String getFormattedMessage(String messageid, Object[] args) {
        String msg = null;

        if (getResbundle() != null) { //Check if resource bundle is available
            try {
                msg = getResbundle().getString(messageid);
            } catch (MissingResourceException e) { // If message Id not found
                // A missing key gives fallback text. If args were given, that text is still run
                // through MessageFormat below.
                msg = getClass().getName() + ": Unknown error. No value defined for key " + messageid + " in bundle " + bundleName;
            }
            if (args != null) { //arguments found
                // MessageFormat formats numbers with locale grouping and treats single quotes as
                // escapes. For example, "Port {0}" with 8080 gives "Port 8,080" in an English
                // locale.
                msg = MessageFormat.format(msg, args);
            }
        } else { // Resource bundle not created 
            // Without a bundle, any args are ignored and only the id is reported.
            msg = getClass().getName() + " Can't find resource bundle " + bundleName + ". Error id is " + messageid;
        }
        return msg;
    }
}
