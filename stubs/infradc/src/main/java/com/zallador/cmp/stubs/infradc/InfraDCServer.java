// Stand-in for the infrastructure data collector: answers GET /infradc/rest/info on 127.0.0.1 with the XML document in a data file.
package com.zallador.cmp.stubs.infradc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves the collector's info document. The data file is read on every request, so edits show at
 * once; any other path answers 404, any other method 405.
 */
public class InfraDCServer {

	/** The path the provider reads the collector's info from. */
	public static final String INFO_PATH = "/infradc/rest/info";

	/** The port used when none is given. */
	public static final int DEFAULT_PORT = 18500;

	/**
	 * Starts the stand-in.
	 *
	 * @param dataFile the XML document to serve
	 * @param port the port on 127.0.0.1, 0 for a free one
	 * @return the running server; stop it with stop(0)
	 * @throws IOException if the port cannot be bound
	 */
	public static HttpServer start(Path dataFile, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, dataFile));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path dataFile) throws IOException {
		try {
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "method not allowed\n".getBytes());
			} else if (!INFO_PATH.equals(exchange.getRequestURI().getPath())) {
				send(exchange, 404, "text/plain", "not found\n".getBytes());
			} else {
				send(exchange, 200, "application/xml", Files.readAllBytes(dataFile));
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * @param args the data file, and optionally the port (default 18500)
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: InfraDCServer <data file> [port]");
			System.exit(2);
		}
		if (!Files.isReadable(Path.of(args[0]))) {
			System.err.println("cannot read data file " + args[0]);
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		HttpServer server = start(Path.of(args[0]), port);
		System.out.println("InfraDC stand-in on http://127.0.0.1:" + server.getAddress().getPort() + INFO_PATH + " serving " + args[0]);
	}
}
