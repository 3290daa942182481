/*
 * Shows one row per tournament held in the application globals: a name button on the left and a
 * delete button on the right of each row. The rows are rebuilt on every resume and after each
 * removal. Both buttons in a row carry the tournament's index as their view id, and the click
 * handlers use that id to look the tournament up again. A name button makes sure the tournament's
 * details are in memory, sets it as the current tournament and opens the navigation-drawer
 * activity, while a delete button asks for confirmation first. The load button opens a separate
 * activity for adding tournaments.
 */
package com.mimenix.tournamental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mimenix.tournamental.data.Tournament;

/**
 * Lists Tournaments loaded from device.
 * Has button to load more tournaments
 */
public class FragmentLoadedTournaments extends Fragment {
	// the fragment initialization parameter
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * This is the context for every view built in RegenerateTournamentButtons, and it is assigned
	 * only when onCreateView receives a container.
	 */
	Context mContextThis;
	View mViewRoot;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param sectionNumber section number.
	 * @return A new instance of FragmentLoadedTournaments.
	 */
	public static FragmentLoadedTournaments newInstance(int sectionNumber) {
		FragmentLoadedTournaments fragment = new FragmentLoadedTournaments();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	public FragmentLoadedTournaments() {
		// Required empty public constructor
	}
	/** global variables from App */
	public ApplicationGlobals mGlobals;
	@Override
	public void onCreate(Bundle extras) {
		super.onCreate(extras);
		// Assigned here so the globals are ready before onResume and the click handlers read them.
		mGlobals = (ApplicationGlobals) getActivity().getApplicationContext();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (container != null)
			mContextThis = container.getContext();
		// Inflate the layout for this fragment
		mViewRoot = inflater.inflate(R.layout.fragment_loaded_tournaments, container, false);

		Button buttonLoad = (Button)mViewRoot.findViewById(R.id.buttonLoadTournament);
		if (buttonLoad != null) {
			buttonLoad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), ActivityLoadTournament.class);
					startActivity(intent);
				}
			});
		}

		return mViewRoot;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on each resume picks up tournaments added while the load activity started by
		// the button was in front.
		RegenerateTournamentButtons();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity that doesn't implement the drawer callbacks is accepted: the cast
			// failure is swallowed and mCallbacks stays null.
			mCallbacks = (FragmentNavigationDrawer.NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		mCallbacks = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	private FragmentNavigationDrawer.NavigationDrawerCallbacks mCallbacks;
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 * <p/>
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	private OnFragmentInteractionListener mListener;

	public void RegenerateTournamentButtons() {
		// Add a set of categories - buttons for Tournaments

		// find Tournament Buttons Linear Layout
		LinearLayout linearLayoutFound = (LinearLayout)mViewRoot.findViewById(R.id.linearLayoutTournamentButtons);

		if (linearLayoutFound != null) {
			// Clearing the old rows first keeps a rebuild from duplicating rows.
			linearLayoutFound.removeAllViewsInLayout();
		}

		mGlobals.numCurrentTournaments();
		// The count is read again on every pass, so the loop follows the globals as they stand
		// when each row is built.
		for (int iTournament = 0; iTournament < mGlobals.numCurrentTournaments(); iTournament++) {
			RelativeLayout relativeLayoutMade = new RelativeLayout(mContextThis);
			Button buttonMadeText = new Button(mContextThis);
			// The index doubles as the view id, so a click on row 2 calls getTournament(2) with
			// whatever the globals hold at that index at click time.
			buttonMadeText.setId(iTournament);
			buttonMadeText.setText(mGlobals.getTournament(iTournament).strNameTournament);
			buttonMadeText.setTextColor(Color.BLACK);
			buttonMadeText.setBackgroundColor(Color.rgb(100, 100, 255));
			buttonMadeText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// find which button was pressed
					int idButton = view.getId();
					Tournament tournamentLoaded = mGlobals.getTournament(idButton);
					// Details are read from disk only when the entry is missing or not yet loaded,
					// so a second click on an already loaded tournament skips the file read.
					if ((tournamentLoaded == null) || (!tournamentLoaded.mBLoadedDetails)) {
						// read locally from saved file. remember tournamentLoaded can be null
						if ((tournamentLoaded == null) || (tournamentLoaded.filenameDetails == null)) {
							String s = (tournamentLoaded == null) ? "Unknown" : tournamentLoaded.strNameTournament;
							Toast.makeText(getActivity().getApplicationContext(), "No local data found for Tournament " + s + "\nPlease reload it", Toast.LENGTH_LONG).show();
							// With nothing to read from, the entry is dropped and the rows are
							// rebuilt at once, so the remaining buttons get ids that match the
							// globals again; the return skips opening the drawer.
							mGlobals.removeTournament(idButton);
							RegenerateTournamentButtons();
							return;
						}
						Tournament tournamentReLoaded = Tournament.readLocallyDetailsTournament(getActivity().getApplicationContext(), tournamentLoaded.filenameDetails);
						// The reloaded tournament replaces the entry at the same index, and if it
						// is null the check below skips the navigation.
						mGlobals.setTournament(idButton, tournamentReLoaded);
					}
					// Set current tournament, and switch to NavigationDrawer (receives data from global variables)
					if (mGlobals.getTournament(idButton) != null) {
						// A true result is reported as the tournament being over, and the drawer
						// activity is opened either way.
						if (mGlobals.setCurrentTournamentIndex(idButton)) {
							Toast.makeText(getActivity(), "Please note that Tournament " + mGlobals.getTournament(idButton).strNameTournament + " is over", Toast.LENGTH_SHORT).show();
						}
						Intent intent = new Intent(getActivity(), ActivityMainNavigationDrawer.class);
						startActivity(intent);
					}
				}
			});

			RelativeLayout.LayoutParams layoutParamsText = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The name button sits at the top left of its row, and the delete button is placed at
			// the top right below.
			layoutParamsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParamsText.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParamsText.leftMargin = 0;
			relativeLayoutMade.addView(buttonMadeText, layoutParamsText);

			RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			layoutParamsImage.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParamsImage.leftMargin = 100;
			// setMargins runs after the left margin is set, so the delete button ends up with all
			// four margins at 0.
			layoutParamsImage.setMargins(0, 0, 0, 0);
			// add delete image button

			ImageButton buttonImageDelete = new ImageButton(mContextThis);
			// The delete button shares the row's index as its id, which onClickDeleteTournament
			// reads to know which tournament to remove.
			buttonImageDelete.setId(iTournament);
			buttonImageDelete.setImageResource(R.drawable.delete);
			buttonImageDelete.setMinimumWidth(20);
			buttonImageDelete.setMinimumHeight(20);
			buttonImageDelete.setBackgroundColor(Color.rgb(100, 100, 255));
			buttonImageDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickDeleteTournament(view);
					return;
				}
			});
			relativeLayoutMade.addView(buttonImageDelete, layoutParamsImage);

			LinearLayout.LayoutParams layoutParamsMade = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// The weight matters only when the parent layout is vertical and has spare height,
			// which it then shares equally among the rows.
			layoutParamsMade.weight = 2;
			layoutParamsMade.bottomMargin = 4;
			layoutParamsMade.topMargin = 4;
			linearLayoutFound.addView(relativeLayoutMade, layoutParamsMade);
		}

		}


	/**
	 * Asks for confirmation before removing a tournament, and cancelling leaves the globals and
	 * the rows as they are.
	 */
	void onClickDeleteTournament(View view) {
		// get button ID
		final int idButton = view.getId();
		// ask if we want to remove this Tournament. if so then redraw list
		new AlertDialog.Builder(getActivity())
				.setTitle("Delete Tournament")
				.setMessage("Do you really want to remove this Tournament from your device ?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The index was captured when the dialog opened, and rebuilding right
						// after the removal gives the remaining rows ids that match the indices
						// now held in the globals.
						mGlobals.removeTournament(idButton);
						FragmentLoadedTournaments.this.RegenerateTournamentButtons();
						// now fix layout
						LinearLayout linearLayoutFound = (LinearLayout) mViewRoot.findViewById(R.id.linearLayoutTournamentButtons);

						if (linearLayoutFound != null) {
							// Requests a redraw of the rebuilt row container, and the call is also
							// allowed from a thread other than the UI thread.
							linearLayoutFound.postInvalidate();
						}

						Toast.makeText(getActivity(), "Tournament Deleted", Toast.LENGTH_SHORT).show();
					}})
				.setNegativeButton(android.R.string.no, null).show();

	}
}
