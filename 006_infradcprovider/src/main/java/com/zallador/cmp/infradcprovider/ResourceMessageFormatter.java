package com.zallador.cmp.infradcprovider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 * Singleton instance that allows a String formatted using MessageFormat to be returned for a given resource bundle identifier. The formatting uses MessageFormat's
 * capability to fill in parameters e.g. myString={4} myOtherString.
 */
public class ResourceMessageFormatter {

	/**
	 * instance to be used to reference the singleton ResourceMessageFormatter class
	 * 
	 */
	private static final ResourceMessageFormatter instance = new ResourceMessageFormatter();
	
	/**
	 * String constant containing the bundle base name
	 * 
	 */
	private static final String bundleName = "com.zallador.cmp.infradc.messages";
	
	/**
	 * resource bundle from which messages will be obtained
	 * 
	 */
	private ResourceBundle resbundle;
	
	/**
	 * private constructor to prevent external instantiation
	 * 
	 */
	private ResourceMessageFormatter() {
		
	}
	
	/**
	 * @return instance of the ResourceMessageFormatter
	 */
	public static ResourceMessageFormatter getInstance() {
		// Created eagerly when the class loads; the bundle itself loads on first use.
		return instance;
	}

	/**
	 * 
	 * @return resource bundle for this instance.
	 */
	public ResourceBundle getResbundle() {
		// The check outside the lock skips locking once the bundle is loaded. createResBundle
		// checks again under the lock, so concurrent first calls load the bundle only once.
		if(resbundle == null) {
			resbundle = createResBundle();
		}
		return resbundle;
	}

	/**
	 *  attempt to create the resource bundle 
	 */
	private synchronized ResourceBundle createResBundle()  {
		if(resbundle == null) {
			// On failure resbundle stays null, so every later call tries to load again. Until one
			// succeeds, messages fall back to the "Can't find resource bundle" text.
			try {
				resbundle = ResourceBundle.getBundle(getBundleName());
			}catch (Exception e) {
				System.err.println("Failed to create resource bundle " + getBundleName());
				e.printStackTrace();
			}
		}
		return resbundle;
	}

	/**
	 * @return bundleName for this instance
	 */
	public String getBundleName() {
		return bundleName;
	}

	/**
	 * @return formatted message with no arguments for the message referenced in the ResourceBundle by the argument messageid
	 * @see #getFormattedMessage(String, Object[]) for the method that is called in this case
	 */
	public String getFormattedMessage(String messageid) {
		return getFormattedMessage(messageid, null);
	}
	
	
	
	/**
	 * @return the formatted message with the values for the replaceable values that match in key to the values of args 
	 * @param messageid is the string key that maps to a formatted String corresponding to a message in the ResourceBundle<br>
	 * @param args array of substitutable values 
	 */
	public String getFormattedMessage(String messageid, Object[] args) {
		String msg = null;
		if(getResbundle() != null) {
			try {
				// A missing key yields a text naming the key and the bundle instead of throwing.
				msg = getResbundle().getString(messageid);
			}catch (MissingResourceException e) {
				msg = getClass().getName()+": Unknown error. No value defined for key "+messageid+" in bundle "+getBundleName(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Formatting only runs when args is non-null. When it runs, {n} placeholders are
			// filled and single quotes act as MessageFormat escapes. When it is skipped, the text
			// is returned as written. The fallback text from the line above is formatted too.
			if(args != null) {
				msg = MessageFormat.format(msg, args);
			}
		}else { //no resource bundle
			msg = new StringBuilder().append( getClass().getName()).append( " Can't find resource bundle " ). //$NON-NLS-1$  //$NON-NLS-2$
				append(bundleName). //$NON-NLS-1$  //$NON-NLS-2$
				append(". Error id is "). //$NON-NLS-1$
				append(messageid).
				toString();
		}
		return msg;		
	}
	
	
	
	
	
	/**
	 * @param messageid the enum to be used to get the String from the resource bundle
	 * @return String from the resource bundle by the key of the enum name
	 * @see #getFormattedMessage(String, Object[]) for the methods called
	 */
	public static String get(Enum<?> messageid) {
		// This passes an array holding one null rather than a null array, so formatting always
		// runs. For example, if the bundle holds "Could not connect to url {0}.", get(CMPIDCE0020)
		// returns "Could not connect to url null."
		return get(messageid, new Object[]{null});
	}
	
	/**
	 * @param messageid the enum to be used to get the String from the resource bundle
	 * @param args array of Objects that are used to replace various keys in the string
	 * @return String from the resource bundle by the key of the enum name
	 * @see #getFormattedMessage(String, Object[]) for the methods called
	 */
	public static String get(Enum<?> messageid, Object... args) {
		// The enum constant's name is the bundle key. A call with only the enum argument binds to
		// the one-argument overload above, not to this one.
		return getInstance().getFormattedMessage(messageid.name(), args );
	}
	
	/**
	 * Prints the source of an enum holding every key of the bundle, sorted, with its message.
	 */
	private void generateClass(String name) {
		// Keys are sorted so the printed enum has a stable order. Texts are fetched without args,
		// so any {0} placeholders are printed literally.
		StringBuilder sb = new StringBuilder();
		appendComment(sb, "Generated by "+getClass().getName());
		sb.append("package "+getClass().getPackage().getName()+";\n\n");
		sb.append("public enum "+name +" {\n\n");
		// getKeys also returns keys inherited from parent bundles.
		Enumeration<String> keys = getInstance().getResbundle().getKeys();
		List<String> sortedKeyList = new ArrayList<>();
		while (keys.hasMoreElements()) {
			sortedKeyList.add(keys.nextElement());
		}
		Collections.sort(sortedKeyList);
		ListIterator<String> li = sortedKeyList.listIterator(); 
		while (li.hasNext()) {
			String next = li.next();
			String formattedNext = getInstance().getFormattedMessage(next);
			appendJavaDocComment(sb, formattedNext.replace("\\", "&#92;").replace("*/", "*&#47;"), "\t");
			sb.append("\t"+next+"(\""+formattedNext.replace("\\", "\\\\").replace("\"", "\\\"")+"\")" );
			// Every constant except the last ends with a comma; the last ends with a semicolon, as
			// enum syntax requires before the field.
			if(li.hasNext() ) sb.append(",\n");
			else sb.append(";\n");
		}
		sb.append("\n\t@SuppressWarnings(\"unused\")");
		sb.append("\n\tprivate String val;");
		sb.append("\n\n\tprivate "+name+"(String aMessage){\n");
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
	 * @param args ignored
	 */
	public static void main(String[] args) {
		
		// The enum source is printed to standard output and nothing is written to a file.
		getInstance().generateClass("InfraDCErrorKeys");
	}
	
}
