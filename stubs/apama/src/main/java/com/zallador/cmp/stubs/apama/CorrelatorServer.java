// Stand-in for the event correlator's HTTP management interface: serves its info and status documents, built from a data file, on localhost.
package com.zallador.cmp.stubs.apama;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Answers GET /correlator/status with the correlator's counters and GET /correlator/info with its
 * child instances, section by section. The data file is read again for every request, so edits show
 * at once. Its keys:
 * <ul>
 * <li>status.COUNTER=VALUE: a counter of the status document;</li>
 * <li>SECTION=NAME1,NAME2: the instances of a section of the info document, in order;</li>
 * <li>SECTION.NAME.PROP=VALUE: a value of one instance (NAME may hold dots).</li>
 * </ul>
 * Info sections: eventTypes, timers, containerTypes, monitors, javaApplications, aggregates,
 * contexts, receivers, pluginReceivers. Any other path answers 404.
 */
public class CorrelatorServer {

	public static final int DEFAULT_PORT = 18200;

	static final String[] SECTIONS = { "eventTypes", "timers", "containerTypes", "monitors", "javaApplications",
			"aggregates", "contexts", "receivers", "pluginReceivers" };

	/**
	 * Usage: CorrelatorServer DATAFILE [PORT]
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: CorrelatorServer <data file> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		HttpServer server = start(Paths.get(args[0]), port);
		System.out.println("correlator stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Starts the server on the loopback address; port 0 picks a free port.
	 */
	public static HttpServer start(Path dataFile, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, dataFile));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path dataFile) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		if ("GET".equals(exchange.getRequestMethod())) {
			if (path.equals("/correlator/status")) {
				body = status(load(dataFile));
			} else if (path.equals("/correlator/info")) {
				body = info(load(dataFile));
			}
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				body == null ? "text/plain; charset=UTF-8" : "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Properties load(Path dataFile) throws IOException {
		Properties data = new Properties();
		try (InputStream in = Files.newInputStream(dataFile)) {
			data.load(in);
		}
		return data;
	}

	static String status(Properties data) {
		StringBuilder xml = new StringBuilder("<map name=\"status\">");
		for (Map.Entry<String, String> e : sorted(data, "status.").entrySet()) {
			prop(xml, e.getKey(), e.getValue());
		}
		return xml.append("</map>").toString();
	}

	static String info(Properties data) {
		StringBuilder xml = new StringBuilder("<map name=\"correlatorInfo\">");
		for (String section : SECTIONS) {
			xml.append("<list name=\"").append(section).append("\">");
			for (String name : data.getProperty(section, "").split(",")) {
				name = name.trim();
				if (name.isEmpty()) {
					continue;
				}
				// the name comes first: the provider takes the first prop called "name"
				xml.append("<map>");
				prop(xml, "name", name);
				for (Map.Entry<String, String> e : sorted(data, section + "." + name + ".").entrySet()) {
					prop(xml, e.getKey(), e.getValue());
				}
				xml.append("</map>");
			}
			xml.append("</list>");
		}
		return xml.append("</map>").toString();
	}

	/**
	 * The entries whose key starts with prefix and has no further dot, by the rest of the key.
	 */
	private static Map<String, String> sorted(Properties data, String prefix) {
		Map<String, String> found = new TreeMap<String, String>();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0) {
				found.put(key.substring(prefix.length()), data.getProperty(key).trim());
			}
		}
		return found;
	}

	private static void prop(StringBuilder xml, String name, String value) {
		xml.append("<prop name=\"").append(escape(name)).append("\">").append(escape(value)).append("</prop>");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
