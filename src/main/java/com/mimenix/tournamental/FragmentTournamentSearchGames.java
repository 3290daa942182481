/*
 * Shows a search screen whose filter area gets one row built in code: a label and a spinner with
 * three fixed entries, appended to the search_filters layout. newInstance stores the section
 * number in the arguments, and onAttach reports it to the hosting activity, which must be an
 * ActivityMainNavigationDrawer. onButtonPressed forwards interactions through
 * OnFragmentInteractionListener when a listener is set.
 */
package com.mimenix.tournamental;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentTournamentSearchGames extends Fragment
{
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Cleared in onDetach; onButtonPressed does nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment for the given section number.
     *
     * @return A new instance of fragment FragmentTournamentSearchGames.
     */
    public static FragmentTournamentSearchGames newInstance(int sectionNumber)
    {
        FragmentTournamentSearchGames fragment = new FragmentTournamentSearchGames();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentTournamentSearchGames() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View viewRoot = inflater.inflate(R.layout.fragment_tournament_search_games, container, false);

        // Add table row holding a label and a filter spinner....
        TableRow tableRowGame = new TableRow(this.getActivity());
        // These margins and paddings are raw pixels, not dp, so they look smaller on denser
        // screens.
        TableLayout.LayoutParams layoutRowGame = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        layoutRowGame.setMargins(0, 2, 0, 2);
        tableRowGame.setLayoutParams(layoutRowGame);
        tableRowGame.setPadding(4, 8, 4, 8);

        TextView textViewCell0 = new TextView(this.getActivity());
        TableRow.LayoutParams layoutCell0 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // The label sits in column 0 of the row and the spinner in column 1.
        layoutCell0.column = 0;
        textViewCell0.setLayoutParams(layoutCell0);
        textViewCell0.setText("hello0");
        tableRowGame.addView(textViewCell0);

        Spinner spinnerFilter = new Spinner(getActivity());
        TableRow.LayoutParams layoutSpinner = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutSpinner.column = 1;
        spinnerFilter.setLayoutParams(layoutSpinner);
        ArrayList<String> namesSpinner = new ArrayList<String>();
        namesSpinner.add("Spin 1");
        namesSpinner.add("Spin 2");
        namesSpinner.add("Spin 3");
        // A fixed id lets the spinner be found with findViewById, and lets the framework save and
        // restore its selection.
        int idSpinner = 1001;
        spinnerFilter.setId(idSpinner);

        // simple_spinner_item draws the closed spinner, and simple_spinner_dropdown_item draws
        // each entry in the open list.
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, namesSpinner);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilter.setAdapter(adapterSpinner);

        tableRowGame.addView(spinnerFilter);

        // The inflated layout must contain a LinearLayout with id search_filters, or the cast or
        // the addView call fails.
        LinearLayout llFilter = (LinearLayout) viewRoot.findViewById(R.id.search_filters);
        llFilter.addView(tableRowGame);

        return viewRoot;
    }

    /**
     * Forwards the uri to mListener only when a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * After super.onAttach, the activity is cast to ActivityMainNavigationDrawer and told which
     * section is showing. This throws ClassCastException for any other activity, and it needs the
     * arguments that newInstance sets.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ((ActivityMainNavigationDrawer) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the listener so nothing is forwarded to an activity that is no longer attached.
        mListener = null;
    }

    /**
     * Callback for passing interactions in this fragment on to a listener.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
