package com.mimenix.tournamental;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;

/**
 * The main screen: a navigation drawer whose items open the sections in the container.
 */
public class ActivityMainNavigationDrawer extends ActionBarActivity implements FragmentNavigationDrawer.NavigationDrawerCallbacks {

	FragmentNavigationDrawer mNavigationDrawerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_navigation_drawer);
		mNavigationDrawerFragment = (FragmentNavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		if (savedInstanceState == null) {
			// Summary when a tournament is current, else the list of tournaments
			doSelectItem(((ApplicationGlobals) getApplicationContext()).getCurrentTournamentIndex() != -1 ? 1 : 0);
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// FragmentChat is a support fragment, the other sections are framework fragments: one
		// section shows at a time, so the other manager's section is removed
		FragmentManager fragmentManager = getFragmentManager();
		android.support.v4.app.FragmentManager fragmentManagerSupport = getSupportFragmentManager();
		if (position == 8) {
			Fragment fragmentShown = fragmentManager.findFragmentById(R.id.container);
			if (fragmentShown != null)
				fragmentManager.beginTransaction().remove(fragmentShown).commit();
			fragmentManagerSupport.beginTransaction().replace(R.id.container, new FragmentChat()).commit();
		} else {
			android.support.v4.app.Fragment fragmentChat = fragmentManagerSupport.findFragmentById(R.id.container);
			if (fragmentChat != null)
				fragmentManagerSupport.beginTransaction().remove(fragmentChat).commit();
			fragmentManager.beginTransaction().replace(R.id.container, newSection(position)).commit();
		}
		onSectionAttached(position);
	}

	Fragment newSection(int position) {
		switch (position) {
			case 1: return FragmentTournamentSummary.newInstance(position);
			case 2: return FragmentListCompetitions.newInstance(position);
			case 3: return FragmentTournamentClubs.newInstance(position);
			case 4: return FragmentTournamentPitches.newInstance(position);
			case 5: return FragmentTournamentPool.newInstance(position);
			case 6: return FragmentTournamentSchedule.newInstance(position);
			case 7: return FragmentTournamentSearchGames.newInstance(position);
			default: return FragmentLoadedTournaments.newInstance(position);
		}
	}

	/** Puts the section's title in the action bar */
	public void onSectionAttached(int number) {
		getSupportActionBar().setTitle(getResources().getStringArray(R.array.section_titles)[number]);
	}

	/** Opens a section as if its drawer item was tapped */
	public void doSelectItem(int position) {
		mNavigationDrawerFragment.selectItem(position);
	}
}
