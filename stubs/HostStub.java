// Stand-in for the launcher's two hosts, listening on 127.0.0.1 at the port given on the command
// line. As the file host it serves the files under files/ as they are (404 for a missing one); as
// the account service it answers /api/login.php?us=...&psw=... from accounts.txt, which holds a
// user and a password a line.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HostStub {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Path file = Path.of("files", exchange.getRequestURI().getPath());
				if (file.toString().endsWith(".html")) {
					exchange.getResponseHeaders().set("Content-Type", "text/html");
				}
				if (Files.isRegularFile(file)) {
					send(exchange, 200, Files.readAllBytes(file));
				} else {
					send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.createContext("/api/login.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] keyValue = pair.split("=", 2);
					query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
				}
				String answer = "{\"status\":false}";
				for (String line : Files.readAllLines(Path.of("accounts.txt"))) {
					String[] account = line.split(" ");
					if (account[0].equals(query.get("us")) && account.length > 1 && account[1].equals(query.get("psw"))) {
						answer = "{\"status\":true,\"token\":\"" + UUID.randomUUID() + "\",\"username\":\"" + account[0] + "\"}";
					}
				}
				send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("Hosts listening on http://127.0.0.1:" + args[0]);
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
