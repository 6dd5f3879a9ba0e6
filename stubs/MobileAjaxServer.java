// Stand-in for the chat server's mobile endpoint (mobile/mobileajax.ashx) that MlcService polls.
// Run: java stubs/MobileAjaxServer.java PORT HCCID USERNAME PASSWORD
// Each line typed on standard input is queued and sent as one frame with the next accepted poll.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MobileAjaxServer {
	static final ConcurrentLinkedQueue<String> queued = new ConcurrentLinkedQueue<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String hccid = args[1], username = args[2];
		byte[] passwordHash = MessageDigest.getInstance("MD5")
				.digest(("[[" + username + ":" + args[3] + "]]").getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mobile/mobileajax.ashx", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				int eq = pair.indexOf('=');
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			String[] context = query.get("context").split(";");
			StringBuilder answer = new StringBuilder();
			if (!"POST".equals(exchange.getRequestMethod()) || context.length < 4
					|| !hccid.equals(decode(context[0])) || !username.equals(decode(context[1]))
					|| !MessageDigest.isEqual(passwordHash, Base64.getDecoder().decode(context[2]))) {
				frame(answer, "REJECTED");
			} else {
				System.out.println("poll: user=" + username + " status=" + decode(context[3])
						+ " job=" + query.get("job") + " lowpowercost=" + query.get("lowpowercost"));
				for (String line; (line = queued.poll()) != null;)
					frame(answer, line);
			}
			send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("listening on 127.0.0.1:" + port + "; type lines to send them with the next poll");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			if (!line.isEmpty())
				queued.add(line);
	}

	static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	static void frame(StringBuilder answer, String payload) {
		answer.append(payload.length()).append(':').append(payload).append("\r\n");
	}

	static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
