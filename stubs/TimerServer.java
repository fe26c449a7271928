/*
 * Stand-in for the timer server that mbits transmits to, which cannot be had. It takes the
 * POST to <location>?midlet=PETS on localhost, parses the body as the MIDlet writes it
 * (username$password%count& and then each timer as
 * *name.timing.startTime.value.increment.history....#),
 * prints the user and one line per timer and answers 200; a body that does not parse answers 400.
 * It checks no password: sign-in is not rebuilt.
 *
 * Run: java stubs/TimerServer.java [port]   (port 8080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TimerServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", TimerServer::handle);
		server.start();
		System.out.println("timer server listening on http://localhost:" + port + "/");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int status = 200;
		try {
			if (!"midlet=PETS".equals(exchange.getRequestURI().getQuery())) {
				throw new IllegalArgumentException("query is not midlet=PETS");
			}
			System.out.print(record(body));
		} catch (RuntimeException e) {
			status = 400;
			System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e.getMessage());
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** Parses a transmitted body and returns what is recorded of it. */
	static String record(String body) {
		int dollar = body.indexOf('$');
		int percent = body.indexOf('%', dollar + 1);
		int amp = body.indexOf('&', percent + 1);
		if (dollar < 0 || percent < 0 || amp < 0) {
			throw new IllegalArgumentException("no username$password%count& header");
		}
		int count = Integer.parseInt(body.substring(percent + 1, amp));
		List<String> timers = new ArrayList<>();
		int pos = amp + 1;
		while (pos < body.length()) {
			int end = body.indexOf('#', pos);
			if (body.charAt(pos) != '*' || end < 0) {
				throw new IllegalArgumentException("timer at " + pos + " is not *...#");
			}
			timers.add(timer(body.substring(pos + 1, end)));
			pos = end + 1;
		}
		if (timers.size() != count) {
			throw new IllegalArgumentException("count " + count + " but " + timers.size() + " timers");
		}
		StringBuilder out = new StringBuilder("user " + body.substring(0, dollar) + ", " + count + " timers\n");
		for (String line : timers) {
			out.append("  ").append(line).append('\n');
		}
		return out.toString();
	}

	/** One timer, name.timing.startTime.value.increment.history..., as a line. */
	private static String timer(String fields) {
		String[] f = fields.split("\\.", -1);
		if (f.length < 6) {
			throw new IllegalArgumentException("timer " + fields + " has too few fields");
		}
		boolean running = Boolean.parseBoolean(f[1]);
		long value = Long.parseLong(f[3]);
		if (running) {
			value += System.currentTimeMillis() - Long.parseLong(f[2]);
		}
		long s = value / 1000;
		return String.format("%s %s %02d:%02d.%02d increment %s ms", f[0], running ? "running" : "stopped",
				s / 3600, s / 60 % 60, s % 60, f[4]);
	}
}
