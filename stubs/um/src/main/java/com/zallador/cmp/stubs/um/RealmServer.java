// Stand-in for the messaging server: a realm server on localhost that serves the realms of a data file to the stand-in client library (com.pcbsys.nirvana.* in this module).
package com.zallador.cmp.stubs.um;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Each line of the data file is "HOST KIND FIELDS...": the realm reached as nsp://HOST:PORT. A
 * client sends "CONNECT\tHOST\tUSER\tPASSWORD"; the server answers with the realm's lines (without
 * HOST, and without its "login USER PASSWORD" line), the line "connection session-PORT USER@ADDRESS"
 * of the client's own session (as a realm lists every client connection) and "END", or with
 * "ERR reason" when the data has no realm for HOST or the realm has a login the client did not
 * give. Then each "PING" is answered "PONG" until the client closes. The data file is read again
 * for every connect.
 */
public class RealmServer implements AutoCloseable {

	public static final int DEFAULT_PORT = 18700;

	private final ServerSocket serverSocket;
	private final Path dataFile;

	/**
	 * Usage: RealmServer DATAFILE [PORT]
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: RealmServer <data file> [port]");
			System.exit(2);
		}
		RealmServer server = new RealmServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		System.out.println("realm server stand-in on 127.0.0.1:" + server.getPort());
	}

	/**
	 * Listens on the loopback address; port 0 picks a free port.
	 */
	public RealmServer(Path dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "realm-server");
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "realm-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed: stop accepting
			}
		}
	}

	private void serve(Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String[] hello = String.valueOf(in.readLine()).split("\t", -1);
			if (hello.length != 4 || !hello[0].equals("CONNECT")) {
				out.println("ERR expected CONNECT");
				return;
			}
			String error = realm(hello[1], hello[2], hello[3], out);
			if (error != null) {
				out.println("ERR " + error);
				return;
			}
			out.println("connection session-" + socket.getPort() + " " + (hello[2].isEmpty() ? "anonymous" : hello[2])
					+ "@" + socket.getInetAddress().getHostAddress());
			out.println("END");
			for (String line = in.readLine(); line != null && !serverSocket.isClosed(); line = in.readLine()) {
				out.println(line.equals("PING") ? "PONG" : "ERR unknown request");
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Sends the realm's lines for host, or returns why not. */
	private String realm(String host, String user, String password, PrintWriter out) throws IOException {
		List<String> lines = new ArrayList<>();
		String login = null;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 2);
			if (f.length < 2 || f[0].startsWith("#") || !f[0].equals(host)) {
				continue;
			}
			if (f[1].startsWith("login ")) {
				login = f[1];
			} else {
				lines.add(f[1]);
			}
		}
		if (lines.isEmpty()) {
			return "no realm for host " + host;
		}
		if (login != null && !login.equals("login " + user + " " + password)) {
			return "not authorised: " + (user.isEmpty() ? "no user" : user);
		}
		lines.forEach(out::println);
		return null;
	}
}
