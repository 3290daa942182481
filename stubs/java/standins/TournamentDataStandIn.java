package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the tournament data server (tournaments.example) and the updates server
 * (updates.example). It serves, from stubs/data: the tournament list (tournamentscurrent.json),
 * each tournament's details (tournamentdetails&lt;id&gt;), the images the data names
 * (images/&lt;name&gt;) and a tournament's updates from an index on (tournamentsdata/updatesfromNNN&lt;id&gt;, built
 * from updates/&lt;id&gt;/&lt;index&gt;.json, "None" when there are none); 404 for anything else.
 */
public class TournamentDataStandIn implements HttpHandler {
	/** The paths asked for, in order */
	public static final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());
	static final Pattern UPDATES_FROM = Pattern.compile("/tournamentsdata/updatesfrom(\\d{3})(.+)");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		System.out.println("[tournament data] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		requests.add(path);
		Matcher updatesFrom = UPDATES_FROM.matcher(path);
		if (updatesFrom.matches()) {
			sendUpdates(exchange, Integer.parseInt(updatesFrom.group(1)), URLDecoder.decode(updatesFrom.group(2), "ISO-8859-1"));
		} else if (path.matches("/tournamentscurrent.json|/tournamentdetails.+") && new File(StandIns.DATA, fileName(path)).isFile()) {
			StandIns.send(exchange, 200, StandIns.readData(fileName(path)));
		} else if (path.startsWith("/images/") && new File(StandIns.DATA, path).isFile()) {
			StandIns.send(exchange, 200, Files.readAllBytes(new File(StandIns.DATA, path).toPath()));
		} else {
			StandIns.send(exchange, 404, "Not found");
		}
	}

	/** tournamentdetails&lt;id&gt; is kept as tournament&lt;id&gt;.json */
	static String fileName(String path) {
		return path.startsWith("/tournamentdetails") ? "tournament" + path.substring(18) + ".json" : path.substring(1);
	}

	void sendUpdates(HttpExchange exchange, int indexFrom, String idTournament) throws IOException {
		File[] files = new File(StandIns.DATA, "updates/" + idTournament).listFiles();
		List<Integer> indexes = new ArrayList<Integer>();
		for (int iFile = 0; files != null && iFile < files.length; iFile++) {
			int index = Integer.parseInt(files[iFile].getName().replace(".json", ""));
			if (index >= indexFrom)
				indexes.add(index);
		}
		Collections.sort(indexes);
		List<String> updates = new ArrayList<String>();
		for (int index : indexes)
			updates.add(StandIns.readData("updates/" + idTournament + "/" + index + ".json"));
		if (updates.isEmpty())
			StandIns.send(exchange, 200, "None");
		else
			StandIns.send(exchange, 200, "{\"UpdatesLastIndex\": \"" + indexes.get(indexes.size() - 1) + "\", \"Updates\": [" + String.join(",", updates) + "]}");
	}
}
