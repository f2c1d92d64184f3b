/*
 * Stand-in for the bug-report service, which is not rebuilt here: a plain HTTP server on this
 * machine that receives each crash report that ErrorReport posts, keeps it and prints it.
 * Start it with: java stubs/bugreport/BugReportServer.java [port]  (8765 by default, as in the
 * url_bug_report string).
 */
package bugreport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BugReportServer {

	/** Each report's form body, decoded. */
	public final List<String> reports = new CopyOnWriteArrayList<String>();
	private final HttpServer mServer;

	public BugReportServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String report = URLDecoder.decode(body, StandardCharsets.UTF_8);
				reports.add(report);
				System.out.println("bug report received:\n" + report);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new BugReportServer(port);
		System.out.println("bug-report stand-in listening on localhost:" + port);
	}
}
