// Stand-in for the maker's theme server and the weather site: a small HTTP server on this machine
// that serves the files of one folder and answers the theme update check from that folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ThemeServer {

	private static final Pattern TIME_STAMP = Pattern.compile("timeStamp=\"(\\d+)\"");
	private static final Pattern QUERY_TIME_STAMP = Pattern.compile("(?:^|&)timeStamp=(\\d+)");

	private final File folder;
	private final HttpServer server;

	/**
	 * Serves folder on the loopback address; port 0 takes a free port.
	 */
	public ThemeServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address of this server, ending in a slash. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if (path.equals("/client/") && query != null) {
			// The update check: 1 when the served article list is newer than the client's copy.
			Matcher asked = QUERY_TIME_STAMP.matcher(query);
			long clientTimeStamp = asked.find() ? Long.parseLong(asked.group(1)) : 0;
			boolean newer = servedTimeStamp() > clientTimeStamp;
			reply(exchange, 200, (newer ? "1" : "0").getBytes(StandardCharsets.US_ASCII));
			return;
		}
		File file = new File(folder, path).getCanonicalFile();
		if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
			reply(exchange, 404, "not found".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		reply(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	/** The timeStamp of the served client/articles.xml, or -1 where there is none. */
	private long servedTimeStamp() throws IOException {
		File articles = new File(folder, "client/articles.xml");
		if (!articles.isFile())
			return -1;
		Matcher m = TIME_STAMP.matcher(new String(Files.readAllBytes(articles.toPath()), StandardCharsets.UTF_8));
		return m.find() ? Long.parseLong(m.group(1)) : -1;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs by itself: ThemeServer PORT FOLDER */
	public static void main(String[] args) throws IOException {
		ThemeServer server = new ThemeServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " at " + server.getUrl());
	}
}
