// Part of the stand-in for the broker server's client library: a client's connection to the stand-in server (com.zallador.cmp.stubs.broker.BrokerServer), which answers each request with the server's state from its data file.
package COM.activesw.api.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One request is one TCP connection: the client sends "user TAB password" and the server answers
 * "OK" and its state as properties, or "ERR message".
 */
final class ServerConnection {

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private boolean destroyed;

	ServerConnection(String hostPort, BrokerConnectionDescriptor descriptor) throws BrokerException {
		int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
		if (colon <= 0) {
			throw new BrokerException("not a host:port: '" + hostPort + "'");
		}
		host = hostPort.substring(0, colon);
		port = (int) number(hostPort.substring(colon + 1), "port");
		user = descriptor == null || descriptor.user == null ? "" : descriptor.user;
		password = descriptor == null || descriptor.password == null ? "" : descriptor.password;
	}

	/** The server's state as it is now, key by key. */
	Map<String, String> state() throws BrokerException {
		if (destroyed) {
			throw new BrokerException("the client has been destroyed");
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 5000);
			socket.setSoTimeout(10000);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(user + "\t" + password + "\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String status = in.readLine();
			if (!"OK".equals(status)) {
				throw new BrokerException(status == null ? "no answer from " + host + ":" + port
						: status.substring(status.indexOf(' ') + 1));
			}
			Properties answer = new Properties();
			answer.load(in);
			Map<String, String> state = new HashMap<String, String>();
			for (String key : answer.stringPropertyNames()) {
				state.put(key, answer.getProperty(key).trim());
			}
			return state;
		} catch (IOException e) {
			throw new BrokerException("cannot reach the broker server at " + host + ":" + port + ": " + e.getMessage());
		}
	}

	void destroy() {
		destroyed = true;
	}

	static String value(Map<String, String> state, String key) throws BrokerException {
		String value = state.get(key);
		if (value == null) {
			throw new BrokerException("the server has no '" + key + "'");
		}
		return value;
	}

	/** The comma-separated names under key, none when it is absent. */
	static List<String> list(Map<String, String> state, String key) {
		List<String> names = new ArrayList<String>();
		for (String name : state.getOrDefault(key, "").split(",")) {
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		return names;
	}

	static long number(String text, String name) throws BrokerException {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			throw new BrokerException("'" + name + "' is not a number: '" + text + "'");
		}
	}
}
