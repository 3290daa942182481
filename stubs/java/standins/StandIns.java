package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the outside servers the app calls, for runs and tests on this machine: an HTTP proxy
 * on 127.0.0.1 that answers for the hosts the app names (tournaments.example and updates.example:
 * {@link TournamentDataStandIn}; api.twitter.example: {@link TwitterStandIn}), plus
 * {@link ParseStandIn} on the port the app's parse_server setting names. The JVM's proxy settings
 * and twitter4j's base URLs are pointed here, so the app's own URLs stay as they are.
 * Run by hand: java -cp target/test-classes:ANDROID_ALL_JAR standins.StandIns
 */
public class StandIns {
	public static File DATA = new File(System.getProperty("standins.data", "stubs/data"));
	static HttpServer proxy;
	public static ParseStandIn parse;

	public static synchronized void start() throws IOException {
		if (proxy != null)
			return;
		TournamentDataStandIn tournamentData = new TournamentDataStandIn();
		TwitterStandIn twitter = new TwitterStandIn();
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			String host = exchange.getRequestURI().getHost();
			if (host == null)
				host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			if (host.equals("tournaments.example") || host.equals("updates.example"))
				tournamentData.handle(exchange);
			else if (host.equals("api.twitter.example"))
				twitter.handle(exchange);
			else
				send(exchange, 404, "No such host here: " + host);
		});
		proxy.start();
		String port = Integer.toString(proxy.getAddress().getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("twitter4j.restBaseURL", "http://api.twitter.example/1.1/");
		System.setProperty("twitter4j.oauth2.tokenURL", "http://api.twitter.example/oauth2/token");
		parse = new ParseStandIn(1337);
	}

	/** Answers a request with a text body */
	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		send(exchange, status, bytes);
	}

	static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static final Pattern DAY = Pattern.compile("\\{D([+-]\\d+)(?::([^}]*))?\\}");

	/**
	 * Reads a data file, writing each "{D+n}" as the date n days from today (yyyyMMdd, or the
	 * pattern after a colon: "{D-1:dd/MM/yyyy}"), so the sample tournaments are always current.
	 */
	public static String readData(String name) throws IOException {
		String text = new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
		Matcher matcher = DAY.matcher(text);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(1)));
			String pattern = matcher.group(2) == null ? "yyyyMMdd" : matcher.group(2);
			matcher.appendReplacement(out, new java.text.SimpleDateFormat(pattern, java.util.Locale.US).format(day.getTime()));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-ins: proxy on 127.0.0.1:" + System.getProperty("http.proxyPort") + ", Parse on 127.0.0.1:1337");
		Thread.currentThread().join();
	}
}
