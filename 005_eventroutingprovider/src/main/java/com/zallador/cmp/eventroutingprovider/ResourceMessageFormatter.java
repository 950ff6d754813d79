package com.zallador.cmp.eventroutingprovider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This is an eagerly created singleton that maps enum keys to bundle messages. Failures become
 * message text rather than exceptions.
 */
public class ResourceMessageFormatter {

	private static final ResourceMessageFormatter instance = new ResourceMessageFormatter();
	
	private static final String bundleName = "com.zallador.cmp.eventrouting.messages";
	
	private ResourceBundle resbundle;
	
	private ResourceMessageFormatter()
	{
		super();
	}
	
	public static ResourceMessageFormatter getInstance()
	{
		return instance;
	}
	
	public ResourceBundle getResbundle() {
		// If loading fails, resbundle stays null, so every later call tries to load the bundle
		// again.
		if (resbundle == null) {
			resbundle = createResBundle();
		}
		return resbundle;
	}
	
	/**
	 * Get the resource bundle.
	 * 
	 * @see #getBundleName()
	 * @return The resource bundle, or null if it could not be loaded.
	 */
	private synchronized ResourceBundle createResBundle() {
		// The second null check inside the synchronized method makes concurrent first callers load
		// the bundle only once.
		if (resbundle == null) {
			try {
				resbundle = ResourceBundle.getBundle(getBundleName());
			} catch (Exception e) {
				System.err.println("Failed to create resource bundle " + getBundleName());
				e.printStackTrace();
			}
		}
		return resbundle;
	}
	
	/**
	 * Get the base name of the resource bundle.
	 * 
	 * @return The name of the resource bundle.
	 */
	public String getBundleName() {
		return ResourceMessageFormatter.bundleName;
	}
	
	/**
	 * Get a message from the resource bundle without formatting it.
	 * <p>
	 * The key will be get from the bundle returned by {@link #getBundleName()}.
	 * <p>
	 * On error an appropriate message will be returned instead of a thrown exception.
	 * 
	 * @param messageid
	 *            The message id.
	 * @return The message.
	 */
	public String getFormattedMessage(String messageid) {
		return getFormattedMessage(messageid, null);
	}

	/**
	 * Get a formatted message from the resource bundle.
	 * <p>
	 * The key will be get from the bundle returned by {@link #getBundleName()}.
	 * <p>
	 * On error an appropriate message will be returned instead of a thrown exception.
	 * 
	 * @param messageid
	 *            The message id.
	 * @param args
	 *            The arguments to fill in, or null to skip formatting.
	 * @return The formatted message.
	 * @see MessageFormat#format(String, Object[])
	 */
	public String getFormattedMessage(String messageid, Object[] args) {
		String msg = null;

		if (getResbundle() != null) {
			try {
				msg = getResbundle().getString(messageid);
			} catch (MissingResourceException e) {
				msg = this.getClass().getName() + ": Unknown error. No value defined for key " + messageid + " in bundle "
				    + getBundleName();
			}
			// With null args the text is returned verbatim. With args, MessageFormat treats
			// apostrophes as quotes: "Can't {0}" drops the apostrophe and leaves {0} unreplaced.
			if (args != null) {
				msg = MessageFormat.format(msg, args);
			}

		} else {
			// Arguments are ignored when the bundle cannot be loaded.
			msg = new StringBuilder().append(this.getClass().getName()).append(" Can't find resource bundle ").append(bundleName)
			    .append(". Error id is ").append(messageid).toString();
		}

		return msg;
	}
	
	/**
	 * Returns a formatted message (resource string) using the specified message ID and no arguments.
	 * <p>
	 * Get a formatted message from the resource bundle.
	 * <p>
	 * The key will be get from the bundle returned by {@link #getBundleName()}.
	 * <p>
	 * On error an appropriate message will be returned instead of a thrown exception.
	 * 
	 * @param messageid
	 *            Defines the message string to return
	 * @return A formatted message (resource string)
	 */
	public static String get(Enum<?> messageid) {
		// An array holding one null is passed instead of null, so formatting always runs. "Invalid
		// response from server: {0}" becomes "Invalid response from server: null".
		return get(messageid, new Object[]{null});
	}
	
