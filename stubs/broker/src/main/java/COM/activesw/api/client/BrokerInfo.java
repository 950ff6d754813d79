// Stand-in for the broker server's client library: a broker of the server, its host and its territory.
package COM.activesw.api.client;

import java.util.Map;

public class BrokerInfo {

	public String broker_name;
	public String broker_host;
	/** null when the broker is in no territory. */
	public String territory_name;

	BrokerInfo(Map<String, String> state, String name) {
		broker_name = name;
		broker_host = state.getOrDefault("broker." + name + ".host", state.get("server.hostName"));
		territory_name = state.get("broker." + name + ".territory");
	}
}
