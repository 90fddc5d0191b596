package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-ins for the dash camera and the cloud server, which can't be had here: a small
 * HTTP/1.1 server on one address of this machine, a thread a connection, that hands each request
 * line to the subclass and prints it.
 */
public abstract class HttpStandIn {
	/** The request lines received, oldest first. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final ServerSocket server;

	protected HttpStandIn(String host, int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s), getClass().getSimpleName());
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, getClass().getSimpleName() + "-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Answers one request; path is without the query, params are decoded. */
	protected abstract void handle(String path, Map<String, String> params, Map<String, String> headers,
			OutputStream out) throws IOException;

	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				return;
			}
			System.out.println(getClass().getSimpleName() + ": " + line);
			requests.add(line);
			Map<String, String> headers = new LinkedHashMap<>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
				}
			}
			String target = line.split(" ")[1];
			int q = target.indexOf('?');
			Map<String, String> params = new LinkedHashMap<>();
			if (q >= 0) {
				for (String p : target.substring(q + 1).split("&")) {
					int eq = p.indexOf('=');
					String name = eq < 0 ? p : p.substring(0, eq);
					params.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? null : URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
				}
			}
			OutputStream out = s.getOutputStream();
			handle(q >= 0 ? target.substring(0, q) : target, params, headers, out);
			out.flush();
			// Let the client read all that was sent before the socket closes, then drop what it padded its request with.
			s.shutdownOutput();
			s.setSoTimeout(2000);
			while (in.read() >= 0) {
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c >= 0; c = in.read()) {
			if (c == '\n') {
				return sb.toString();
			}
			if (c != '\r' && c != 0) {
				sb.append((char) c);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	protected static void reply(OutputStream out, String status, String contentType, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
	}
}
