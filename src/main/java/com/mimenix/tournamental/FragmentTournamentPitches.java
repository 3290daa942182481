/*
 * Builds the pitches screen for the current tournament. Each pitch gets a row with its name and,
 * when coordinates are set, a maps button, followed by the clubs that use it, its description, and
 * every game played on it across all categories and pools. A pitch picked on the clubs screen
 * arrives through mGlobals.mIdPitchSelected; its row is tagged with its id, and once the view is
 * built the root scroll view scrolls to that row on a posted runnable.
 */
package com.mimenix.tournamental;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.Tournament;

import java.util.ArrayList;

public class FragmentTournamentPitches extends Fragment {
    public ApplicationGlobals mGlobals;
    /**
     * Tag of the row to scroll to; rows are tagged from 1000 up, so the default 0 matches no row.
     */
    int mIdButtonToScrollTo = 0;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static FragmentTournamentPitches newInstance(int sectionNumber) {
        FragmentTournamentPitches fragment = new FragmentTournamentPitches();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentTournamentPitches() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Get the view
        View viewRoot = inflater.inflate(R.layout.fragment_tournament_pitches, container, false);
        mGlobals = (ApplicationGlobals) getActivity().getApplicationContext();
        // With no tournaments loaded, the scroll view is returned without rows.
        if ( mGlobals.numCurrentTournaments() > 0) {
            LinearLayout layoutPitches = (LinearLayout) viewRoot.findViewById(R.id.tournament_pitches_layout);
            if ( mGlobals.getCurrentTournament() == null || mGlobals.getCurrentTournament().pitches == null ){
                TextView textViewNew = new TextView(getActivity());
                textViewNew.setText("NO PITCHES INFO");
                textViewNew.setId(999);
                textViewNew.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                layoutPitches.addView(textViewNew);
            }
            else {
                final ArrayList<Tournament.Pitch> pitches = mGlobals.getCurrentTournament().pitches;

                for (int iPitch = 0; iPitch < pitches.size(); iPitch++) {
                    final Tournament.Pitch aPitch = pitches.get(iPitch);

                    // Pitch ids start at 1000, so the third pitch gets 1002 as its button id and
                    // row tag.
                    addPitchInfoToLayout(viewRoot, layoutPitches, aPitch, iPitch + 1000);
                }
            }
        }

        // Scroll to the pitch chosen on another screen (a club's home pitch) once laid out
        final ScrollView scrollView = (ScrollView) viewRoot;
        // findViewWithTag compares tags with equals, so the autoboxed int matches the Integer set
        // by setTag on the row.
        final View viewScrollTo = viewRoot.findViewWithTag(mIdButtonToScrollTo);
        if (viewScrollTo != null) {
            // Posting delays the scroll until the view has been attached and laid out; getTop
            // would still read 0 if called here directly.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, viewScrollTo.getTop());
                }
            });
        }
        return viewRoot;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be an ActivityMainNavigationDrawer, and the arguments must come
        // from newInstance.
        super.onAttach(activity);
        ((ActivityMainNavigationDrawer)activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Appends to layoutPitches, in order: the pitch row, the club names, the description, one line
     * per game on this pitch and a divider. It records idButton as the scroll target when this
     * pitch is the selected one.
     */
    void addPitchInfoToLayout(View viewRoot, LinearLayout layoutPitches, final Tournament.Pitch aPitch, int idButton) {
        if ( aPitch.idPitch.equals(mGlobals.mIdPitchSelected)){
            mIdButtonToScrollTo = idButton;
        }

        // add name of pitch, link to maps if valid location
        LinearLayout layoutPitchButtons = new LinearLayout(getActivity());
        layoutPitchButtons.setBackgroundColor(Color.parseColor("#00000000")); // pitches
        layoutPitchButtons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParamsPitchButtons = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutPitchButtons.setLayoutParams(layoutParamsPitchButtons);
        layoutPitchButtons.setTag(idButton);  // the row to scroll to, with or without a maps button
        // add Heading as Text view
        TextView tvNamePitch = createTextView(aPitch.idPitch, 999);
        layoutPitchButtons.addView(tvNamePitch);

        View childSpacer = LayoutInflater.from(getActivity()).inflate(R.layout.view_spacer, layoutPitchButtons,false);
        layoutPitchButtons.addView(childSpacer);

        // add link to Maps, if valid location
        if ( aPitch.fLatitude != 0 || aPitch.fLongitude != 0) {
            Button buttonLocationPitch = createButton("Show in Maps", idButton);
            buttonLocationPitch.setBackgroundColor(Color.parseColor("#88DDFFDD"));

            buttonLocationPitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // For latitude 51.5 and longitude -0.12 this gives "geo:51.5,-0.12".
                    String strUri = "geo:" + aPitch.fLatitude + "," + aPitch.fLongitude;
                    intent.setData(Uri.parse(strUri));
                    // resolveActivity returns null when no installed app handles geo URIs; showing
                    // a toast avoids the exception startActivity would throw.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(getActivity().getApplicationContext(), "Sorry, cannot load Maps", Toast.LENGTH_LONG).show();
                    }
                }
            });
            layoutPitchButtons.addView(buttonLocationPitch);
        }
        layoutPitches.addView(layoutPitchButtons);

        // store button id if this is the one to scroll to
        if ( aPitch.idPitch.equals(mGlobals.mIdPitchSelected)){
            mIdButtonToScrollTo = idButton;
            // Clearing the selection stops a later visit to this screen from scrolling to the same
            // pitch.
            mGlobals.mIdPitchSelected = null;
        }

        // add clubs using this pitch, if any
        if (aPitch.nameClubs != null && aPitch.nameClubs.length > 0) {
            // Joins the names with commas, so ["A", "B", "C"] gives "    Clubs:A, B, C".
            String strNameClubs = "    Clubs:" + aPitch.nameClubs[0];
            for( int iClub = 1; iClub < aPitch.nameClubs.length; iClub++) {
                strNameClubs += ", " + aPitch.nameClubs[iClub];
            }
            TextView textViewNameClubs = createTextView(strNameClubs, 999);
            textViewNameClubs.setTextSize(14.0f);
            layoutPitches.addView(textViewNameClubs);
        }
        // fill all other info
        TextView textViewDescription = createTextView("    " + aPitch.strDescription + "\n", 1999);
        textViewDescription.setTextSize(14.0f);
        textViewDescription.setTextColor(Color.WHITE);
        layoutPitches.addView(textViewDescription);

        // add all games for this pitch
        for( Tournament.Category category: mGlobals.getCurrentTournament().categories){
            if ( category.pools != null) {
                for (Tournament.Pool pool : category.pools) {
                    if ( pool.games != null) {
                        for (Game game : pool.games) {
                            if (aPitch.idPitch.equals(game.idPitch)) {
                                TextView textViewGame = createTextView("    " + game.dateKickoff.toString() + " : " + game.nameTeamHome + " vs " + game.nameTeamAway, 2999);
                                textViewGame.setTextColor(Color.GREEN);
                                layoutPitches.addView(textViewGame);
                            }
                        }
                    }
                }
            }
        }

        // add separator
        View child = LayoutInflater.from(getActivity()).inflate(R.layout.view_divider , layoutPitches,false);
        layoutPitches.addView(child);
    }


    /**
     * Creates a wrap-sized, white, 18-point TextView with the given id; the caller adds it to a
     * layout.
     */
    TextView createTextView(String strText, int id){
        TextView textViewNew = new TextView(getActivity());
        textViewNew.setText(strText);
        textViewNew.setId(id);
        textViewNew.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        textViewNew.setTextSize(18.0f);
        textViewNew.setTextColor(Color.parseColor("#FFFFFF"));
        return textViewNew;
    }


    /**
     * Creates a wrap-sized button with white 18-point text and the given id; the caller sets its
     * background and listener.
     */
    Button createButton(String strText, int id){
        Button buttonNew = new Button(getActivity());
        buttonNew.setText(strText);
        buttonNew.setId(id);
        buttonNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonNew.setTextColor(Color.parseColor("#FFFFFF"));		    // button text
        buttonNew.setPadding(2,-8,2,-8);
        buttonNew.setTextSize(18.0f);
        return buttonNew;
    }

}
