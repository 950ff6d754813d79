// Stand-in for the broker server's client library: an event, a record of named fields; sequences of records are fields "name[i].field".
package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BrokerEvent {

	private final Map<String, String> fields = new TreeMap<String, String>();

	/** The entries of state under prefix, by the rest of their key. */
	BrokerEvent(Map<String, String> state, String prefix) {
		for (Map.Entry<String, String> e : state.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				fields.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
	}

	private String value(String name) throws BrokerException {
		String value = fields.get(name);
		if (value == null) {
			throw new BrokerException("the event has no field '" + name + "'");
		}
		return value;
	}

	public BrokerField getField(String name) throws BrokerException {
		return new BrokerField(value(name));
	}

	public long getLongField(String name) throws BrokerException {
		return ServerConnection.number(value(name), name);
	}

	public String getStringField(String name) throws BrokerException {
		return value(name);
	}

	public BrokerDate getDateField(String name) throws BrokerException {
		return BrokerDate.parse(value(name));
	}

	/** The records name[offset], name[offset+1], ... up to the first missing one; max -1 means all. */
	public BrokerEvent[] getStructSeqFieldAsEvents(String name, int offset, int max) throws BrokerException {
		List<BrokerEvent> events = new ArrayList<BrokerEvent>();
		for (int i = offset; max < 0 || i < offset + max; i++) {
			BrokerEvent event = new BrokerEvent(fields, name + "[" + i + "].");
			if (event.fields.isEmpty()) {
				break;
			}
			events.add(event);
		}
		return events.toArray(new BrokerEvent[0]);
	}
}
