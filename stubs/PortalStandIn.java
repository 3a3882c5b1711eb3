/*
 * Stand-in for the operator's lottery portal (GET /portal/f/game.aspx?number=...&ua=...&name=...):
 * an HTTP server on 127.0.0.1 that records each entry, printing it and appending it to a file, and
 * answers 200. Run: java stubs/PortalStandIn.java PORT [FILE]
 */
import com.sun.net.httpserver.HttpServer;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class PortalStandIn {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		final String file = args.length > 1 ? args[1] : "portal-entries.txt";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/portal/f/game.aspx", exchange -> {
			String entry = exchange.getRequestURI().getRawQuery();
			System.out.println("entry " + entry);
			try (FileWriter out = new FileWriter(file, true)) {
				out.write(entry + "\n");
			}
			byte[] body = "OK".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("portal stand-in on 127.0.0.1:" + port + ", recording to " + file);
	}
}
