// Stand-in for the analytics server: its REST administration paths (login, product info, ping, system info, object counts, messaging settings) under its base path, from a data file, on localhost. Its web container's Catalina MBeans come from stubs/jmx's JmxServer.
package com.zallador.cmp.stubs.mzng;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data file (properties) says: base (the base path that the provider reads), user and password
 * (the server login), version, threads.peak, threads.current, memory.committed, memory.max,
 * memory.used, count.KEY (object counts by subtype, e.g. count.MASHUP=4), um.url (the messaging
 * realm's URL; without it the messaging settings answer 404) and jmx.port (the port of the JMX
 * agent with the Catalina MBeans, which the system info names). From version 10.4 on, ping, product
 * info and system info answer only under /mzservices/admin/ and the object counts not at all;
 * before it, only under /edge/api/rest/. Every path but the login wants the session cookie that a
 * good login sets.
 */
public class AnalyticsServer {

	public static final int DEFAULT_PORT = 18800;

	private static final String EDGE = "/edge/api/rest/";
	private static final String ADMIN = "/mzservices/admin/";

	private final Properties data;
	private final HttpServer http;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	/** Usage: AnalyticsServer DATAFILE [PORT] */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: AnalyticsServer <data file> [port]");
			System.exit(2);
		}
		AnalyticsServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		System.out.println("analytics server stand-in on http://127.0.0.1:" + server.getPort() + server.data.getProperty("base"));
	}

	/** Starts the stand-in on the loopback address; port 0 picks a free port. */
	public static AnalyticsServer start(Path dataFile, int port) throws Exception {
		Properties data = new Properties();
		try (InputStream in = Files.newInputStream(dataFile)) {
			data.load(in);
		}
		return new AnalyticsServer(data, port);
	}

	private AnalyticsServer(Properties data, int port) throws Exception {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(data.getProperty("base") + "/", this::answer);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(data.getProperty("base").length());
		boolean v104 = compareVersion(data.getProperty("version", "0"), "10.4") >= 0;
		int status = 200;
		String type = "application/xml;charset=UTF-8";
		String body;
		if (path.equals(EDGE + "UserManagerService/login")) {
			Map<String, String> query = query(exchange.getRequestURI());
			if (data.getProperty("user", "").equals(query.get("presto_username"))
					&& data.getProperty("password", "").equals(query.get("presto_password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
				body = "<string>Token is set</string>";
			} else {
				status = 401;
				body = "<string>Access denied</string>";
			}
		} else if (!hasSession(exchange)) {
			status = 401;
			body = "<string>Not logged in</string>";
		} else if (path.equals(v104 ? ADMIN + "ping" : EDGE + "MetaRepositoryService/ping")) {
			type = "text/plain";
			body = "Server is Live";
		} else if (path.equals(v104 ? ADMIN + "getproductinfo" : EDGE + "ManagementService/getProductInfo")) {
			body = "<productInfo><version>" + data.getProperty("version") + "</version></productInfo>";
		} else if (path.equals(v104 ? ADMIN + "getallsysteminfo" : EDGE + "ManagementService/getAllSystemInfo")) {
			body = systemInfo();
		} else if (!v104 && path.equals(EDGE + "MetaRepositoryService/getNumberOfRosBySubtype")) {
			StringBuilder map = new StringBuilder("<map>");
			for (String key : data.stringPropertyNames()) {
				if (key.startsWith("count.")) {
					map.append(entry(key.substring(6), "<Long>" + Long.parseLong(data.getProperty(key)) + "</Long>"));
				}
			}
			body = map.append("</map>").toString();
		} else if (path.equals(EDGE + "ConfigService/getUMSettings") && data.getProperty("um.url") != null) {
			URI realm = URI.create(data.getProperty("um.url"));
			body = "<properties><property name=\"um-server.port\" value=\"" + realm.getPort() + "\"/>"
					+ "<property name=\"um-server.interfaceAddress\" value=\"" + realm.getScheme() + "://0.0.0.0:"
					+ realm.getPort() + "\"/></properties>";
		} else {
			status = 404;
			type = "text/plain";
			body = "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private boolean hasSession(HttpExchange exchange) {
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
			for (String cookie : cookies.split(";")) {
				if (sessions.contains(cookie.trim().replaceFirst("^session=", ""))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The system info map as the server writes it: nested maps, the JVM arguments as a list. */
	private String systemInfo() {
		String jmxPort = data.getProperty("jmx.port");
		String args = jmxPort == null ? "" : "<string>-Dcom.sun.management.jmxremote.port=" + jmxPort + "</string>";
		return "<map>" + entry("system-info", "<map>"
				+ entry("threads-peak", "<Integer>" + data.getProperty("threads.peak") + "</Integer>")
				+ entry("threads-current", "<Integer>" + data.getProperty("threads.current") + "</Integer>")
				+ entry("jvm-input-args", "<Collections_-UnmodifiableRandomAccessList resolves-to=\"Collections$UnmodifiableList\">"
						+ "<c class=\"list\"><a class=\"string-array\">" + args + "</a></c></Collections_-UnmodifiableRandomAccessList>")
				+ "</map>")
				+ entry("jvm-memory-stat", "<map>"
						+ entry("committed-memory", "<Long>" + data.getProperty("memory.committed") + "</Long>")
						+ entry("max-memory", "<Long>" + data.getProperty("memory.max") + "</Long>")
						+ entry("used-memory", "<Long>" + data.getProperty("memory.used") + "</Long>") + "</map>")
				+ "</map>";
	}

	private static String entry(String key, String value) {
		return "<entry><string>" + key + "</string>" + value + "</entry>";
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** Compares dotted versions part by part as numbers: 9.10 is later than 9.9. */
	static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
