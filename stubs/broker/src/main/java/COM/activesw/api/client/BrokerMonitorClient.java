// Stand-in for the broker server's client library: a client of the broker monitor, which answers on its own port.
package COM.activesw.api.client;

public class BrokerMonitorClient {

	private final ServerConnection connection;

	public BrokerMonitorClient(String hostPort) throws BrokerException {
		connection = new ServerConnection(hostPort, null);
	}

	public String getVersion() throws BrokerException {
		return ServerConnection.value(connection.state(), "monitor.version");
	}

	public void destroy() throws BrokerException {
		connection.destroy();
	}
}
