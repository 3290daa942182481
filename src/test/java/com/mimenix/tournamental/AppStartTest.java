/*
 * Robolectric tests that drive the app through AppHarness: launching it, loading served
 * tournaments through the load screen, opening drawer sections, and calling ApplicationGlobals
 * directly. Within a test, what lasts across a simulated restart is what is kept in the shared
 * preferences and the private files. The assertions check action bar titles, the fragments in the
 * container, shown texts and the values returned by the shared state.
 */
package com.mimenix.tournamental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimenix.tournamental.data.Tournament;

import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

/** The start, the sections of the main screen and the shared state they rest on */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {

	@Test
	public void startRestoresSavedTournamentsAndOpensSummary() throws Exception {
		// The second load becomes current, and the list keeps the load order, as the assertions
		// below expect.
		loadTournament(1);
		loadTournament(0);
		globals().listChatMessages.add(new ApplicationGlobals.ChatMessage(ApplicationGlobals.TypeMessage.MATCHCHAT, "A1", "Anna", new java.util.Date(), "Hello\n"));
		globals().writeChat();
		// a new process: the memory is gone, the preferences and files stay
		globals().mTournaments.clear();
		globals().mIndexTournamentCurrent = -1;
		globals().listChatMessages.clear();

		// Passes through the launcher, which calls loadPrefs and then opens the main screen.
		ActivityMainNavigationDrawer main = (ActivityMainNavigationDrawer) launch();

		assertEquals(2, globals().numCurrentTournaments());
		assertEquals("NL Competitie~202", globals().getTournament(0).strNameTournament);
		// A tournament that is not current comes back by name only, with no details read.
		assertFalse(globals().getTournament(0).mBLoadedDetails);
		assertEquals("Sevens Cup~101", globals().getCurrentTournament().strNameTournament);
		assertTrue(globals().getCurrentTournament().mBLoadedDetails);
		// The restored current index is not -1, so the start opens the summary section.
		assertEquals("Summary", main.getSupportActionBar().getTitle());
		assertTrue(text(main).contains("Sevens Cup"));
		assertEquals("Anna", globals().listChatMessages.get(0).strUserNameSender);
		// The newline survives the JSON round trip.
		assertEquals("Hello\n", globals().listChatMessages.get(0).strMessage);
	}

	@Test
	public void drawerItemsOpenTheirSections() throws Exception {
		// with no tournament every section opens, empty
		ActivityMainNavigationDrawer first = (ActivityMainNavigationDrawer) launch();
		// Positions 1 to 7 with no tournament loaded: each must open without throwing.
		for (int position = 1; position < 8; position++)
			section(first, position);
		ActivityMainNavigationDrawer main = loadTournament(0);
		Class<?>[] sections = {FragmentLoadedTournaments.class, FragmentTournamentSummary.class, FragmentListCompetitions.class,
				FragmentTournamentClubs.class, FragmentTournamentPitches.class, FragmentTournamentPool.class,
				FragmentTournamentSchedule.class, FragmentTournamentSearchGames.class};
		String[] titles = main.getResources().getStringArray(R.array.section_titles);
		// Each position must map to the framework fragment that newSection builds and to the title
		// at the same index.
		for (int position = 0; position < sections.length; position++) {
			section(main, position);
			assertSame(sections[position], main.getFragmentManager().findFragmentById(R.id.container).getClass());
			assertEquals(titles[position], main.getSupportActionBar().getTitle());
		}
		// The chat section lives in the support manager, so the framework container must be empty
		// afterwards.
		section(main, 8);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentChat);
		assertEquals(null, main.getFragmentManager().findFragmentById(R.id.container));
		assertEquals("Chat", main.getSupportActionBar().getTitle());
	}

	@Test
	public void teamButtonOpensCompetitionsWithTheTeamHighlightedAndPitchButtonOpensPitches() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		View teams = section(main, 3);
		// clubs are sorted by name: Amsterdam Ladies, Amsterdam RC, Bristol, ...
		Button buttonBristol = (Button) teams.findViewById(1002);
		assertEquals("Bristol", buttonBristol.getText().toString());
		buttonBristol.performClick();
		idle();
		assertEquals("Competitions", main.getSupportActionBar().getTitle());
		// Expanding group 0 makes its child cells exist, so the team's cell can be found.
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.spinner_categories);
		list.expandGroup(0);
		idle();
		TextView cellBristol = findText(list, "Bristol");
		assertEquals(Color.parseColor("#FFFF00"), cellBristol.getCurrentTextColor());

		// back in Teams, the list scrolls down to Bristol
		teams = section(main, 3);
		// A scroll offset above 0 shows the list moved down to the selected team.
		assertTrue(teams.findViewById(R.id.tournament_teams_scrollview_teams).getScrollY() > 0);
		for (int i = 0; i < ((LinearLayout) teams.findViewById(R.id.tournament_teams_layout)).getChildCount(); i++) {
			View child = ((LinearLayout) teams.findViewById(R.id.tournament_teams_layout)).getChildAt(i);
			if (child instanceof Button && ((Button) child).getText().toString().equals("Veld 3")) {
				child.performClick();
				break;
			}
		}
		idle();
		assertEquals("Pitches", main.getSupportActionBar().getTitle());
		FragmentTournamentPitches pitches = (FragmentTournamentPitches) main.getFragmentManager().findFragmentById(R.id.container);
		assertEquals(1002, pitches.mIdButtonToScrollTo);
		// the list scrolls down to that pitch, the last one
		assertTrue(((View) main.findViewById(R.id.tournament_pitches_layout).getParent()).getScrollY() > 0);
	}

	/**
	 * Depth-first search that returns the first view whose text matches exactly, or null.
	 */
	static TextView findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return (TextView) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void currentTournamentIsOverOnlyDaysAfterItsEnd() throws Exception {
		Tournament over = Tournament.parseJsonSingleTournament(StandIns.readData("tournament303.json"));
		Tournament running = Tournament.parseJsonSingleTournament(StandIns.readData("tournament101.json"));
		// Passes each index from addTournament straight in; the return value is true only for the
		// tournament that is over.
		assertTrue(globals().setCurrentTournamentIndex(globals().addTournament(over)));
		assertFalse(globals().setCurrentTournamentIndex(globals().addTournament(running)));
	}

	@Test
	public void removingAnEarlierTournamentKeepsTheSameOneCurrent() throws Exception {
		// Current is 1 (B); removing 0 moves B to index 0 and keeps it current; removing 0 again
		// removes the current one, giving -1.
		globals().addTournament(new Tournament("A~1"));
		globals().addTournament(new Tournament("B~2"));
		globals().setCurrentTournamentIndex(1);
		globals().removeTournament(0);
		assertEquals("B~2", globals().getCurrentTournament().strNameTournament);
		globals().removeTournament(0);
		assertEquals(-1, globals().getCurrentTournamentIndex());
	}

	@Test
	public void imageComesFromItsCachedFileWithoutADownload() throws Exception {
		// Mode 0 is MODE_PRIVATE; the image is put under the cache name before the call.
		try (FileOutputStream out = globals().openFileOutput("Club.logo", 0)) {
			out.write(Files.readAllBytes(new java.io.File(StandIns.DATA, "images/logo_bristol.png").toPath()));
		}
		View view = new View(globals());
		// a download would answer null at first: this address has no image
		assertNotNull(globals().getImageFromUrlOrCache(globals(), null, "Club.logo", "http://tournaments.example/images/none.png", view));
		// The background is already set when the call returns, so it came from the cache and not
		// from a download.
		assertNotNull(view.getBackground());
	}
}
