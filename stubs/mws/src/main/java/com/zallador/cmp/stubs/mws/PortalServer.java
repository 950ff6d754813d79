// Stand-in for the portal server's HTTP monitoring interface (/folder.system): logs in with Basic or a SAML form post and answers ping, MBean list and MBean attribute queries from a data file, on localhost.
package com.zallador.cmp.stubs.mws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speaks the server's protocol as the provider uses it:
 * <ul>
 * <li>GET with a right Basic user and password: sets a session cookie (JSESSIONID); a wrong one
 * answers 401 without a cookie;</li>
 * <li>POST / with a form field holding the right SAML assertion: sets a session cookie; else 403;</li>
 * <li>POST .../folder.system, multipart form with field method: ping, jmxmbeanfetcher or
 * jmxfetchdata (with field monitor, the query). A wrong Basic user answers 401; without Basic, a
 * request with no known session cookie gets the login page.</li>
 * </ul>
 * The data file, read again for every request, holds KEY=VALUE settings (user, password,
 * assertion, version), then one [MBEAN OBJECT NAME] section per MBean with its ATTRIBUTE=VALUE
 * lines. Lines starting with # are comments.
 */
public class PortalServer {

	public static final int DEFAULT_PORT = 18100;

	/** One MBean of a jmxfetchdata query: objectName=ON<[name=N,jmxAttr=A]...><reset=false> */
	private static final Pattern QUERY = Pattern
			.compile("objectName=([^<]*)<((?:\\[name=[^,\\]]*,jmxAttr=[^\\]]*\\])*)><reset=(?:true|false)>");
	private static final Pattern ATTRIBUTE = Pattern.compile("\\[name=([^,\\]]*),jmxAttr=([^\\]]*)\\]");

	/** The session cookies handed out so far. */
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Path dataFile;

	private PortalServer(Path dataFile) {
		this.dataFile = dataFile;
	}

	/**
	 * Usage: PortalServer DATAFILE [PORT]
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: PortalServer <data file> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		HttpServer server = start(Paths.get(args[0]), port);
		System.out.println("portal server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Starts the server on the loopback address; port 0 picks a free port.
	 */
	public static HttpServer start(Path dataFile, int port) throws IOException {
		PortalServer portal = new PortalServer(dataFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				portal.answer(exchange);
			} catch (RuntimeException | IOException e) {
				send(exchange, 500, e.toString(), null);
			}
		});
		server.start();
		return server;
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> settings = new HashMap<>();
		Map<String, Map<String, String>> mbeans = load(settings);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		boolean basicOk = ("Basic " + Base64.getEncoder().encodeToString((settings.get("user") + ":"
				+ settings.get("password")).getBytes(StandardCharsets.UTF_8))).equals(authorization);
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		if ("GET".equals(exchange.getRequestMethod())) {
			if (basicOk) {
				send(exchange, 200, "logged in", newSession());
			} else {
				send(exchange, 401, "wrong user or password", null);
			}
		} else if (path.equals("/")) {
			boolean assertionOk = false;
			for (String field : body.split("&")) {
				String value = URLDecoder.decode(field.substring(field.indexOf('=') + 1), StandardCharsets.UTF_8);
				assertionOk |= value.equals(settings.get("assertion"));
			}
			if (assertionOk) {
				send(exchange, 200, "logged in", newSession());
			} else {
				send(exchange, 403, "assertion refused", null);
			}
		} else if (path.endsWith("/folder.system")) {
			if (authorization != null && !basicOk) {
				send(exchange, 401, "wrong user or password", null);
			} else if (authorization == null && !sessions.contains(sessionOf(exchange))) {
				send(exchange, 200, "<form><input name=\"wm_login-username\"/></form>", null);
			} else {
				Map<String, String> form = multipart(exchange, body);
				String reply = reply(form.get("method"), form.get("monitor"), settings, mbeans);
				send(exchange, reply == null ? 400 : 200, reply == null ? "unknown method or unreadable query" : reply, null);
			}
		} else {
			send(exchange, 404, "not found", null);
		}
	}

	private static String reply(String method, String monitor, Map<String, String> settings,
			Map<String, Map<String, String>> mbeans) {
		if ("ping".equals(method)) {
			return "<ping><status>alive</status><version>" + settings.getOrDefault("version", "") + "</version></ping>";
		}
		if ("jmxmbeanfetcher".equals(method)) {
			StringBuilder list = new StringBuilder("<mbeanlist>");
			for (String name : mbeans.keySet()) {
				list.append(name).append(';');
			}
			return list.append("</mbeanlist>").toString();
		}
		// a query with text outside its objectName fragments is refused, as the server cannot read it
		if ("jmxfetchdata".equals(method) && monitor != null && monitor.matches("(?:" + QUERY.pattern() + ")+")) {
			// one line per known MBean: [ON] <N1=V1,N2=V2>, with the values of the attributes it has
			StringBuilder lines = new StringBuilder();
			Matcher query = QUERY.matcher(monitor);
			while (query.find()) {
				Map<String, String> values = mbeans.get(query.group(1));
				if (values == null) {
					continue;
				}
				StringBuilder pairs = new StringBuilder();
				Matcher attribute = ATTRIBUTE.matcher(query.group(2));
				while (attribute.find()) {
					String value = values.get(attribute.group(2));
					if (value != null) {
						pairs.append(pairs.length() == 0 ? "" : ",").append(attribute.group(1)).append('=').append(value);
					}
				}
				lines.append('[').append(query.group(1)).append("] <").append(pairs).append(">\n");
			}
			return lines.toString();
		}
		return null;
	}

	/** The fields of a multipart/form-data body, by name. */
	private static Map<String, String> multipart(HttpExchange exchange, String body) {
		Map<String, String> fields = new HashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return fields;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
		for (String part : body.split(Pattern.quote(boundary))) {
			int blank = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (blank < 0 || name < 0 || name > blank) {
				continue;
			}
			String value = part.substring(blank + 4);
			fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
					value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
		return fields;
	}

	private String newSession() {
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.add(session);
		return session;
	}

	private static String sessionOf(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
			if (cookie.trim().startsWith("JSESSIONID=")) {
				return cookie.trim().substring("JSESSIONID=".length());
			}
		}
		return null;
	}

	/** Reads the settings into the map given and returns the MBeans, in file order. */
	private Map<String, Map<String, String>> load(Map<String, String> settings) throws IOException {
		Map<String, Map<String, String>> mbeans = new LinkedHashMap<>();
		Map<String, String> current = settings;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				current = new LinkedHashMap<>();
				mbeans.put(line.substring(1, line.length() - 1), current);
			} else if (!line.isEmpty() && !line.startsWith("#") && line.indexOf('=') > 0) {
				current.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
		return mbeans;
	}

	private static void send(HttpExchange exchange, int status, String body, String session) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (session != null) {
			exchange.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
