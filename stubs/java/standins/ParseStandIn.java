package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the Parse server's REST endpoints that the Parse SDK calls: saving an installation
 * with its channels (classes/_Installation) and sending a push (push). It keeps the installations'
 * channels and every push it is sent, and prints each push. Delivering a push to a device is the
 * push service's part and is not rebuilt: runs and tests broadcast it as Android would.
 */
public class ParseStandIn {
	final HttpServer server;
	final Map<String, Set<String>> channelsByInstallation = new HashMap<String, Set<String>>();
	/** Each push sent: {channel, alert} */
	public final List<String[]> pushes = Collections.synchronizedList(new ArrayList<String[]>());

	ParseStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/parse/", this::handle);
		server.start();
	}

	/** The channels some installation subscribed to */
	public synchronized Set<String> channels() {
		Set<String> channels = new LinkedHashSet<String>();
		for (Set<String> channelsInstallation : channelsByInstallation.values())
			channels.addAll(channelsInstallation);
		return channels;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/parse/".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			if (path.equals("push") && exchange.getRequestMethod().equals("POST")) {
				String alert = json.getJSONObject("data").optString("alert");
				JSONArray channels = json.optJSONArray("channels");
				for (int iChannel = 0; channels != null && iChannel < channels.length(); iChannel++) {
					pushes.add(new String[] {channels.getString(iChannel), alert});
					System.out.println("[parse] push on " + channels.getString(iChannel) + ": " + alert);
				}
				StandIns.send(exchange, 200, "{\"result\":true}");
			} else if (path.startsWith("classes/_Installation")) {
				String objectId = path.startsWith("classes/_Installation/") ? path.substring(22) : "inst" + (channelsByInstallation.size() + 1);
				boolean created = saveChannels(objectId, json.opt("channels"));
				String now = isoDate();
				StandIns.send(exchange, created ? 201 : 200, created
						? "{\"objectId\":\"" + objectId + "\",\"createdAt\":\"" + now + "\"}"
						: "{\"updatedAt\":\"" + now + "\"}");
			} else {
				StandIns.send(exchange, 404, "{\"code\":119,\"error\":\"unsupported here: " + path + "\"}");
			}
		} catch (JSONException e) {
			StandIns.send(exchange, 400, "{\"code\":107,\"error\":\"invalid JSON\"}");
		}
	}

	/** Applies a channels value (a list, or an AddUnique/Remove operation); true for a new installation */
	synchronized boolean saveChannels(String objectId, Object channels) throws JSONException {
		boolean created = !channelsByInstallation.containsKey(objectId);
		if (created)
			channelsByInstallation.put(objectId, new LinkedHashSet<String>());
		Set<String> channelsInstallation = channelsByInstallation.get(objectId);
		JSONArray objects = channels instanceof JSONArray ? (JSONArray) channels
				: channels instanceof JSONObject ? ((JSONObject) channels).optJSONArray("objects") : null;
		boolean remove = channels instanceof JSONObject && "Remove".equals(((JSONObject) channels).optString("__op"));
		if (channels instanceof JSONArray)
			channelsInstallation.clear();
		for (int iObject = 0; objects != null && iObject < objects.length(); iObject++) {
			if (remove)
				channelsInstallation.remove(objects.getString(iObject));
			else
				channelsInstallation.add(objects.getString(iObject));
		}
		return created;
	}

	static String isoDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
