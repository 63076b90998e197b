/*
 * Stand-in for the Aliyun OSS service, which can't be reached from here: a small HTTP server on
 * 127.0.0.1:80 that keeps objects in memory for the life of the process. It serves the calls the
 * library makes through the OSS SDK: PUT, GET and DELETE of an object, addressed as
 * <bucket>.<endpoint host>/<key>, and GET of a presigned URL, refused once its Expires has passed.
 * Run: java stubs/OssServer.java; stubs/hosts points the OSS hosts at this machine.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssServer {
	private static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
	private static final Map<String, String> CONTENT_TYPES = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", OssServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			String bucket = host.substring(0, host.indexOf('.'));
			String key = bucket + exchange.getRequestURI().getPath();
			String expires = queryValue(exchange.getRequestURI().getRawQuery(), "Expires");
			// Only Expires is checked here, and the Signature parameter and Authorization header
			// are never verified, unlike OSS, which answers 403 to a wrong or missing signature.
			if (expires != null && Long.parseLong(expires) * 1000 < System.currentTimeMillis()) {
				sendError(exchange, 403, "AccessDenied", "Request has expired.");
				return;
			}
			switch (exchange.getRequestMethod()) {
			case "PUT":
				byte[] body = exchange.getRequestBody().readAllBytes();
				BODIES.put(key, body);
				CONTENT_TYPES.put(key, String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
				exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
				exchange.sendResponseHeaders(200, -1);
				break;
			case "GET":
				// Any stored key is served to a plain GET whether its bucket is private or not,
				// unlike OSS, which refuses unsigned reads of private objects with 403.
				byte[] stored = BODIES.get(key);
				if (stored == null) {
					sendError(exchange, 404, "NoSuchKey", "The specified key does not exist.");
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPES.get(key));
				exchange.getResponseHeaders().set("ETag", "\"" + md5(stored) + "\"");
				exchange.sendResponseHeaders(200, stored.length == 0 ? -1 : stored.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(stored);
				}
				break;
			case "DELETE":
				BODIES.remove(key);
				CONTENT_TYPES.remove(key);
				exchange.sendResponseHeaders(204, -1);
				break;
			default:
				sendError(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.");
			}
		} finally {
			exchange.close();
		}
	}

	private static String queryValue(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
				+ "</Message><RequestId>0</RequestId><HostId>" + exchange.getRequestHeaders().getFirst("Host")
				+ "</HostId></Error>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(byte[] body) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
