package com.lantatra.f4.ange.an.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game server, which can't be had here. It serves the files under
 * stubs/host/files/ by request path (each AppUrl page, the top page, the zip parts) on the
 * loopback address at a free port, replacing "{host}" in text files with its own address, and
 * points the app at itself through the system property ange.server.host that Misc.url reads.
 * It records every request; a caller may set another answer for a path, also one sent in parts.
 */
public class GameServer implements HttpHandler {

	public static final File FILES = new File("stubs/host/files");

	/** One request as the server saw it. */
	public static class Request {
		public final String method;
		public final String uri;
		public final Map<String, List<String>> headers;

		Request(String method, String uri, Map<String, List<String>> headers) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
		}

		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null ? null : values.get(0);
		}
	}

	private final HttpServer server;
	private final String host;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
	private final Map<String, byte[][]> bodies = new ConcurrentHashMap<String, byte[][]>();

	private GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		host = InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public static GameServer start() throws IOException {
		GameServer gameServer = new GameServer();
		gameServer.server.start();
		System.setProperty("ange.server.host", gameServer.host);
		return gameServer;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("ange.server.host");
	}

	public String getHost() {
		return host;
	}

	/** Answers path with status and body from now on, instead of its file. */
	public void answer(String path, int status, String body) {
		answer(path, status, body.getBytes(StandardCharsets.UTF_8));
	}

	/** As above; more than one part goes out chunked, each later part after a pause, as a slow server sends it. */
	public void answer(String path, int status, byte[]... parts) {
		statuses.put(path, status);
		bodies.put(path, parts);
	}

	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.uri.equals(path) || request.uri.startsWith(path + "?")) {
				found.add(request);
			}
		}
		return found;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
				exchange.getRequestHeaders()));

		int status = 404;
		byte[] body = new byte[0];
		byte[][] parts = null;
		File file = new File(FILES, path);
		if (bodies.containsKey(path)) {
			status = statuses.get(path);
			parts = bodies.get(path);
			body = parts[0];
		} else if (file.isFile() && file.getCanonicalPath().startsWith(FILES.getCanonicalPath())) {
			status = 200;
			body = Files.readAllBytes(file.toPath());
			if (!path.endsWith(".zip") && !path.endsWith(".png")) {
				body = new String(body, StandardCharsets.UTF_8).replace("{host}", host).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".zip") ? "application/zip"
				: path.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8");
		boolean inParts = parts != null && parts.length > 1;
		exchange.sendResponseHeaders(status, inParts ? 0 : body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		for (int i = 1; inParts && i < parts.length; i++) {
			out.flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			out.write(parts[i]);
		}
		out.close();
	}
}
