/*
 * Serves twitter4j's token and timeline calls from files; a token handed out at /oauth2/token must
 * come back as the Bearer header of each timeline request.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the two Twitter API endpoints twitter4j calls for the app: the application-only
 * token (POST /oauth2/token) and a user's timeline (GET /1.1/statuses/user_timeline.json), which
 * serves that user's tweets, newest first, from stubs/data/tweets/&lt;screen name&gt;.json, and 404
 * for a user it does not know.
 */
public class TwitterStandIn implements HttpHandler {
	final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		System.out.println("[twitter] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (path.equals("/oauth2/token") && exchange.getRequestMethod().equals("POST")) {
			// Any POST gets a new random token here, unlike Twitter, which checks the app's key
			// and secret first.
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			StandIns.send(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}");
		} else if (path.equals("/1.1/statuses/user_timeline.json")) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
				StandIns.send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			String screenName = null;
			// Only screen_name is read; count and since_id, which Twitter applies, are ignored, so
			// every tweet in the file is returned.
			for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
				if (param.startsWith("screen_name="))
					screenName = java.net.URLDecoder.decode(param.substring(12), "UTF-8");
			}
			if (screenName == null || !new File(StandIns.DATA, "tweets/" + screenName + ".json").isFile()) {
				StandIns.send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
				return;
			}
			try {
				StandIns.send(exchange, 200, timeline(screenName).toString());
			} catch (JSONException e) {
				StandIns.send(exchange, 500, "{\"errors\":[{\"code\":131,\"message\":\"" + e.getMessage() + "\"}]}");
			}
		} else {
			StandIns.send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	/** The user's tweets, newest (highest id) first, each with its user */
	JSONArray timeline(String screenName) throws IOException, JSONException {
		JSONArray tweetsRead = new JSONArray(StandIns.readData("tweets/" + screenName + ".json"));
		List<JSONObject> tweets = new ArrayList<JSONObject>();
		for (int iTweet = 0; iTweet < tweetsRead.length(); iTweet++) {
			JSONObject tweet = tweetsRead.getJSONObject(iTweet);
			tweet.put("user", new JSONObject().put("id", screenName.hashCode() & 0x7fffffff).put("screen_name", screenName));
			tweets.add(tweet);
		}
		Collections.sort(tweets, (a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
		return new JSONArray(tweets);
	}
}
