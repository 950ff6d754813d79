// Stand-in for the broker server's client library: what a broker holds about one of its clients.
package COM.activesw.api.client;

import java.util.Map;

public class BrokerClientInfo {

	public String client_id;
	public String client_group;
	public String app_name;
	public boolean can_share_state;
	public int state_share_limit;
	public String shared_event_ordering;
	public boolean forced_reconnect;
	public boolean ack_volatile;
	public String client_storage;
	public String client_lifecycle;
	public long high_pub_seqn;
	/** One element per open session; the stand-in knows only their count. */
	public Object[] sessions;

	/** Read from the keys under prefix, e.g. broker.B1.client.c1. */
	BrokerClientInfo(Map<String, String> state, String prefix, String id) throws BrokerException {
		client_id = id;
		client_group = state.get(prefix + "client_group");
		app_name = state.get(prefix + "app_name");
		can_share_state = Boolean.parseBoolean(state.get(prefix + "can_share_state"));
		state_share_limit = (int) ServerConnection.number(state.getOrDefault(prefix + "state_share_limit", "0"), "state_share_limit");
		shared_event_ordering = state.get(prefix + "shared_event_ordering");
		forced_reconnect = Boolean.parseBoolean(state.get(prefix + "forced_reconnect"));
		ack_volatile = Boolean.parseBoolean(state.get(prefix + "ack_volatile"));
		client_storage = state.get(prefix + "client_storage");
		client_lifecycle = state.get(prefix + "client_lifecycle");
		high_pub_seqn = ServerConnection.number(state.getOrDefault(prefix + "high_pub_seqn", "0"), "high_pub_seqn");
		sessions = new Object[(int) ServerConnection.number(state.getOrDefault(prefix + "sessions", "0"), "sessions")];
	}
}
