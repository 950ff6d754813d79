/*
 * Turns message ids into text using a resource bundle that is loaded lazily into a static field
 * shared by all instances. If the bundle cannot be loaded, callers get a fallback string naming
 * the id and the bundle instead of an exception. The overload with arguments fills placeholders
 * through MessageFormat.
 */
package com.zallador.cmp.brokerprovider;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceMessageFormatter
{
    private static final Logger LOG = LogManager
            .getLogger(ResourceMessageFormatter.class);

    private static final String RESOURCE_BUNDLE_NAME = "com.zallador.cmp.broker.messages";
    /**
     * Stays null until a load succeeds; a failed load leaves it null, so the next access tries
     * again.
     */
    private static ResourceBundle resbundle = null;

    public String getFormattedMessage(String messageid, Object[] args) {
        String msg;
        
        if (getResbundle() != null) {
            // ResourceBundle.getString throws MissingResourceException when the id is absent from
            // a loaded bundle; the fallback text covers only a missing bundle.
            msg = getResbundle().getString(messageid);
            // With null args the pattern is returned unformatted, so any placeholders such as {0}
            // stay literal.
            if (args != null) {
                msg = MessageFormat.format(msg, args);
            }
        } else {
            msg = getMissingResourceBundleMessage(messageid);
        }
        return msg;
    }

    private String getMissingResourceBundleMessage(String messageid) {
        return new StringBuilder().append("Error id: ").append(messageid)
                .append(" (Message bundle ").append(RESOURCE_BUNDLE_NAME)
                .append(" is not in classpath)").toString();
    }

    public String getFormattedMessage(String messageid) {
        String formattedMessage;
        if (getResbundle() != null) {
            formattedMessage = getResbundle().getString(messageid);
        } else {
            formattedMessage = getMissingResourceBundleMessage(messageid);
        }
        return formattedMessage;
    }

    /**
     * Every call retries loading while the bundle is still null.
     */
    public static ResourceBundle getResbundle() {
        if (resbundle == null) {
            tryInitResbundle();
        }
        return resbundle;
    }

    private static void tryInitResbundle() {
        try {
            resbundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
        } catch (Exception e) {
           // Any failure is logged and swallowed, so message lookups go on with the fallback text.
           LOG.error("Failed to init resource bundle", e);
        }
    }
}
