// Stand-in for the broker server's client library: the server's SSL status.
package COM.activesw.api.client;

import java.util.Map;

public class BrokerSSLStatus {

	public int status;
	public int level;
	public String error_string;

	BrokerSSLStatus(Map<String, String> state) throws BrokerException {
		status = (int) ServerConnection.number(state.getOrDefault("server.ssl.status", "0"), "server.ssl.status");
		level = (int) ServerConnection.number(state.getOrDefault("server.ssl.level", "0"), "server.ssl.level");
		error_string = state.getOrDefault("server.ssl.error_string", "");
	}
}