	/**
	 * Returns a formatted message (resource string) using the specified message ID and the specified
	 * arguments.
	 * <p>
	 * Get a formatted message from the resource bundle.
	 * <p>
	 * The key will be get from the bundle returned by {@link #getBundleName()}.
	 * <p>
	 * On error an appropriate message will be returned instead of a thrown exception.
	 * 
	 * @param messageid
	 *            Defines the message string to return
	 * @param args
	 *            The arguments to fill in
	 * @return A formatted message (resource string)
	 */
	public static String get(Enum<?> messageid, Object... args)
	{
		// The enum name is the bundle key. A call with only a key resolves to the one-argument
		// overload above, not this varargs form.
		return getInstance().getFormattedMessage(messageid.name(),args);
	}
	
	/**
	 * Generates the source of an enum out of the keys and messages of the resource bundle
	 * and prints it to standard out.
	 * 
	 * @param name The name Of the resulting java class
	 */
	private void generateClass(String name) {

		// The enum source is built from the bundle and printed to standard out. Messages are
		// fetched unformatted, so {0} stays literal, and their backslashes and double quotes are
		// escaped when they are inserted into string literals.
		StringBuilder sb = new StringBuilder();

		appendComment(sb, "Generated by " + this.getClass().getName());
		sb.append("package " + getClass().getPackage().getName() + ";\n\n");
		sb.append("public enum " + name + " {\n\n");

		Enumeration<String> keys = getInstance().getResbundle().getKeys();
		List<String> sortedKeyList = new ArrayList<String>();

		while (keys.hasMoreElements()) {
			String string = keys.nextElement();
			sortedKeyList.add(string);
		}
		// Constants are emitted in lexical key order, not in the order of the bundle file.
		Collections.sort(sortedKeyList);

		ListIterator<String> li = sortedKeyList.listIterator();

		while (li.hasNext()) {
			String next = li.next();

			String formattedNext = getInstance().getFormattedMessage(next);

			appendJavaDocComment(sb, formattedNext.replace("\\", "&#92;").replace("*/", "*&#47;"), "\t");
			sb.append("\t" + next + "(\"" + formattedNext.replace("\\", "\\\\").replace("\"", "\\\"") + "\")");
			// The last constant ends with ";" and all earlier ones end with ",".
			if (li.hasNext()) {
				sb.append(",\n");
			} else {
				sb.append(";\n");
			}
		}

		sb.append("\n\t@SuppressWarnings(\"unused\")"); // cause the private string is not used but needed 
		sb.append("\n\tprivate String val;");
		
		sb.append("\n\n\tprivate " + name + "(String aMessage){\n");
		sb.append("\t\tval = aMessage;\n");
		sb.append("\t}\n");

		sb.append("}");
		System.out.println(sb.toString());
	}

	/**
	 * Appends a code comment to the StringBuilder sb
	 * 
	 * @param sb
	 *            A string builder, that is filled with the code
	 * @param comment
	 *            The comment to surround with code-comment sequences
	 */
	void appendComment(StringBuilder sb, String comment) {
		sb.append("/* ");
		sb.append(comment);
		sb.append(" */\n");
	}

	/**
	 * Appends a Javadoc comment to the StringBuilder sb
	 * 
	 * @param sb
	 *            A string builder, that is filled with the code
	 * @param comment
	 *            The comment to surround with code-comment sequences
	 * @param indent
	 *            The indentation put before the comment
	 */
	void appendJavaDocComment(StringBuilder sb, String comment, String indent) {
		sb.append(indent + "/** ");
		sb.append(comment);
		sb.append(" */\n");
	}

	
	/**
	 * The message bundle must be loadable on the classpath for the generator to read its keys.
	 */
	public static void main(String[] args) {
		getInstance().generateClass("EventRoutingErrorKeys");
	}
	
}
