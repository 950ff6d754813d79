// Stand-in for the broker server (and its monitor): answers the stand-in client library's requests with the server's state, read from a data file, on localhost.
package com.zallador.cmp.stubs.broker;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Each request is one connection: the client sends "user TAB password", the server answers "OK"
 * and its state as properties, or "ERR message". The data file is read again for every request.
 * When it sets auth.user, requests must carry that user and auth.password. The main port answers
 * every key but auth.* and monitor.*, plus server.activePort; when the file sets monitor.port, that
 * port answers the monitor.* keys, without a user. The keys are described in the example data
 * file, stubs/broker/broker.properties.
 */
public class BrokerServer implements Closeable {

	public static final int DEFAULT_PORT = 18300;

	private final Path dataFile;
	private final ServerSocket server;
	private final ServerSocket monitor;

	/**
	 * Usage: BrokerServer DATAFILE [PORT]
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: BrokerServer <data file> [port]");
			System.exit(2);
		}
		BrokerServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		System.out.println("broker server stand-in on 127.0.0.1:" + server.getPort()
				+ (server.getMonitorPort() < 0 ? "" : ", monitor on 127.0.0.1:" + server.getMonitorPort()));
	}

	/**
	 * Starts the server on the loopback address; port 0 (here or as monitor.port) picks a free port.
	 */
	public static BrokerServer start(Path dataFile, int port) throws IOException {
		return new BrokerServer(dataFile, port);
	}

	private BrokerServer(Path dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		String monitorPort = load(dataFile).getProperty("monitor.port");
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.monitor = monitorPort == null ? null
				: new ServerSocket(Integer.parseInt(monitorPort.trim()), 50, InetAddress.getLoopbackAddress());
		serve(server, false);
		if (monitor != null) {
			serve(monitor, true);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** -1 when the data file sets no monitor.port. */
	public int getMonitorPort() {
		return monitor == null ? -1 : monitor.getLocalPort();
	}

	private void serve(ServerSocket socket, boolean isMonitor) {
		new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					answer(client, isMonitor);
				} catch (IOException e) {
					// closed, or the client went away
				}
			}
		}, "broker stand-in " + socket.getLocalPort()).start();
	}

	private void answer(Socket client, boolean isMonitor) throws IOException {
		client.setSoTimeout(10000);
		String[] request = (new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))
				.readLine() + "\t").split("\t", -1);
		Properties data = load(dataFile);
		Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
		String user = data.getProperty("auth.user", "").trim();
		if (!isMonitor && !user.isEmpty()
				&& !(user.equals(request[0]) && data.getProperty("auth.password", "").trim().equals(request[1]))) {
			out.write("ERR the server refuses user '" + request[0] + "' with this password\n");
		} else {
			Properties answer = new Properties();
			for (String key : data.stringPropertyNames()) {
				if (isMonitor ? key.startsWith("monitor.") : !key.startsWith("auth.") && !key.startsWith("monitor.")) {
					answer.setProperty(key, data.getProperty(key));
				}
			}
			if (!isMonitor) {
				answer.setProperty("server.activePort", String.valueOf(getPort()));
			}
			out.write("OK\n");
			answer.store(out, null);
		}
		out.flush();
	}

	static Properties load(Path dataFile) throws IOException {
		Properties data = new Properties();
		try (InputStream in = Files.newInputStream(dataFile)) {
			data.load(in);
		}
		return data;
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (monitor != null) {
			monitor.close();
		}
	}
}
