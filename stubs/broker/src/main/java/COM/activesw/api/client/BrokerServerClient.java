// Stand-in for the broker server's client library: a client of the broker server itself (its brokers, version and server-wide stats).
package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BrokerServerClient {

	private final ServerConnection connection;

	/** desc may be null: then no user is sent. */
	public BrokerServerClient(String hostPort, BrokerConnectionDescriptor desc) throws BrokerException {
		connection = new ServerConnection(hostPort, desc);
	}

	public BrokerEvent getActiveProcessInfo() throws BrokerException {
		return new BrokerEvent(connection.state(), "server.");
	}

	public BrokerInfo[] getBrokers() throws BrokerException {
		Map<String, String> state = connection.state();
		List<BrokerInfo> brokers = new ArrayList<BrokerInfo>();
		for (String name : ServerConnection.list(state, "brokers")) {
			brokers.add(new BrokerInfo(state, name));
		}
		return brokers.toArray(new BrokerInfo[0]);
	}

	public String getVersion() throws BrokerException {
		return ServerConnection.value(connection.state(), "server.version");
	}

	public String getHostName() throws BrokerException {
		return ServerConnection.value(connection.state(), "server.hostName");
	}

	/** The port the stand-in server listens on. */
	public int getActivePort() throws BrokerException {
		return (int) ServerConnection.number(ServerConnection.value(connection.state(), "server.activePort"), "server.activePort");
	}

	public BrokerEvent getUsageStats() throws BrokerException {
		return new BrokerEvent(connection.state(), "server.usagestats.");
	}

	public BrokerEvent getStats() throws BrokerException {
		return new BrokerEvent(connection.state(), "server.stats.");
	}

	public BrokerEvent getStorageStats() throws BrokerException {
		return new BrokerEvent(connection.state(), "server.storagestats.");
	}

	public BrokerSSLStatus getSSLStatus() throws BrokerException {
		return new BrokerSSLStatus(connection.state());
	}

	public void destroy() throws BrokerException {
		connection.destroy();
	}
}
