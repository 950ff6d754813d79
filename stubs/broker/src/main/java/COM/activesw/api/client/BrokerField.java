// Stand-in for the broker server's client library: one field of an event, its type and value.
package COM.activesw.api.client;

public class BrokerField {

	public static final int STRING = 0;
	public static final int LONG = 4;
	public static final int BOOLEAN = 33;

	public int type;
	public Object value;

	/** true and false are booleans, whole numbers longs, anything else a string. */
	BrokerField(String text) {
		if (text.equals("true") || text.equals("false")) {
			type = BOOLEAN;
			value = Boolean.valueOf(text);
			return;
		}
		try {
			value = Long.valueOf(text);
			type = LONG;
		} catch (NumberFormatException e) {
			value = text;
			type = STRING;
		}
	}
}
