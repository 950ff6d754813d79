// Stand-in for the broker server's client library: an administrative client of one broker (its clients, document types, territory and gateways).
package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers from the keys broker.NAME.* of the server's state; territories and their forward queues
 * are worked out from the brokers' broker.NAME.territory keys.
 */
public class BrokerAdminClient {

	private final ServerConnection connection;
	private final String brokerName;
	private final String prefix;

	private BrokerAdminClient(ServerConnection connection, String brokerName) {
		this.connection = connection;
		this.brokerName = brokerName;
		this.prefix = "broker." + brokerName + ".";
	}

	/** Fails for a server that cannot be reached, refuses the user, or has no such broker. */
	public static BrokerAdminClient newOrReconnectAdmin(String hostPort, String brokerName, String clientId,
			String clientGroup, String appName, BrokerConnectionDescriptor desc) throws BrokerException {
		// This stub uses only hostPort, brokerName and desc, and ignores clientId, clientGroup and
		// appName without registering any client on the broker; the library's call creates or
		// reconnects an admin client under that client id in that client group.
		BrokerAdminClient client = new BrokerAdminClient(new ServerConnection(hostPort, desc), brokerName);
		client.state();
		return client;
	}

	/** The server's state; fails when the broker is gone. */
	private Map<String, String> state() throws BrokerException {
		Map<String, String> state = connection.state();
		if (!ServerConnection.list(state, "brokers").contains(brokerName)) {
			throw new BrokerException("the server has no broker '" + brokerName + "'");
		}
		return state;
	}

	private static String named(List<String> names, String name, String what) throws BrokerException {
		if (!names.contains(name)) {
			throw new BrokerException("unknown " + what + " '" + name + "'");
		}
		return name;
	}

	public void ping() throws BrokerException {
		state();
	}

	public void destroy() throws BrokerException {
		connection.destroy();
	}

	public String getBrokerName() throws BrokerException {
		state();
		return brokerName;
	}

	public String getBrokerDescription() throws BrokerException {
		return state().getOrDefault(prefix + "description", "");
	}

	public BrokerEvent getBrokerStats() throws BrokerException {
		return new BrokerEvent(state(), prefix + "stats.");
	}

	public String[] getClientIds() throws BrokerException {
		return ServerConnection.list(state(), prefix + "clients").toArray(new String[0]);
	}

	public BrokerEvent getClientStatsById(String id) throws BrokerException {
		return getClientStatsByIds(new String[] { id })[0];
	}

	/** In the order of ids. */
	public BrokerEvent[] getClientStatsByIds(String[] ids) throws BrokerException {
		Map<String, String> state = state();
		List<String> clients = ServerConnection.list(state, prefix + "clients");
		BrokerEvent[] stats = new BrokerEvent[ids.length];
		for (int i = 0; i < ids.length; i++) {
			stats[i] = new BrokerEvent(state, prefix + "client." + named(clients, ids[i], "client") + ".stats.");
		}
		return stats;
	}

	public BrokerClientInfo getClientInfoById(String id) throws BrokerException {
		return getClientInfosById(new String[] { id })[0];
	}

	/** In the order of ids; null ids means all clients. */
	public BrokerClientInfo[] getClientInfosById(String[] ids) throws BrokerException {
		Map<String, String> state = state();
		List<String> clients = ServerConnection.list(state, prefix + "clients");
		String[] wanted = ids == null ? clients.toArray(new String[0]) : ids;
		BrokerClientInfo[] infos = new BrokerClientInfo[wanted.length];
		for (int i = 0; i < wanted.length; i++) {
			infos[i] = new BrokerClientInfo(state, prefix + "client." + named(clients, wanted[i], "client") + ".", wanted[i]);
		}
		return infos;
	}

	public String[] getScopeNames() throws BrokerException {
		return ServerConnection.list(state(), prefix + "scopes").toArray(new String[0]);
	}

	public String[] getEventTypeNames(String scope) throws BrokerException {
		Map<String, String> state = state();
		named(ServerConnection.list(state, prefix + "scopes"), scope, "scope");
		return ServerConnection.list(state, prefix + "scope." + scope).toArray(new String[0]);
	}

	public BrokerEvent getEventTypeStats(String eventTypeName) throws BrokerException {
		Map<String, String> state = state();
		List<String> types = new ArrayList<String>();
		for (String scope : ServerConnection.list(state, prefix + "scopes")) {
			types.addAll(ServerConnection.list(state, prefix + "scope." + scope));
		}
		return new BrokerEvent(state, prefix + "type." + named(types, eventTypeName, "document type") + ".");
	}

	private String territory(Map<String, String> state) throws BrokerException {
		String territory = state.get(prefix + "territory");
		if (territory == null || territory.isEmpty()) {
			throw new BrokerException("broker '" + brokerName + "' is in no territory");
		}
		return territory;
	}

	/** The brokers of this broker's territory, itself included. */
	public BrokerInfo[] getBrokersInTerritory() throws BrokerException {
		Map<String, String> state = state();
		String territory = territory(state);
		List<BrokerInfo> brokers = new ArrayList<BrokerInfo>();
		for (String name : ServerConnection.list(state, "brokers")) {
			BrokerInfo info = new BrokerInfo(state, name);
			if (territory.equals(info.territory_name)) {
				brokers.add(info);
			}
		}
		return brokers.toArray(new BrokerInfo[0]);
	}

	/**
	 * brokers[i] for each other broker of the territory: its brokerName and brokerHost, and the
	 * fields of the forward queue to it, broker.NAME.forward.OTHER.*.
	 */
	public BrokerEvent getTerritoryStats() throws BrokerException {
		Map<String, String> state = state();
		Map<String, String> fields = new HashMap<String, String>();
		int i = 0;
		for (BrokerInfo other : getBrokersInTerritory()) {
			if (other.broker_name.equals(brokerName)) {
				continue;
			}
			String element = "brokers[" + i++ + "].";
			String forward = prefix + "forward." + other.broker_name + ".";
			for (Map.Entry<String, String> e : state.entrySet()) {
				if (e.getKey().startsWith(forward)) {
					fields.put(element + e.getKey().substring(forward.length()), e.getValue());
				}
			}
			fields.put(element + "brokerName", other.broker_name);
			fields.put(element + "brokerHost", other.broker_host);
		}
		return new BrokerEvent(fields, "");
	}

	public BrokerTerritoryGatewayInfo[] getLocalTerritoryGateways() throws BrokerException {
		Map<String, String> state = state();
		territory(state);
		List<BrokerTerritoryGatewayInfo> gateways = new ArrayList<BrokerTerritoryGatewayInfo>();
		for (String remote : ServerConnection.list(state, prefix + "gateways")) {
			String gateway = prefix + "gateway." + remote + ".";
			gateways.add(new BrokerTerritoryGatewayInfo(remote, !"false".equals(state.get(gateway + "is_local")),
					!"false".equals(state.get(gateway + "is_complete"))));
		}
		return gateways.toArray(new BrokerTerritoryGatewayInfo[0]);
	}

	public BrokerEvent getTerritoryGatewayStats(String remoteTerritoryName) throws BrokerException {
		Map<String, String> state = state();
		named(ServerConnection.list(state, prefix + "gateways"), remoteTerritoryName, "gateway to territory");
		return new BrokerEvent(state, prefix + "gateway." + remoteTerritoryName + ".");
	}
}
