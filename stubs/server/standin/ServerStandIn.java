// Stand-in for the servers that the bundled library talks to and that can't be had here: the ads
// and more-apps config servers (ads-config.example, config.example), which serve config.txt and
// the banners it names from this folder, and the newsletter server (newsletter.example), which
// keeps each address it is sent. JDK only. The app's code reaches it as the JVM's HTTP proxy:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<its port>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {

	private final HttpServer server;
	private final List<String> subscribers = Collections.synchronizedList(new ArrayList<String>());

	private ServerStandIn(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/more_apps/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
				if (file.isFile()) {
					answer(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					answer(exchange, 404, "not found".getBytes("UTF-8"));
				}
			}
		});
		server.createContext("/emails/index.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				if (query.get("n") == null || query.get("k") == null || query.get("h") == null || query.get("j") == null) {
					answer(exchange, 400, "missing parameter".getBytes("UTF-8"));
				} else {
					subscribers.add(query.get("k"));
					answer(exchange, 200, "ok".getBytes("UTF-8"));
				}
			}
		});
		server.start();
	}

	/** Serves the files of folder on a free port of 127.0.0.1. */
	public static ServerStandIn start(File folder) throws IOException {
		return new ServerStandIn(folder);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The addresses sent to the newsletter, in order. */
	public List<String> getSubscribers() {
		return subscribers;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2 && keyValue[1].length() > 0) {
					result.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
				}
			}
		}
		return result;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
