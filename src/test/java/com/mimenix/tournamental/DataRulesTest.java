/*
 * Checks how ReaderJson and Tournament read small hand-built inputs. It covers tournament and
 * update JSON, several date and time forms, the defaults for unreadable or absent parts, and the
 * club, pitch and pool-row lookups. Most tests build a tournament with tournamentJson, read it,
 * then walk categories, pools and games by index, so each asserted value traces back to one field
 * of that string. The ordering test builds PoolRow objects directly and relies only on their
 * natural order.
 */
package com.mimenix.tournamental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.data.Update;
import com.mimenix.tournamental.util.ReaderJson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

/** The reading rules and lookups the tournament screens rest on */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest extends AppHarness {

	/**
	 * Builds one category holding one pool with one game and no teams, so the category, pool and
	 * game checked are always at index 0. The start date fills both StartDate and EndDate, and the
	 * day end is fixed at 17:45.
	 */
	static String tournamentJson(String startDate, String dayStart, String timeKickoff) {
		return "{\"Name\":\"T~1\",\"RugbyType\":\"Union\",\"StartDate\":\"" + startDate + "\",\"EndDate\":\"" + startDate
				+ "\",\"DayStartTime\":\"" + dayStart + "\",\"DayEndTime\":\"17:45\",\"LocationCity\":\"\",\"LocationCountry\":\"\","
				+ "\"AdminAddress\":{},\"Description\":\"\",\"Competition\":{\"OverallType\":\"pools\",\"Categories\":[{\"CategoryName\":\"C\","
				+ "\"Type\":\"pools\",\"Pools\":[{\"Games\":[{\"GameId\":\"G1\",\"TeamHome\":\"Rovers Rugby Club\",\"TeamAway\":\"Lions 2\","
				+ "\"TimeKO\":\"" + timeKickoff + "\"}]}]}]},\"Teams\":[],\"Pitches\":[],\"Referees\":[]}";
	}

	@Test
	public void tournamentDatesAndTimesAcceptSeveralFormats() throws Exception {
		// This one parser gives the expected value for every date below, so each case compares
		// whole Date objects, time of day included.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd HHmm");
		// Covers a day-month-year date with slashes, a day start with no colon, and a kickoff in
		// the compact form.
		Tournament slashes = ReaderJson.readJsonTournament(tournamentJson("24/05/2015", "930", "20150524 1015"));
		assertEquals(day.parse("20150524 0000"), slashes.dateStart);
		// "930" is read as 9:30, which gives (9 * 60 + 30) * 60000 = 34,200,000 milliseconds after
		// midnight.
		assertEquals((9 * 60 + 30) * 60000L, slashes.millisecondsDayStart);
		// 17:45 is 1,065 minutes, or 63,900,000 milliseconds.
		assertEquals((17 * 60 + 45) * 60000L, slashes.millisecondsDayEnd);
		Game game = slashes.categories.get(0).pools.get(0).games.get(0);
		assertEquals(day.parse("20150524 1015"), game.dateKickoff);
		// teams are tidied, and a pool without an id is named after its place
		assertEquals("Rovers RC", game.nameTeamHome);
		assertEquals("0", slashes.categories.get(0).pools.get(0).idPool);

		// The compact date and a kickoff with slashes and seconds land on the same instants as
		// above.
		Tournament compact = ReaderJson.readJsonTournament(tournamentJson("20150524", "10:00", "2015/05/24 10:15:00"));
		assertEquals(day.parse("20150524 0000"), compact.dateStart);
		assertEquals(day.parse("20150524 1015"), compact.categories.get(0).pools.get(0).games.get(0).dateKickoff);

		// A start date with a capitalised Dutch month name is read as well. The empty kickoff is
		// not checked here.
		assertEquals(day.parse("20150524 0000"), ReaderJson.readJsonTournament(tournamentJson("24 Mei 2015", "10:00", "")).dateStart);

		// None of these three values matches a form the reader knows.
		Tournament unreadable = ReaderJson.readJsonTournament(tournamentJson("someday", "noon", "later"));
		assertNull(unreadable.dateStart);
		assertEquals(0L, unreadable.millisecondsDayStart);
		// Unreadable values fall back in different ways: the start date stays null, the day start
		// becomes 0 and the kickoff becomes the epoch, Date(0), not null.
		assertEquals(new Date(0), unreadable.categories.get(0).pools.get(0).games.get(0).dateKickoff);
	}

	@Test
	public void resultDatesFallBackFromSlashesToDutchMonthNames() throws Exception {
		// The three results share teams and scores and differ only in Date: one uses slashes, one
		// a lower-case Dutch month name, and one has no Date at all.
		String update = "{\"UpdatesLastIndex\":\"1\",\"Updates\":[{\"Competition\":\"C\",\"UpdateIndex\":1,\"Results\":["
				+ "{\"Category\":\"C\",\"PoolId\":\"0\",\"TeamHome\":\"A\",\"ScoreHome\":\"3\",\"TeamAway\":\"B\",\"ScoreAway\":\"0\",\"Date\":\"24/05/2015 10:15\"},"
				+ "{\"Category\":\"C\",\"PoolId\":\"0\",\"TeamHome\":\"A\",\"ScoreHome\":\"3\",\"TeamAway\":\"B\",\"ScoreAway\":\"0\",\"Date\":\"24 mei 2015 10:15\"},"
				+ "{\"Category\":\"C\",\"PoolId\":\"0\",\"TeamHome\":\"A\",\"ScoreHome\":\"3\",\"TeamAway\":\"B\",\"ScoreAway\":\"0\"}]}]}";
		Tournament tournament = ReaderJson.readJsonTournament(tournamentJson("20150524", "10:00", ""));
		Date expected = new SimpleDateFormat("yyyyMMdd HHmm").parse("20150524 1015");
		// Each call reads the update string afresh, and the results keep their order from the
		// Results array.
		assertEquals(expected, ReaderJson.readJsonMultipleUpdates(tournament, update).get(0).newResults.get(0).dateKickoff);
		assertEquals(expected, ReaderJson.readJsonMultipleUpdates(tournament, update).get(0).newResults.get(1).dateKickoff);
		// A result without a Date gets the epoch as its kickoff.
		assertEquals(new Date(0), ReaderJson.readJsonMultipleUpdates(tournament, update).get(0).newResults.get(2).dateKickoff);
		// The literal "None" reads as no updates: it gives an empty list, not an error.
		assertEquals(0, ReaderJson.readJsonMultipleUpdates(tournament, "None").size());
	}

	@Test
	public void optionalPartsMayBeMissingAndABadNumberDropsOnlyItsResult() throws Exception {
		// no admin address, pitches or referees, and a game without an id between short names
		Tournament tournament = ReaderJson.readJsonTournament(tournamentJson("20150524", "10:00", "")
				.replace("\"AdminAddress\":{},", "").replace(",\"Pitches\":[],\"Referees\":[]", "")
				.replace("\"GameId\":\"G1\",\"TeamHome\":\"Rovers Rugby Club\"", "\"GameId\":\"\",\"TeamHome\":\"W1\""));
		// Absent Pitches and Referees are read as empty lists rather than null.
		assertEquals(0, tournament.pitches.size());
		assertEquals(0, tournament.referees.size());
		// A game with an empty id gets one built from its team names. Here the two-character home
		// name W1 and Lio from the away team give W1Lio.
		assertEquals("W1Lio", tournament.categories.get(0).pools.get(0).games.get(0).idGame);

		String update = "{\"UpdatesLastIndex\":\"1\",\"Updates\":[{\"Competition\":\"C\",\"UpdateIndex\":1,\"Results\":["
				+ "{\"Category\":\"C\",\"PoolId\":\"0\",\"TeamHome\":\"A\",\"ScoreHome\":\"\",\"TeamAway\":\"B\",\"ScoreAway\":\"0\"},"
				+ "{\"Category\":\"C\",\"PoolId\":\"0\",\"TeamHome\":\"A\",\"ScoreHome\":\"3\",\"TeamAway\":\"B\",\"ScoreAway\":\"0\","
				+ "\"PoolRowHome\":{\"NameTeam\":\"A\",\"P\":\"\"},\"PoolRowAway\":{\"NameTeam\":\"B\",\"P\":\"1\",\"W\":\"0\",\"D\":\"0\","
				+ "\"L\":\"1\",\"PF\":\"0\",\"PA\":\"3\",\"Score\":\"0\"}},"
				+ "{\"Category\":\"C\",\"PoolId\":\"0\",\"TeamHome\":\"B\",\"ScoreHome\":\"5\",\"TeamAway\":\"A\",\"ScoreAway\":\"0\"}]}]}";
		// The first result has an empty home score and the second carries a home pool row with an
		// empty P.
		Update updateRead = ReaderJson.readJsonMultipleUpdates(tournament, update).get(0);
		// Two of the three results are kept, so a bad number costs no more than one result and the
		// rest of the update survives.
		assertEquals(2, updateRead.newResults.size());
		// B's row is read from the away pool row and found by category, pool id and team name.
		assertEquals(1, updateRead.getPoolRowInMap("C", "0", "B").nLost);
	}

	@Test
	public void clubsAndPitchesAreFoundForTheirTeamsAndIds() throws Exception {
		// Reads a fuller saved tournament through Tournament.parseJsonSingleTournament, the entry
		// point used besides ReaderJson.
		Tournament tournament = Tournament.parseJsonSingleTournament(StandIns.readData("tournament202.json"));
		// A team whose name adds a suffix to a club's name finds that club, and a name that
		// matches no club gives null.
		assertEquals("Hilversum", tournament.findClub("Hilversum 3").strNameClub);
		assertEquals("Castricum", tournament.findClub("Castricum Colts").strNameClub);
		assertNull(tournament.findClub("Zwolle"));
		assertEquals(52.2292, tournament.findPitch("Hilversum 1").fLatitude, 1e-9);
		assertNull(tournament.findPitch("Nowhere"));
		// A null pitch id returns null instead of throwing.
		assertNull(tournament.findPitch(null));
	}

	/**
	 * Only points, points for and points against affect the order, so the other counts keep their
	 * defaults.
	 */
	static Tournament.PoolRow row(String name, int points, int pointsFor, int pointsAgainst) {
		Tournament.PoolRow row = new Tournament.PoolRow(name);
		row.nPoints = points;
		row.nFor = pointsFor;
		row.nAgainst = pointsAgainst;
		return row;
	}

	@Test
	public void poolRowsOrderByPointsThenPointsDifference() {
		// Worked order: First leads on 7 points. Second (difference 30) and Third (difference 20)
		// tie on 5, and the larger difference wins. Fourth has the best difference, 50, but the
		// fewest points, which shows points are compared before difference.
		ArrayList<Tournament.PoolRow> rows = new ArrayList<Tournament.PoolRow>(Arrays.asList(
				row("Third", 5, 30, 10), row("Fourth", 2, 50, 0), row("First", 7, 10, 20), row("Second", 5, 40, 10)));
		Collections.sort(rows);
		assertEquals("First", rows.get(0).nameTeam);
		assertEquals("Second", rows.get(1).nameTeam);
		assertEquals("Third", rows.get(2).nameTeam);
		assertEquals("Fourth", rows.get(3).nameTeam);
	}
}
