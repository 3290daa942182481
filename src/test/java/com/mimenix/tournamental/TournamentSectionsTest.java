/*
 * Exercises the tournament browser, loading, and the sections of the main navigation drawer
 * against tournaments read from StandIns.DATA. The tests treat loadTournament(n) as loading the
 * nth listed tournament, which then becomes current in globals(). section(main, n) gives the view
 * of drawer section n: 0 loaded tournaments, 1 summary, 2 competitions, 3 teams, 4 pitches, 5
 * pools, 6 schedule, 7 search. Most assertions read the text of a whole section, so a change in
 * labels, line breaks or order shows up here. StandIns.DATA is static and shared, so a test that
 * changes it restores it in finally.
 */
package com.mimenix.tournamental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.mimenix.tournamental.data.Tournament;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** Browsing and loading tournaments and the sections that show them, from the app's start on the stand-in's data */
@RunWith(RobolectricTestRunner.class)
public class TournamentSectionsTest extends AppHarness {

	/**
	 * Asks the adapter for a fresh row view, so a row can be checked or clicked without the list
	 * being laid out.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void browseListsTournamentsMarkingTheLoadedOne() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		section(main, 0).findViewById(R.id.buttonLoadTournament).performClick();
		Activity load = start(shadowOf(main).getNextStartedActivity());
		ListView list = (ListView) load.findViewById(R.id.listViewLoadTournamentButtons);
		// The list fills only after its download finishes, so the test waits until the adapter
		// reports all three tournaments.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("Winter Tens", ((TextView) row(list, 2).findViewById(R.id.label)).getText().toString());
		ImageView iconLoaded = (ImageView) row(list, 0).findViewById(R.id.icon);
		ImageView iconNew = (ImageView) row(list, 1).findViewById(R.id.icon);
		// The icon shows a tournament already loaded differently from one still to download.
		assertEquals(R.drawable.alreadysharper, shadowOf(iconLoaded.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.download, shadowOf(iconNew.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void failedBrowseShowsTheErrorAndReloadRetries() throws Exception {
		File data = StandIns.DATA;
		// Pointing the data at a missing directory makes the download fail with a Not Found
		// reason.
		StandIns.DATA = new File("target/no-data");
		try {
			Activity load = start(new Intent(globals(), ActivityLoadTournament.class));
			// The view with id 3999 appears only after a failed download, and clicking it retries.
			idleUntil(() -> load.findViewById(3999) != null);
			assertTrue(text(load), text(load).contains("Cannot download. Reason:Not Found"));
			StandIns.DATA = data;
			load.findViewById(3999).performClick();
			ListView list = (ListView) load.findViewById(R.id.listViewLoadTournamentButtons);
			idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
			// After a good retry that view is gone.
			assertEquals(null, load.findViewById(3999));

			StandIns.DATA = new File("target/no-data");
			// With no active network, the screen says it cannot update.
			shadowOf((ConnectivityManager) globals().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			start(new Intent(globals(), ActivityLoadTournament.class));
			idleUntil(() -> "Not connected to Internet, so cannot update".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restores the shared static even when an assertion fails, so later tests read the
			// real data.
			StandIns.DATA = data;
		}
	}

	@Test
	public void loadingSavesTheTournamentMakesItCurrentAndSaysWhatHappened() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		assertEquals("Tournament Sevens Cup~101 details loaded", ShadowToast.getTextOfLatestToast());
		// The loaded tournament is saved in the app's files directory under its name.
		assertTrue(new File(globals().getFilesDir(), "Sevens Cup~101").isFile());
		assertEquals("Sevens Cup~101", globals().getCurrentTournament().strNameTournament);
		// After loading, the main screen opens on the Summary section.
		assertEquals("Summary", main.getSupportActionBar().getTitle());

		loadTournament(0);
		// Loading the same tournament again replaces its details and adds no second entry.
		assertEquals("Tournament Sevens Cup~101 was already loaded, details replaced", ShadowToast.getTextOfLatestToast());
		assertEquals(1, globals().numCurrentTournaments());
		loadTournament(2);
		// A tournament past its end is still loaded, with a warning.
		assertEquals("Please note that Tournament Winter Tens~303 is over", ShadowToast.getTextOfLatestToast());
		assertEquals(2, globals().numCurrentTournaments());

		// of two tournaments tapped in a row, only the later one is loaded
		Activity load = start(new Intent(globals(), ActivityLoadTournament.class));
		ListView list = (ListView) load.findViewById(R.id.listViewLoadTournamentButtons);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Taps row 1 and then row 0 at once. Only the last tap loads, so the count stays at two
		// and the toast names the tournament at row 0.
		list.performItemClick(row(list, 1), 1, 1);
		list.performItemClick(row(list, 0), 0, 0);
		idleUntil(() -> "Tournament Sevens Cup~101 was already loaded, details replaced".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, globals().numCurrentTournaments());
	}

	@Test
	public void loadedTournamentsSelectReadsTheSavedFileAndDeleteAsksFirst() throws Exception {
		loadTournament(1);
		loadTournament(0);
		// Clearing the in-memory list before launching makes the loaded section rebuild its
		// entries from the saved files.
		globals().mTournaments.clear();
		ActivityMainNavigationDrawer main = (ActivityMainNavigationDrawer) launch();
		LinearLayout rows = (LinearLayout) section(main, 0).findViewById(R.id.linearLayoutTournamentButtons);
		// In each entry, child 0 selects the tournament and child 1 deletes it.
		assertEquals(2, rows.getChildCount());

		((RelativeLayout) rows.getChildAt(0)).getChildAt(0).performClick();
		// Selecting reads the saved details, makes the entry current and restarts the main screen.
		assertTrue(globals().getTournament(0).mBLoadedDetails);
		assertEquals(0, globals().getCurrentTournamentIndex());
		assertEquals(ActivityMainNavigationDrawer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		((RelativeLayout) rows.getChildAt(1)).getChildAt(1).performClick();
		// Deleting waits for the dialog's confirming button.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, globals().numCurrentTournaments());
		assertEquals(1, rows.getChildCount());

		// an entry whose saved file is gone, after a restart: the tap says so and drops it, and the
		// list goes on working
		loadTournament(0);
		// Removing the saved file leaves the entry listed while its details are gone.
		new File(globals().getFilesDir(), "Sevens Cup~101").delete();
		main = (ActivityMainNavigationDrawer) launch();
		// The league tournament comes first here, so the Sevens Cup entry sits at index 1.
		LinearLayout rowsRestarted = (LinearLayout) section(main, 0).findViewById(R.id.linearLayoutTournamentButtons);
		((RelativeLayout) rowsRestarted.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("No local data found for Tournament Sevens Cup~101\nPlease reload it", ShadowToast.getTextOfLatestToast());
		// The failing entry is dropped from the list at once.
		assertEquals(1, rowsRestarted.getChildCount());
		((RelativeLayout) rowsRestarted.getChildAt(0)).getChildAt(0).performClick();
		// The remaining entry still selects correctly after the other is dropped.
		assertEquals("NL Competitie~202", globals().getCurrentTournament().strNameTournament);
		assertEquals(1, ((LinearLayout) section(main, 0).findViewById(R.id.linearLayoutTournamentButtons)).getChildCount());
	}

	@Test
	public void summaryShowsTheTournamentItsImageAndUpcomingGames() throws Exception {
		ActivityMainNavigationDrawer main = (ActivityMainNavigationDrawer) launch();
		// With nothing loaded, the summary says so.
		assertTrue(text(section(main, 1)).contains("NO TOURNAMENT LOADED"));

		main = loadTournament(0);
		// Firing the update alarm fetches updates, and the test waits until the tournament records
		// one as received.
		fireAlarm("GetAllUpdates");
		idleUntil(() -> globals().getCurrentTournament().mTimeLastUpdateReceived != 0);
		for (Tournament.Club club : globals().getCurrentTournament().clubs) {
			if (club.strNameClub.equals("Bristol Ladies"))
				globals().mTeamsFavourite.add(club);
		}
		View summary = section(main, 1);
		String text = text(summary);
		// The header lines give the name, start, end, last update check and last update received,
		// each on its own line.
		assertTrue(text, text.matches("(?s)Sevens Cup\nStarts: .*\nEnds: .*\nLast Update Check: .*\nLast Update Received: .*"));
		// kickoffs on a 24-hour clock
		assertTrue(text, text.contains("16:00: L.T1 - L.T2"));
		assertTrue(text.contains("Three days of sevens rugby for men and ladies.\nPools, then a cup"));
		assertTrue(text.contains("Main Upcoming Games"));
		// The main upcoming list includes some games but not Dublin - Edinburgh, and the
		// favourites list follows because Bristol Ladies was added.
		assertTrue(text.contains("09:00: Amsterdam Ladies - Bristol Ladies"));
		assertFalse(text.contains("Dublin - Edinburgh"));
		assertTrue(text.contains("Upcoming Games for Favourites"));
		View root = summary.findViewById(R.id.layout_root);
		// The tournament image arrives after a download, becomes the background, and is saved as
		// the tournament name plus .image.
		idleUntil(() -> root.getBackground() instanceof BitmapDrawable);
		assertTrue(new File(globals().getFilesDir(), "Sevens Cup~101.image").isFile());

		// without an image the text keeps its dark background
		View summaryNoImage = section(loadTournament(1), 1);
		assertEquals(Color.parseColor("#004400"), ((ColorDrawable) summaryNoImage.findViewById(R.id.layout_root).getBackground()).getColor());
	}

	@Test
	public void competitionsShowThePoolsTablesAndGamesAndOpenAGame() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		ExpandableListView list = (ExpandableListView) section(main, 2).findViewById(R.id.spinner_categories);
		// Each group is a category and pool pair.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Ladies Sevens, Pool L", list.getExpandableListAdapter().getGroup(2));
		View pool = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		String text = text(pool);
		// The table header and a zero-filled row for each team come before the scheduled games.
		assertTrue(text, text.contains("Team\nP \nW \nD \nL  \nPF \nPA  \nPts\nAmsterdam RC\n0\n"));
		assertTrue(text.contains("Scheduled Games:"));
		// The game row is found through the text of its home team cell, two levels below the row.
		TableRow rowGame = (TableRow) AppStartTest.findText(pool, "Cardiff ").getParent().getParent();
		rowGame.performClick();
		Intent intentGame = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityGame.class.getName(), intentGame.getComponent().getClassName());
		// The game screen receives the game id through this extra.
		assertEquals("A3", intentGame.getStringExtra("com.mimenix.tournamental.IdGame"));
	}

	@Test
	public void poolsShowTheChosenPoolOrKnockoutAndRememberTheChoice() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) globals().getSystemService(Context.ALARM_SERVICE));
		// Opening the pools section schedules one more alarm, counted against those already set.
		int numAlarms = alarms.getScheduledAlarms().size();
		View pools = section(main, 5);
		assertEquals(numAlarms + 1, alarms.getScheduledAlarms().size());
		Spinner categories = (Spinner) pools.findViewById(R.id.spinner_categories);
		Spinner poolIds = (Spinner) pools.findViewById(R.id.spinner_pools);
		idle();
		// The first category offers three pools or knockouts.
		assertEquals(3, poolIds.getCount());
		categories.setSelection(1);
		idle();
		// A chosen category or pool is stored in globals, so it survives leaving the section.
		assertEquals("Ladies Sevens", globals().mStrNameCategorySelected);
		assertTrue(text(pools).contains("Cardiff Ladies"));
		poolIds.setSelection(1);
		idle();
		assertEquals("LF", globals().mStrIdPoolOrKnockoutSelected);
		assertTrue(text(pools).contains("L.T1"));
		// Switching to the summary and back rebuilds the pools section from the stored choice.
		pools = section(main, 1);
		pools = section(main, 5);
		assertEquals("Ladies Sevens", ((Spinner) pools.findViewById(R.id.spinner_categories)).getSelectedItem());
		assertTrue(text(pools).contains("L.T1"));
		assertEquals("LF", ((Spinner) pools.findViewById(R.id.spinner_pools)).getSelectedItem());
		assertEquals("LF", globals().mStrIdPoolOrKnockoutSelected);

		((Spinner) pools.findViewById(R.id.spinner_categories)).setSelection(0);
		idle();
		((Spinner) pools.findViewById(R.id.spinner_pools)).setSelection(2);
		idle();
		// In the first category, position 2 is the Cup knockout.
		assertEquals("Cup", globals().mStrIdPoolOrKnockoutSelected);
		assertTrue(text(pools).contains("A.T1"));

		// a category of knockouts alone shows its knockout
		ActivityMainNavigationDrawer league = loadTournament(1);
		// In the league tournament, category 2 is that knockout-only category.
		pools = section(league, 5);
		((Spinner) pools.findViewById(R.id.spinner_categories)).setSelection(2);
		idle();
		assertTrue(text(pools), text(pools).contains("Eemland"));
		section(league, 1);
		// The choice survives a section change here as well.
		assertTrue(text(section(league, 5)).contains("Eemland"));
	}

	@Test
	public void scheduleGridsKickoffsByPitchWithFavouritesHighlighted() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		globals().mTeamsFavourite.add(globals().getCurrentTournament().findClub("Dublin"));
		View schedule = section(main, 6);
		String text = text(schedule);
		// The grid starts with a kickoff heading, then one column per pitch.
		assertTrue(text, text.startsWith("K.O.\nVeld 1\nVeld 2\nVeld 3\n"));
		// A game with a favourite club has a different text colour from the other games.
		assertEquals(Color.parseColor("#FFFFFF"), AppStartTest.findText(schedule, "Dublin\nEdinburgh").getCurrentTextColor());
		assertEquals(Color.parseColor("#AAAAAA"), AppStartTest.findText(schedule, "Bristol\nCardiff").getCurrentTextColor());
	}

	@Test
	public void teamsShowLogosFavouritesFirstAndOpenTheHomeLink() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		View teams = section(main, 3);
		// With no favourites, the teams section opens with this heading.
		assertTrue(text(teams).startsWith("NO FAVOURITE CLUBS YET"));
		// Logos are downloaded and saved as the club name plus .logo, and the test waits until
		// both the file and the button background are present.
		idleUntil(() -> new File(globals().getFilesDir(), "Bristol.logo").isFile() && teams.findViewById(1002).getBackground() instanceof BitmapDrawable);

		// Child 2 of a club row marks the club as a favourite, and the section then redraws with
		// that club first.
		LinearLayout rowBristol = (LinearLayout) teams.findViewById(1002).getParent();
		((ImageButton) rowBristol.getChildAt(2)).performClick();
		idle();
		View teamsRedrawn = main.findViewById(R.id.container);
		assertEquals("Bristol", ((Button) teamsRedrawn.findViewById(2000)).getText().toString());
		assertEquals("Bristol", globals().mTeamsFavourite.get(0).strNameClub);

		// Tapping the home link opens it through ACTION_VIEW.
		AppStartTest.findText(teamsRedrawn, "http://bristol.example/").performClick();
		Intent intentBrowser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intentBrowser.getAction());
		assertEquals(Uri.parse("http://bristol.example/"), intentBrowser.getData());

		// a club without a home link gets no link button
		View teamsLeague = section(loadTournament(1), 3);
		assertTrue(text(teamsLeague).contains("A club without a web site."));
		assertEquals(null, AppStartTest.findText(teamsLeague, ""));
	}

	@Test
	public void pitchesShowInMapsOrSayMapsCannotLoad() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		View pitches = section(main, 4);
		String text = text(pitches);
		// Each pitch lists its name, a maps button, its clubs, a description and then its games.
		assertTrue(text, text.startsWith("Veld 1\nShow in Maps\n    Clubs:Amsterdam RC, Dublin\n    Main pitch with stand\n"));
		assertTrue(text.contains(" : Amsterdam RC vs Bristol"));
		// Veld 3 has no coordinates, so no maps button
		assertEquals(2, text.split("Show in Maps").length - 1);
		pitches.findViewById(1000).performClick();
		// With no app for geo intents, the maps button shows a toast.
		assertEquals("Sorry, cannot load Maps", ShadowToast.getTextOfLatestToast());

		Intent intentGeo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.3702,4.8952"));
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new android.content.pm.ActivityInfo();
		resolveInfo.activityInfo.packageName = "maps.example";
		resolveInfo.activityInfo.name = "Maps";
		// Registering an activity for the geo intent makes the same tap start it with the pitch
		// coordinates.
		shadowOf(globals().getPackageManager()).addResolveInfoForIntent(intentGeo, resolveInfo);
		pitches.findViewById(1000).performClick();
		assertEquals(Uri.parse("geo:52.3702,4.8952"), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void searchShowsTheFilterRow() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		View search = section(main, 7);
		// The search section shows a filter spinner, view id 1001, with three entries.
		assertEquals(3, ((Spinner) search.findViewById(1001)).getCount());
		assertTrue(text(search).startsWith("hello0\nSpin 1"));
	}
}
