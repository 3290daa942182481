/*
 * Checks, under Robolectric, how tournament updates reach the app and how results change the
 * tables. Three tests go through alarms: fireAlarm or a broadcast starts the work, downloads go to
 * TournamentDataStandIn behind the JVM proxy, and the tests wait on a notification, a toast or a
 * reset check time before asserting. The other tests call Tournament directly on sample data
 * parsed by sample, feed it results built by result or pushed score strings, and read points
 * through points. markers turns a list's shown pool headers into text for comparison.
 */
package com.mimenix.tournamental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mimenix.tournamental.data.NewResult;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.util.ReceiverAlarms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;
import standins.TournamentDataStandIn;

/** Background updates and the rules that apply results */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppHarness {

	@Test
	public void firedAlarmDownloadsUpdatesAndShowsNewStandingsMarkerAndNotification() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		ExpandableListView list = (ExpandableListView) section(main, 2).findViewById(R.id.spinner_categories);
		// two pools open while the update comes
		list.expandGroup(0);
		list.expandGroup(1);
		idle();
		Tournament tournament = globals().getCurrentTournament();
		fireAlarm("GetAllUpdates");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) globals().getSystemService(Context.NOTIFICATION_SERVICE));
		// Waiting for the notification means the three updates have been applied before the
		// asserts read the tournament.
		idleUntil(() -> notifications.size() == 1);

		assertEquals("3 updates received", shadowOf(notifications.getAllNotifications().get(0)).getContentText());
		// The last index 2 is where the periodic check later starts from, asking from 3.
		assertEquals(2, tournament.getIndexLastUpdate());
		Tournament.Pool poolA = tournament.findPool("Mens Sevens", "A");
		assertEquals("Amsterdam RC", poolA.rows.get(0).nameTeam);
		assertEquals(4, poolA.rows.get(0).nPoints);
		assertEquals(2, poolA.rows.get(0).nPlayed);
		Tournament.Knockout cup = tournament.findKnockout("Mens Sevens", "Cup");
		assertEquals("Amsterdam RC", cup.games.get(0).nameTeamHome);
		assertEquals("Firenze", cup.games.get(0).nameTeamAway);
		assertEquals("Dublin", cup.games.get(1).nameTeamHome);
		// the shown list is redrawn: the table has the new points, the pool its marker
		String text = text(list);
		// Amsterdam RC's row reads played 2, won 2, two zero columns, then 47 and 12, and 4
		// points; these values appear only after the update, so the open list was rebuilt from the
		// new data.
		assertTrue(text, text.contains("Amsterdam RC\n2\n2\n0\n0\n47\n12\n4\n"));
		View markerPoolA = list.getChildAt(0).findViewById(R.id.image_list_group_competition_updates);
		// Pool A got new results, so its header shows the rugbyexclamation image.
		assertEquals(R.drawable.rugbyexclamation, shadowOf(((android.widget.ImageView) markerPoolA).getDrawable()).getCreatedFromResId());
		assertEquals("Mens Sevens, Pool A!\n", markers(list));
		// the list survives a resume with the pools open
		controllers.get(main).pause().resume();
		idle();
		assertEquals(text, text(list));

		// fetching all updates again, as opening Pools asks, counts none of them twice
		tournament.mTimeLastUpdateChecked = 0;
		section(main, 5);
		fireAlarm("GetAllUpdates");
		idleUntil(() -> tournament.mTimeLastUpdateChecked != 0);
		// No notification is present, and pool A's 4 points, 47 for and 2 won match the first
		// download, so the three updates applied before are not counted again.
		assertEquals(0, notifications.size());
		assertEquals(4, poolA.rows.get(0).nPoints);
		assertEquals(47, poolA.rows.get(0).nFor);
		assertEquals(2, poolA.rows.get(0).nWon);

		// the pools with new results show their markers as Competitions opens, and after groups open
		ExpandableListView listOpened = (ExpandableListView) section(main, 2).findViewById(R.id.spinner_categories);
		// A fresh Competitions list shows markers on pools A and B only; the Ladies pools got no
		// new results.
		assertEquals("Mens Sevens, Pool A!\nMens Sevens, Pool B!\nLadies Sevens, Pool L\nLadies Sevens, Pool LF\n", markers(listOpened));
		listOpened.expandGroup(2);
		idle();
		// markers reads only the list's current child views, so once group 2 opens, the LF header
		// is no longer among them.
		assertEquals("Mens Sevens, Pool A!\nMens Sevens, Pool B!\nLadies Sevens, Pool L\n", markers(listOpened));

		// the periodic check asks from the last index on, and the answer "None" adds nothing
		tournament.mTimeLastUpdateChecked = 0;
		fireAlarm("GetUpdatesFrom");
		idleUntil(() -> tournament.mTimeLastUpdateChecked != 0);
		assertEquals(0, notifications.size());
		assertEquals(3, tournament.mUpdates.size());
		assertTrue(TournamentDataStandIn.requests.contains("/tournamentsdata/updatesfrom000101"));
		assertEquals("/tournamentsdata/updatesfrom003101", TournamentDataStandIn.requests.get(TournamentDataStandIn.requests.size() - 1));
	}

	/** Each shown pool header's title, with "!" where its new-results marker shows */
	static String markers(ExpandableListView list) {
		// Adds one line per child view that has the marker image: the header title, then "!" when
		// the marker is VISIBLE; views without that image are left out.
		StringBuilder headers = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View marker = list.getChildAt(i).findViewById(R.id.image_list_group_competition_updates);
			if (marker != null)
				headers.append(((TextView) list.getChildAt(i).findViewById(R.id.lblListHeader)).getText()).append(marker.getVisibility() == View.VISIBLE ? "!\n" : "\n");
		}
		return headers.toString();
	}

	@Test
	public void failedDownloadToastsOnce() throws Exception {
		loadTournament(0);
		// the updates server can't be reached
		String portProxy = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "9");
		try {
			fireAlarm("GetAllUpdates");
			// The first failure shows a toast that names tournament 101.
			idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Error loading Tournament 101 update:"));
			int numToasts = ShadowToast.shownToastCount();
			Tournament tournament = globals().getCurrentTournament();
			tournament.mTimeLastUpdateChecked = 0;
			fireAlarm("GetUpdatesFrom");
			idleUntil(() -> tournament.mTimeLastUpdateChecked != 0);
			// The second failed check, from the periodic alarm, adds no toast: the count taken
			// after the first error is unchanged.
			assertEquals(numToasts, ShadowToast.shownToastCount());
		} finally {
			System.setProperty("http.proxyPort", portProxy);
		}
	}

	@Test
	public void tournamentDayAlarmsSwitchThePeriodicCheck() throws Exception {
		loadTournament(0);
		// The broadcast goes straight to ReceiverAlarms, as a fired tournament-day alarm would.
		globals().sendBroadcast(new Intent(globals(), ReceiverAlarms.class)
				.putExtra("AlarmType", "OnStartTournamentDay").putExtra("IdTournament", "101"));
		idle();
		// The receiver hands its work to a started service, which must be run before its alarms
		// can be read.
		runStartedService();
		int numPeriodic = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) globals().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("GetUpdatesFrom".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("AlarmType"))) {
				numPeriodic++;
				assertEquals(60000L, alarm.interval);
			}
		}
		// Exactly one GetUpdatesFrom alarm is scheduled, and it repeats every 60000 ms, one
		// minute.
		assertEquals(1, numPeriodic);
	}

	static Tournament sample(String name) throws Exception {
		// readData fills the data's {D+n} day placeholders before parsing, so the sample's dates
		// count from today.
		return Tournament.parseJsonSingleTournament(StandIns.readData(name));
	}

	static NewResult result(String category, String pool, String home, int scoreHome, String away, int scoreAway, String pointsHome) {
		NewResult result = new NewResult();
		result.strCategory = category;
		result.strPoolId = pool;
		result.nameTeamHome = home;
		result.scoreHome = scoreHome;
		result.nameTeamAway = away;
		result.scoreAway = scoreAway;
		result.strLeaguePointsHome = pointsHome;
		// A points value of "-1" leaves the points to the tournament's rules; the away side always
		// gets "-1" from this helper.
		result.strLeaguePointsAway = "-1";
		return result;
	}

	static int points(Tournament.Pool pool, String team) {
		return pool.rows.get(pool.findRowByTeamName(team)).nPoints;
	}

	@Test
	public void fifteensGiveFourTwoNoneAndALosingBonusWithinSeven() throws Exception {
		Tournament league = sample("tournament202.json");
		Tournament.Pool pool = league.findPool("De Lotto Ereklasse", "De Lotto Kampioenspoule");
		// 20-13 is a loss by 7, within the seven-point bonus, so Hilversum gets 4 and Castricum 1.
		league.addResult(result("De Lotto Ereklasse", "De Lotto Kampioenspoule", "Hilversum", 20, "Castricum", 13, "-1"));
		assertEquals(4, points(pool, "Hilversum"));
		assertEquals(1, points(pool, "Castricum"));
		// The 10-10 draw adds 2 each: Hilversum reaches 6 and Castricum 3.
		league.addResult(result("De Lotto Ereklasse", "De Lotto Kampioenspoule", "Castricum", 10, "Hilversum", 10, "-1"));
		assertEquals(6, points(pool, "Hilversum"));
		assertEquals(3, points(pool, "Castricum"));
		Tournament.Pool plate = league.findPool("De Lotto Ereklasse", "De Lotto Nationale Plate");
		league.addResult(result("De Lotto Ereklasse", "De Lotto Nationale Plate", "Eemland", 30, "Haagsche", 22, "-1"));
		// In the Plate pool, 30-22 is a loss by 8, one past seven, so Haagsche gets no bonus.
		assertEquals(0, points(plate, "Haagsche"));
	}

	@Test
	public void sevensGiveTwoOneNoneWithoutBonusAndUpdatePointsReplaceThem() throws Exception {
		Tournament sevens = sample("tournament101.json");
		Tournament.Pool pool = sevens.findPool("Mens Sevens", "A");
		sevens.addResult(result("Mens Sevens", "A", "Amsterdam RC", 12, "Bristol", 7, "-1"));
		assertEquals(2, points(pool, "Amsterdam RC"));
		assertEquals(0, points(pool, "Bristol"));
		sevens.addResult(result("Mens Sevens", "A", "Bristol", 5, "Cardiff", 5, "-1"));
		assertEquals(1, points(pool, "Bristol"));
		// Cardiff loses 0-7, which would give it 0, but the given "3" is used instead: 1 from the
		// draw plus 3 makes 4.
		sevens.addResult(result("Mens Sevens", "A", "Cardiff", 0, "Amsterdam RC", 7, "3"));
		assertEquals(4, points(pool, "Cardiff"));
	}

	@Test
	public void aResultForAPlayedGameIsNotCountedTwiceAsPlayed() throws Exception {
		Tournament sevens = sample("tournament101.json");
		Tournament.Pool pool = sevens.findPool("Mens Sevens", "A");
		sevens.addResult(result("Mens Sevens", "A", "Amsterdam RC", 12, "Bristol", 7, "-1"));
		// The same game at 14-7 replaces 12-7: played stays 1, nFor is 14 rather than 26, and
		// points are 2 rather than 4.
		sevens.addResult(result("Mens Sevens", "A", "Amsterdam RC", 14, "Bristol", 7, "-1"));
		assertEquals(1, pool.rows.get(pool.findRowByTeamName("Amsterdam RC")).nPlayed);
		assertEquals(14, pool.games.get(0).scoreHome);
		// and the score it replaces leaves the table
		assertEquals(14, pool.rows.get(pool.findRowByTeamName("Amsterdam RC")).nFor);
		assertEquals(2, points(pool, "Amsterdam RC"));
	}

	@Test
	public void completedPoolFillsTheNextPoolAndKnockoutGamesPassOnWinnerAndLoser() throws Exception {
		Tournament sevens = sample("tournament101.json");
		// A pushed score is a game id and a " home-away" text with a leading space.
		sevens.addPushedScore("L1", " 12-7");
		sevens.addPushedScore("L2", " 0-5");
		Tournament.Pool poolFinal = sevens.findPool("Ladies Sevens", "LF");
		// Until pool L has all its results, LF's first game keeps the placeholder L.T1.
		assertEquals("L.T1", poolFinal.games.get(0).nameTeamHome);
		// L3 is pool L's last game; once its score is in, LF's slots take the ranked teams.
		sevens.addPushedScore("L3", " 7-7");
		// a repeated final score gives the start points once
		sevens.addPushedScore("L3", " 7-7");
		// Amsterdam Ladies 3 points, Cardiff Ladies 3 (a smaller difference), Bristol Ladies 2
		assertEquals("Amsterdam Ladies", poolFinal.games.get(0).nameTeamHome);
		assertEquals("Cardiff Ladies", poolFinal.games.get(0).nameTeamAway);
		assertEquals("Amsterdam Ladies", poolFinal.rows.get(0).nameTeam);
		// Amsterdam Ladies starts pool LF on 1 point, and it stays 1 although L3's score came
		// twice.
		assertEquals(1, poolFinal.rows.get(0).nPoints);

		Tournament.Knockout cup = sevens.findKnockout("Mens Sevens", "Cup");
		// The semi-final teams are set by hand, so that passing on winners and losers is tested
		// apart from the pools.
		cup.games.get(0).nameTeamHome = "Amsterdam RC";
		cup.games.get(0).nameTeamAway = "Firenze";
		cup.games.get(1).nameTeamHome = "Dublin";
		cup.games.get(1).nameTeamAway = "Bristol";
		sevens.addPushedScore("SF1", " 10-14");
		sevens.addPushedScore("SF2", " 21-0");
		// SF1 10-14 sends its away side Firenze to game 2 as home, and SF2 21-0 sends Dublin as
		// away; the losers, Amsterdam RC and Bristol, meet in game 3 in the same order.
		assertEquals("Firenze", cup.games.get(2).nameTeamHome);
		assertEquals("Dublin", cup.games.get(2).nameTeamAway);
		assertEquals("Amsterdam RC", cup.games.get(3).nameTeamHome);
		assertEquals("Bristol", cup.games.get(3).nameTeamAway);
	}
}
