// Stand-in for the cache cluster's REST interfaces: the server agent (/tc-management-api/agents) and the management server (/tmc/api/agents, behind its form login), built from a JSON data file, on localhost.
package com.zallador.cmp.stubs.tc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one connection of a cache cluster under both base paths. The data file is read again for
 * every request, so edits show at once. Its keys: connection (the agent ID), agentType (the agent
 * type the provider matches: a server array or a cache agent), otherUrls (server URLs listed after
 * this one's), login {username, password}, info {..}, events {ERROR, ..}, clients [ids], servers
 * [{Name, Host, .., statistics {..}}], cacheManagers [{name, attributes {..}, caches [{name,
 * attributes {..}}]}], and optionally unavailable [paths below the base path, such as
 * "/topologies", that answer 503].
 * <p>
 * Under each base path P: P (the agents), P/info, P/topologies, P/statistics/servers[;names=S],
 * P/cacheManagers[;names=M[/caches[;names=C]]]; every answer is a JSON array with one element per
 * match. Under /tmc/api a request needs the session cookie, else 403; POST /tmc/login.jsp with the
 * form's username and password answers 302 and sets it, wrong credentials 403. Other paths 404.
 */
public class TCServer {

	public static final int DEFAULT_PORT = 18600;

	static final String DIRECT_PATH = "/tc-management-api/agents";
	static final String MANAGEMENT_PATH = "/tmc/api/agents";
	static final String LOGIN_PATH = "/tmc/login.jsp";
	static final String COOKIE = "JSESSIONID";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Usage: TCServer DATAFILE [PORT]
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: TCServer <data file> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		HttpServer server = start(Path.of(args[0]), port);
		System.out.println("cache cluster stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving "
				+ args[0]);
	}

	/**
	 * Starts the server on the loopback address; port 0 picks a free port. Stop it with stop(0).
	 */
	public static HttpServer start(Path dataFile, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		Set<String> sessions = ConcurrentHashMap.newKeySet();
		server.createContext("/", exchange -> {
			try {
				answer(exchange, dataFile, sessions);
			} catch (IllegalArgumentException e) {
				send(exchange, 404, e.getMessage());
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path dataFile, Set<String> sessions) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String method = exchange.getRequestMethod();
		JsonNode data = MAPPER.readTree(dataFile.toFile());
		if (LOGIN_PATH.equals(path) && "POST".equals(method)) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JsonNode login = data.path("login");
			if (login.path("username").asText().equals(form.get("username"))
					&& login.path("password").asText().equals(form.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
				exchange.getResponseHeaders().add("Location", "/tmc/");
				send(exchange, 302, "");
			} else {
				send(exchange, 403, "wrong username or password");
			}
			return;
		}
		String rest;
		if (path.startsWith(MANAGEMENT_PATH)) {
			if (!loggedIn(exchange, sessions)) {
				send(exchange, 403, "login required");
				return;
			}
			rest = path.substring(MANAGEMENT_PATH.length());
		} else if (path.startsWith(DIRECT_PATH)) {
			rest = path.substring(DIRECT_PATH.length());
		} else {
			send(exchange, 404, "not found");
			return;
		}
		if (!"GET".equals(method)) {
			send(exchange, 405, "method not allowed");
			return;
		}
		for (JsonNode unavailable : data.path("unavailable")) {
			if (unavailable.asText().equals(rest)) {
				send(exchange, 503, "unavailable");
				return;
			}
		}
		ArrayNode body = rest(data, rest, exchange.getLocalAddress().getPort());
		if (body == null) {
			send(exchange, 404, "not found");
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			send(exchange, 200, MAPPER.writeValueAsString(body));
		}
	}

	/**
	 * The answer to the path below the base path, or null if there is none.
	 */
	static ArrayNode rest(JsonNode data, String rest, int port) {
		String connection = data.path("connection").asText();
		ArrayNode out = MAPPER.createArrayNode();
		String[] segments = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
		if (segments.length == 0) {
			StringBuilder urls = new StringBuilder("http://127.0.0.1:" + port);
			data.path("otherUrls").forEach(url -> urls.append(',').append(url.asText()));
			out.addObject().put("agentId", connection).put("agentType", data.path("agentType").asText())
					.put("urls", urls.toString());
			return out;
		}
		String first = segments[0];
		if (segments.length == 1 && first.equals("info")) {
			ObjectNode info = out.addObject().put("agentId", connection);
			info.setAll((ObjectNode) data.path("info"));
		} else if (segments.length == 1 && first.equals("topologies")) {
			ObjectNode topology = out.addObject().put("agentId", connection);
			ArrayNode servers = topology.putArray("servers");
			for (JsonNode server : data.path("servers")) {
				ObjectNode copy = server.deepCopy();
				copy.remove("statistics");
				servers.add(copy);
			}
			ArrayNode clients = topology.putArray("clients");
			data.path("clients").forEach(id -> clients.addObject().put("ClientID", id.asText()));
			topology.set("events", data.path("events"));
		} else if (segments.length == 2 && first.equals("statistics") && segments[1].startsWith("servers")) {
			String name = name(segments[1], "servers");
			for (JsonNode server : data.path("servers")) {
				if (name == null || name.equals(server.path("Name").asText())) {
					out.addObject().put("sourceId", server.path("Name").asText()).setAll((ObjectNode) server.path("statistics"));
				}
			}
		} else if (first.startsWith("cacheManagers") && segments.length <= 2) {
			String managerName = name(first, "cacheManagers");
			for (JsonNode manager : data.path("cacheManagers")) {
				if (managerName != null && !managerName.equals(manager.path("name").asText())) {
					continue;
				}
				if (segments.length == 1) {
					ObjectNode one = out.addObject().put("agentId", connection).put("name", manager.path("name").asText());
					if (managerName != null) {
						one.set("attributes", manager.path("attributes"));
					}
				} else if (segments[1].startsWith("caches") && managerName != null) {
					String cacheName = name(segments[1], "caches");
					for (JsonNode cache : manager.path("caches")) {
						if (cacheName == null || cacheName.equals(cache.path("name").asText())) {
							ObjectNode one = out.addObject().put("name", cache.path("name").asText());
							if (cacheName != null) {
								one.set("attributes", cache.path("attributes"));
							}
						}
					}
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
		return out;
	}

	/**
	 * The decoded value of a ";names=" matrix parameter on a segment such as "caches;names=a+b", or
	 * null without one. A segment other than the expected one is an unknown path.
	 */
	private static String name(String segment, String expected) {
		int at = segment.indexOf(";names=");
		String head = at < 0 ? segment : segment.substring(0, at);
		if (!head.equals(expected)) {
			throw new IllegalArgumentException("unknown path segment " + segment);
		}
		return at < 0 ? null : URLDecoder.decode(segment.substring(at + ";names=".length()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static boolean loggedIn(HttpExchange exchange, Set<String> sessions) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith(COOKIE + "=") && sessions.contains(c.substring(COOKIE.length() + 1))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
