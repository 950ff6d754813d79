/*
 * A single shared instance loads one resource bundle on first use and turns an enum constant's
 * name into a message text. The static get methods pass name() and the arguments to
 * getFormattedMessage, which runs MessageFormat when arguments are present. A missing bundle or
 * key yields a diagnostic string naming the id, not an exception.
 */
package com.zallador.cmp.prestoprovider;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the messages of the PrestoErrorKeys ids from this part's own bundle
 * (com/zallador/cmp/presto/messages.properties), as the newer server's provider does with its own.
 */
public class ResourceMessageFormatter {
    private static final ResourceMessageFormatter instance = new ResourceMessageFormatter();

    private static final String bundleName = "com.zallador.cmp.presto.messages";
    private ResourceBundle resbundle;

    private ResourceMessageFormatter() {
    }

    public static ResourceMessageFormatter getInstance() {
        return instance;
    }

    /**
     * The unlocked check skips locking once loaded; createResBundle repeats it under the lock.
     */
    public ResourceBundle getResbundle() {
        if (resbundle == null)
            resbundle = createResBundle();
        return resbundle;
    }

    /**
     * On a load failure resbundle stays null, so the next call tries again.
     */
    private synchronized ResourceBundle createResBundle() {
        if (resbundle == null)
            try {
                resbundle = ResourceBundle.getBundle(bundleName);
            } catch (Exception e) {
                System.err.println("Failed to create resource bundle " + bundleName);
            }
        return resbundle;
    }

    public String getFormattedMessage(String messageid, Object[] args) {
        String msg = null;
        if (getResbundle() != null) {
            try {
                msg = getResbundle().getString(messageid);
            } catch (MissingResourceException e) {
                // This fallback text is still passed through MessageFormat when arguments are
                // given.
                msg = getClass().getName() + ": Unknown error. No value defined for key " + messageid + " in bundle " + bundleName;
            }
            // With null arguments the bundle text is returned unformatted, so "{0}" stays literal.
            if (args != null)
                msg = MessageFormat.format(msg, args);
        } else {
            // Arguments are dropped here; only the id appears.
            msg = getClass().getName() + " Can't find resource bundle " + bundleName + ". Error id is " + messageid;
        }
        return msg;
    }

    public static String get(Enum<?> messageid) {
        // A one-element array holding null, not an empty array, so formatting always runs.
        return get(messageid, new Object[]{null});
    }

    public static String get(Enum<?> messageid, Object... args) {
        return getInstance().getFormattedMessage(messageid.name(), args);
    }
}
