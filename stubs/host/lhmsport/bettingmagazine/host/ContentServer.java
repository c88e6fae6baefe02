// Stands in for the publisher's content server: serves the files of stubs/server on 127.0.0.1:8765.
package lhmsport.bettingmagazine.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {

	private static HttpServer server;
	private static volatile File root = new File("stubs/server");

	public static void setRoot(File dir) {
		root = dir;
	}

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				String name = file.getName();
				String ext = name.substring(name.lastIndexOf('.') + 1);
				exchange.getResponseHeaders().set("Content-Type", ext.equals("json") ? "application/json"
						: ext.equals("html") ? "text/html; charset=utf-8" : ext.equals("pdf") ? "application/pdf"
						: ext.equals("png") ? "image/png" : "application/octet-stream");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}
