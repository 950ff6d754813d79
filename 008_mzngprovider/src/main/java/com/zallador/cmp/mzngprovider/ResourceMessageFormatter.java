package com.zallador.cmp.mzngprovider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class to retrieve values from the resource bundle and do a formatted
 * replacement if replacement strings are provided.
 *
 */
public class ResourceMessageFormatter {
    /**
     * One shared instance is created eagerly; the bundle itself is loaded lazily on first use.
     */
    private static final ResourceMessageFormatter instance = new ResourceMessageFormatter();

    private static final String bundleName = "com.zallador.cmp.mzng.messages";
    private ResourceBundle resbundle;

    private ResourceMessageFormatter() {
    }

    /**
     * Get the singleton ResourceMessageFormatter instance.
     * @return instance of the singleton ResourceMessageFormatter.
     */
    public static ResourceMessageFormatter getInstance() {
        return instance;
    }

    /**
     * Get the resource bundle. If not already created, create resource bundle.
     * @return
     *        resource bundle for this class. returns null if bundle creation fails.
     */
    public ResourceBundle getResbundle() {
        // While loading keeps failing, resbundle stays null and each call tries to load it again.
        if (resbundle == null)
            resbundle = createResBundle();
        return resbundle;
    }

    /*
     * Does the resource bundle creation and prints the error in case of failure.
     */
    private synchronized ResourceBundle createResBundle() {
        // The null check is repeated inside the synchronized method so only one load happens when
        // several threads race past the check in getResbundle.
        if (resbundle == null)
            try {
                resbundle = ResourceBundle.getBundle(getBundleName());
            } catch (Exception e) {
                System.err.println("Failed to create resource bundle " + getBundleName());
                e.printStackTrace();
            }
        return resbundle;
    }

    /**
     * Get the name of the bundle which is used by this instance
     * of ResourceMessageFormatter to read the resource bundle.
     * @return bundle name used by this class.
     */
    public String getBundleName() {
        return bundleName;
    }

    /**
     * Uses the messageid as the key and then finds the corresponding
     * message from the resource bundle.
     * @param messageid
     *       The key to be used in the resource bundle.
     * @return
     *       text identified by the key.
     */
    public String getFormattedMessage(String messageid) {
        return getFormattedMessage(messageid, null);
    }

    /**
     * Uses the messageid as the key and then finds the corresponding
     * message from the resource bundle. Will then use the formatting string
     * and replace the parameters by those provided.
     *
     * @param messageid
     *       The key to be used in the resource bundle.
     * @param args
     *       parameters to be used for formatted string replacement.
     * @return
     *       message from the resource bundle formatted with the replacement
     *       parameters provided.
     */
    public String getFormattedMessage(String messageid, Object[] args) {
        String msg = null;
        // This method never throws for unknown keys or a missing bundle; it returns a text naming
        // the key instead.
        if (getResbundle() != null) {
            try {
                msg = getResbundle().getString(messageid);
            } catch (MissingResourceException e) {
                msg = getClass().getName() + ": Unknown error. No value defined for key " + messageid + " in bundle " + bundleName;
            }
            // A null args array skips MessageFormat, so a placeholder stays literal: "Invalid
            // response from server: {0}" is returned unchanged.
            if (args != null)
                msg = MessageFormat.format(msg, args);
        } else {
            msg = getClass().getName() + " Can't find resource bundle " + bundleName + ". Error id is " + messageid;
        }
        return msg;
    }

	/**
	 * Helper that takes care of the singleton pointer and does only translate the passed
     * messageid to its corresponding value.
	 * */
	public static String get(Enum<?> messageid) {
		// Passing a one-element array holding null keeps args non-null, so every message goes
		// through MessageFormat; a "{0}" would come out as "null", and single quotes in bundle
		// text act as MessageFormat quoting.
		return get(messageid, new Object[]{null});
	}

	/**
	 * This enhancement of the public function above takes care of the singleton
	 * pointer.
	 * a nice way to use this is:
	 *  ResourceMessageFormatter.get(MZNGErrorKeys.CMPMNGE0008).
	 *
	 * @param messageid The id of the message that should be returned after translation.
	 * @param args the arguments that should be passed to the MessageFormat
	 * @return the translated message.
	 */
	public static String get(Enum<?> messageid, Object... args) {
		// The enum constant's name() is the bundle key, so constant names must match bundle keys
		// exactly.
		return getInstance().getFormattedMessage(messageid.name(), args);
	}

    /** 
     * Prints the source of an enum with one constant per key of the resource bundle,
     * each carrying the key's message.
     */
    @SuppressWarnings({ "hiding", "rawtypes", "unchecked" })
    private void generateClass(String name) {
        StringBuilder sb = new StringBuilder();
        appendComment(sb, "Generated by " + getClass().getName());
        sb.append("package " + getClass().getPackage().getName() + ";\n\n");
        
        // The name is used both as the enum type name and as the constructor name in the generated
        // source.
        
        sb.append("public enum " + name + " {\n\n");
        Enumeration keys = getInstance().getResbundle().getKeys();
        // sorted so the keys are always generated in the same order
        List<String> sortedKeyList = new ArrayList<String>();
        while(keys.hasMoreElements()){
            String string = (String)keys.nextElement();
            sortedKeyList.add(string);
        }
        // ResourceBundle.getKeys gives no fixed order, so sorting keeps the generated constants in
        // the same order on every run.
        Collections.sort(sortedKeyList);
        ListIterator<String> li = sortedKeyList.listIterator();
        while (li.hasNext()) {
            String next = li.next();
            // No args are passed, so placeholders such as {0} are copied into the generated text
            // unformatted.
            String formattedNext = getInstance().getFormattedMessage(next);
            appendJavaDocComment(sb, formattedNext.replace("\\", "&#92;").replace("*/", "*&#47;"), "\t");
            sb.append("\t" + next + "(\"" + formattedNext.replace("\\", "\\\\").replace("\"", "\\\"") + "\")");
            // Only the last constant ends with a semicolon; all earlier ones end with a comma.
            if (li.hasNext()) {
                sb.append(",\n");
            } else {
                sb.append(";\n");
            }
        }
        sb.append("\n\t@SuppressWarnings(\"unused\")");
        sb.append("\n\tprivate String val;");
        sb.append("\n\n\tprivate " + name + "(String aMessage){\n");
        sb.append("\t\tval = aMessage;\n");
        sb.append("\t}\n");
        sb.append("}");
        System.out.println(sb.toString());
    }

    void appendComment(StringBuilder sb, String comment) {
        sb.append("/* ");
        sb.append(comment);
        sb.append(" */\n");
    }
    void appendJavaDocComment(StringBuilder sb, String comment, String indent) {
        sb.append(indent + "/** ");
        sb.append(comment);
        sb.append(" */\n");
    }
    
    /**
     * The generated enum source is written to standard output.
     */
    public static void main(String[] args) {
        // prints the generated MZNGErrorKeys source
        getInstance().generateClass("MZNGErrorKeys");
    }
}
