// Stand-in for the servers that the bundled library talks to and that can't be had here: the ads
// and more-apps config servers (https: ads-config.example, config.example), which serve config.txt
// and the banners it names from this folder, and the newsletter server (http: newsletter.example),
// which keeps each address it is sent. JDK only. The app's code reaches it as the JVM's proxy:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<getPort()> for http, and
// -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<getSecurePort()> for https, where a CONNECT to a config
// host is joined to an https server whose certificate (standin.p12, password "standin") names both
// config hosts, and which the tests make the JVM trust.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {

	/**
	 * Opens the PKCS12 store and unlocks its key, so the store and the key must share this
	 * password.
	 */
	private static final char[] PASSWORD = "standin".toCharArray();
	/**
	 * Matched against the host part of each CONNECT request; any other host gets 502.
	 */
	private static final List<String> CONFIG_HOSTS = Arrays.asList("ads-config.example", "config.example");

	private final HttpServer server;
	private final HttpsServer secureServer;
	private final ServerSocket tunnel;
	/**
	 * Written on the server's handler thread and read on the caller's thread, so it is
	 * synchronized.
	 */
	private final List<String> subscribers = Collections.synchronizedList(new ArrayList<String>());

	private ServerStandIn(final File folder) throws IOException {
		// Port 0 takes any free port; backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(folder, "standin.p12"))));
		secureServer.createContext("/more_apps/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Only the last path segment counts: /more_apps/a/b.png serves b.png from folder,
				// so subfolders are never reachable.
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
				// All four must be present and non-empty, since parseQuery drops empty values;
				// only k is kept.
				if (query.get("n") == null || query.get("k") == null || query.get("h") == null || query.get("j") == null) {
					answer(exchange, 400, "missing parameter".getBytes("UTF-8"));
				} else {
					subscribers.add(query.get("k"));
					answer(exchange, 200, "ok".getBytes("UTF-8"));
				}
			}
		});
		server.start();
		secureServer.start();
		// Opened after secureServer has started, so every joined connection finds it listening.
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// Each client gets its own thread, so a long tunnel never holds up the
						// next accept.
						joinToSecureServer(tunnel.accept());
					}
				} catch (IOException e) {
					// the stand-in is gone with the JVM
				}
			}
		});
	}

	/** The stand-in's certificate and key, from standin.p12. */
	public static KeyStore keyStore(File keyStoreFile) throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keyStoreFile);
			keyStore.load(in, PASSWORD);
			in.close();
			return keyStore;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static SSLContext sslContext(File keyStoreFile) throws IOException {
		try {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore(keyStoreFile), PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			// No trust managers are given, so the defaults apply; only this server presents a
			// certificate.
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Answers one CONNECT request, then passes the bytes both ways between client and https server. */
	private void joinToSecureServer(final Socket client) {
		daemon(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = client.getInputStream();
					String request = "";
					// Reads one byte at a time up to the blank line, so no TLS bytes after the
					// request are taken from in.
					while (!request.endsWith("\r\n\r\n")) {
						int b = in.read();
						if (b == -1) {
							throw new IOException("request cut short");
						}
						request += (char) b;
					}
					// "CONNECT host:443 HTTP/1.1": only the config hosts are served here.
					if (!CONFIG_HOSTS.contains(request.split(" ")[1].split(":")[0])) {
						client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes("US-ASCII"));
						throw new IOException("no such host here");
					}
					// Every allowed host goes to the same https server, whose certificate names
					// both config hosts.
					Socket target = new Socket("127.0.0.1", secureServer.getAddress().getPort());
					// The 200 is sent only once the target is open, so a failed connect never
					// answers 200.
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
					// Server-to-client runs on its own thread and client-to-server on this one;
					// whichever ends first closes both sockets.
					daemon(copy(target.getInputStream(), client.getOutputStream(), client, target));
					copy(in, target.getOutputStream(), client, target).run();
				} catch (IOException e) {
					close(client);
				}
			}
		});
	}

	/** Copies until either side closes, then closes both sockets. */
	private static Runnable copy(final InputStream from, final OutputStream to, final Socket... sockets) {
		return new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					for (int count; (count = from.read(buffer)) != -1;) {
						to.write(buffer, 0, count);
						// Flushed after each read so handshake records pass on at once.
						to.flush();
					}
				} catch (IOException e) {
					// one side has closed
				}
				// Closing both sockets makes the opposite copy's read fail, so it ends too.
				close(sockets);
			}
		};
	}

	private static void close(Socket... sockets) {
		for (Socket socket : sockets) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "server stand-in");
		// Daemon threads never keep the JVM running, and nothing else stops them.
		thread.setDaemon(true);
		thread.start();
	}

	/** Serves the files of folder on a free port of 127.0.0.1. */
	public static ServerStandIn start(File folder) throws IOException {
		return new ServerStandIn(folder);
	}

	/** The http proxy port. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The https proxy port: it answers CONNECT. */
	public int getSecurePort() {
		// Clients send CONNECT here, not to the https server's own port.
		return tunnel.getLocalPort();
	}

	/** The addresses sent to the newsletter, in order. */
	public List<String> getSubscribers() {
		// The live list: iterating it while requests arrive needs a lock on the list itself.
		return subscribers;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				// The limit 2 keeps later "=" in the value: "k=a=b" gives "a=b". "k=" and "k" are
				// both dropped, and a repeated key keeps its last value.
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2 && keyValue[1].length() > 0) {
					// "+" becomes a space and %40 becomes "@", so "a%40b" is stored as "a@b".
					result.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
				}
			}
		}
		return result;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		// A zero-length body, possible for an empty file, makes HttpServer send it chunked; close
		// still ends it.
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
