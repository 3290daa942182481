/*
 * Builds the clubs screen from the current tournament in the shared application object: a
 * favourites strip on top and a full club list, sorted by name, below it. redrawView inflates a
 * fresh layout and fills both lists through addTeamInfoToLayout. That method builds one row per
 * club with a logo, a name button and a star button that adds or removes the club in the shared
 * favourites list; refreshFragment then rebuilds the screen. Name and pitch buttons store the
 * choice in the globals before asking the drawer activity to switch section. Another screen can
 * set a selected team name, and onResume then scrolls to that club's row once layout is done.
 * Button ids encode the list: 1000 plus index for the main list, 2000 plus index for favourites.
 */
package com.mimenix.tournamental;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimenix.tournamental.data.Tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentTournamentClubs extends Fragment {
    /**
     * Application object shared by all sections; it holds the current tournament, the favourites
     * list and the selected team and pitch passed between screens.
     */
    public ApplicationGlobals mGlobals;
    /**
     * Id of the name button to scroll to after the next layout pass, where 0 means none; it is
     * reset in onCreateView and set by addTeamInfoToLayout.
     */
    int mIdButtonToScrollTo = 0;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Kept from onCreateView so that redrawView can inflate again later from onResume.
     */
    LayoutInflater  mInflater;
    ViewGroup mContainer;
    /**
     * Root from the latest redrawView call; each call replaces it with a newly inflated view.
     */
    View mViewRoot  = null;
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static FragmentTournamentClubs newInstance(int sectionNumber) {
        FragmentTournamentClubs fragment = new FragmentTournamentClubs();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentTournamentClubs() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mGlobals = (ApplicationGlobals) getActivity().getApplicationContext();
        mIdButtonToScrollTo = 0;
        mContainer = container;
        mInflater = inflater;
        // redrawView fills mViewRoot, so it must run before the root is returned.
        redrawView();
        return mViewRoot;
    }

    void redrawView(){
        if ( mViewRoot != null){
        }
        mViewRoot = mInflater.inflate(R.layout.fragment_tournament_teams, mContainer, false);
        mViewRoot.setVisibility(View.VISIBLE);

        // With no tournaments loaded, the inflated layout is returned without any rows.
        if ( mGlobals.numCurrentTournaments() > 0) {
            // page content starts..
            LinearLayout layoutTeamsFavourite = (LinearLayout) mViewRoot.findViewById(R.id.tournament_teams_favourites);
            // re-add text about favourites - could be there already
            if ( mGlobals.mTeamsFavourite != null && mGlobals.mTeamsFavourite.size() != 0) {
                // 998 is the id given to the placeholder text in the else branch, so that text can
                // be found and taken out when favourites exist.
                TextView textViewNoFavourites = (TextView) mViewRoot.findViewById(998);
                if (textViewNoFavourites != null) {
                    layoutTeamsFavourite.removeView(textViewNoFavourites);
                }
                layoutTeamsFavourite.invalidate();
                // add all buttons etc for team
                for( int iTeam = 0; iTeam < mGlobals.mTeamsFavourite.size(); iTeam++) {
                    // Favourite rows get ids from 2000 up, so the third favourite's name button is
                    // 2002; addScrollTo uses this range to choose the favourites scroll view.
                    addTeamInfoToLayout(mViewRoot, layoutTeamsFavourite, mGlobals.mTeamsFavourite.get(iTeam), true, iTeam + 2000);
                }
                // Measuring with an unspecified spec (0, 0) yields the first favourite button's
                // natural height, and the strip reserves room for at most three rows: five
                // favourites with a 48-pixel button give min(5, 3) * 48 = 144.
                mViewRoot.findViewById(2000).measure(0, 0);
                int heightButton = mViewRoot.findViewById(2000).getMeasuredHeight();
                layoutTeamsFavourite.setMinimumHeight(Math.min(mGlobals.mTeamsFavourite.size(), 3) * heightButton);
            }
            else{
                // no favourites - add some initial text
                TextView textViewNoFavourites= addTextView("NO FAVOURITE CLUBS YET\nPick your favourite club by clicking on a star in the list below", 998);
                layoutTeamsFavourite.addView(textViewNoFavourites);

                // The strip's minimum height becomes the placeholder's natural height.
                mViewRoot.findViewById(998).measure(0, 0);
                int heightText = mViewRoot.findViewById(998).getMeasuredHeight();
                layoutTeamsFavourite.setMinimumHeight(heightText);
            }

            // add button for each team into layout
            LinearLayout layoutTeams = (LinearLayout) mViewRoot.findViewById(R.id.tournament_teams_layout);
            if ( mGlobals.getCurrentTournament() == null ||mGlobals.getCurrentTournament().clubs == null ){
                TextView textViewNew = new TextView(getActivity());
                textViewNew.setText("NO TEAMS INFO");
                textViewNew.setId(999);
                textViewNew.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                layoutTeams.addView(textViewNew);
            }
            else {
                layoutTeams.invalidate();
                final ArrayList<Tournament.Club> clubs = mGlobals.getCurrentTournament().clubs;
                // Sorts the tournament's own list in place, so every reader of it sees name order,
                // and the index-based ids below follow that sorted order.
                Collections.sort(clubs, new ComparatorClubs());
                for (int iTeam = 0; iTeam < clubs.size(); iTeam++) {
                    final Tournament.Club aClub = clubs.get(iTeam);

                    // Main-list ids start at 1000, so the alphabetically first club's name button
                    // is 1000.
                    addTeamInfoToLayout(mViewRoot, layoutTeams, aClub, false, iTeam+1000);
                }
            }
        }
        }

    /**
     * Rebuilds the screen after a favourites change by removing this fragment and putting it back
     * into the same container in one back-stack transaction, so its view is created again with the
     * updated favourites. It needs mContainer from onCreateView for the container id.
     */
    void refreshFragment(){
        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        onDestroy();
        ft.remove(this);
        ft.replace(mContainer.getId(), this);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Appends one club to layoutTeams as a horizontal row with a logo, a name button carrying
     * idButton and a star toggle. For the main list (bFavourites false) it also adds the
     * description text, the home pitch button and the home link button below the row. It also
     * records the scroll target when the club is the selected team.
     */
    void addTeamInfoToLayout(View viewRoot, LinearLayout layoutTeams, Tournament.Club aClub, boolean bFavourites, int idButton){
        final View viewFinal = viewRoot;

        LinearLayout layoutTeamButtons = new LinearLayout(getActivity());
        if ( bFavourites) {
            // Yellow rows mark the favourites strip and blue rows the main list.
            layoutTeamButtons.setBackgroundColor(Color.parseColor("#FFFFFF00")); // teams
        }
        else{
            layoutTeamButtons.setBackgroundColor(Color.parseColor("#FF0000FF")); // teams
        }
        layoutTeamButtons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParamsTeamButtons = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        layoutTeamButtons.setLayoutParams(layoutParamsTeamButtons);

        // create logo holder
        LinearLayout.LayoutParams layoutParamsTeamButtonsLogo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageView viewImageLogo = new ImageView(getActivity());
        layoutTeamButtons.addView(viewImageLogo, layoutParamsTeamButtonsLogo);
        // create button to select the team
        Button buttonNameTeam = createButton(aClub.strNameClub, idButton, true);
        buttonNameTeam.setTextSize(14.0f);
        if ( bFavourites) {
            layoutTeamButtons.setBackgroundColor(Color.parseColor("#FFFFFF00")); // teams
        }
        else{
            layoutTeamButtons.setBackgroundColor(Color.parseColor("#FF0000FF")); // teams
        }
        // load logo for the team
        final String fileNameLogo = aClub.strNameClub.replaceAll("/", "") + ".logo";
        // The name button, the cached drawable, the file name and the logo link go to
        // getImageFromUrlOrCache, and its result is stored back on the club so later rows reuse
        // it.
        aClub.drawableLogo = mGlobals.getImageFromUrlOrCache(getActivity().getApplicationContext(), aClub.drawableLogo, fileNameLogo, aClub.linkLogo, buttonNameTeam);
        LinearLayout.LayoutParams layoutParamsTeamButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutTeamButtons.addView(buttonNameTeam, layoutParamsTeamButton);
        // store button id if this is the one to scroll to
        if ( aClub.strNameClub.equals(mGlobals.mNameTeamSelected)){
            mIdButtonToScrollTo = idButton;
            mGlobals.mNameTeamSelected = null;
        }

        // open the games section for this team
        buttonNameTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The club name is stored in the globals before switching, so the section opened
                // by doSelectItem(2) can read which club was picked.
                mGlobals.mNameTeamSelected = ((Button)v).getText().toString();
                ActivityMainNavigationDrawer activityMain = (ActivityMainNavigationDrawer)getActivity();
                activityMain.doSelectItem(2);
            }
        });

        // show add to favourite button
        boolean bIsTeamFavourite = isTeamFavourite(aClub.strNameClub);
        // Only main-list rows of clubs that are not yet favourites get the add star; favourites
        // rows, and main-list rows of clubs already in favourites, get the remove star.
        if ( !bFavourites && ! bIsTeamFavourite)
        {
            final ImageButton buttonAddFavourite = new ImageButton(getActivity());
            buttonAddFavourite.setImageResource(R.drawable.star);
            buttonAddFavourite.setBackgroundColor(Color.parseColor("#FF0000FF"));

            // The club name goes in a keyed tag so the listener reads it from the clicked view
            // rather than capturing the row.
            buttonAddFavourite.setTag(R.id.key_name_team, aClub.strNameClub);
            buttonAddFavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTeamToFavourites( (String)v.getTag(R.id.key_name_team) );
                    viewFinal.postInvalidate();
                    v.postInvalidate();
                    // The favourites list has already changed here; the rebuild updates both lists
                    // and the star icons together.
                    refreshFragment();
                }
            });
            LinearLayout.LayoutParams layoutParamsTeamButtonsFavourite = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutTeamButtons.addView(buttonAddFavourite, layoutParamsTeamButtonsFavourite);
        }
        else{
            // show remove from favourite button
            final ImageButton buttonRemoveFavourite = new ImageButton(getActivity());
            buttonRemoveFavourite.setImageResource(R.drawable.star_cross);
            buttonRemoveFavourite.setBackgroundColor(Color.parseColor("#FF0000FF")); // teams

            buttonRemoveFavourite.setTag(R.id.key_name_team, aClub.strNameClub);
            buttonRemoveFavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeTeamFromFavourites( (String)v.getTag(R.id.key_name_team) );
                    viewFinal.postInvalidate();
                    v.postInvalidate();
                    refreshFragment();
                }
            });
            LinearLayout.LayoutParams layoutParamsTeamButtonsFavourite = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutTeamButtons.addView(buttonRemoveFavourite, layoutParamsTeamButtonsFavourite);
        }

        layoutTeams.addView(layoutTeamButtons);

        // show extras for non-fab view
        if ( bFavourites == false) {
            // fill all other info
            if (aClub.strDescription != null) {
                // All descriptions share id 1999; nothing looks them up by id.
                TextView textViewDescription = addTextView("\n    " + aClub.strDescription + "\n    Strip:" + aClub.strStrip + "\n    Email:" + aClub.strEmail + "\n    Referees:" + aClub.strReferees, 1999);
                layoutTeams.addView(textViewDescription);
            }
            if (aClub.strPitchHome != null) {
                Button buttonPitch = createButton(aClub.strPitchHome, idButton, false);
                buttonPitch.setTextSize(18.0f);
                layoutTeams.addView(buttonPitch);
                // open the pitches section with this home pitch
                buttonPitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button text is the pitch id; FragmentTournamentPitches compares each
                        // Pitch.idPitch with mIdPitchSelected to pick the row it scrolls to.
                        mGlobals.mIdPitchSelected = ((Button) v).getText().toString();
                        ActivityMainNavigationDrawer activityMain = (ActivityMainNavigationDrawer)getActivity();
                        activityMain.doSelectItem(4);
                    }
                });
            }
            // A club without a home link has it read as ""
            if (aClub.linkHome != null && aClub.linkHome.length() > 0) {
                Button buttonLinkHome = createButton(aClub.linkHome, idButton, false);
                buttonLinkHome.setTextSize(18.0f);
                layoutTeams.addView(buttonLinkHome);
                // open the club home page in a browser
                buttonLinkHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // The stored link is parsed as a URI and handed to whichever app
                            // handles ACTION_VIEW for it.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aClub.linkHome));
                            startActivity(browserIntent);
                        }
                    });
            }
        }
    }

    /**
     * Orders clubs by String.compareTo on their names, which is case-sensitive: "Zeta" sorts
     * before "alpha" because upper-case letters have lower code points.
     */
    public class ComparatorClubs implements Comparator<Tournament.Club> {

        @Override
        public int compare(Tournament.Club o1, Tournament.Club o2) {
            return (o1.strNameClub.compareTo(o2.strNameClub));
        }
    }
    /**
     * Finds the club object by name in the current tournament and appends the first match to the
     * shared favourites list, creating the list on first use. An unknown name adds nothing, and
     * duplicates are not checked here.
     */
    void addTeamToFavourites( String aNameTeam){
        if ( mGlobals.mTeamsFavourite == null){
            mGlobals.mTeamsFavourite = new ArrayList<Tournament.Club>();
        }

        ArrayList<Tournament.Club> clubs = mGlobals.getCurrentTournament().clubs;
        for( Tournament.Club club: clubs) {
            if (club.strNameClub.equals(aNameTeam)) {
                mGlobals.mTeamsFavourite.add(club);
                break;
            }
        }
    } // addTeamToFavourites

    /**
     * Removes only the first favourite whose name matches, then returns; a null list or an absent
     * name leaves everything unchanged.
     */
    void removeTeamFromFavourites( String aNameTeam){
        if ( mGlobals.mTeamsFavourite != null){
            for( int iTeam = 0; iTeam < mGlobals.mTeamsFavourite.size(); iTeam ++){
                if ( mGlobals.mTeamsFavourite.get(iTeam).strNameClub.equals(aNameTeam)){
                    mGlobals.mTeamsFavourite.remove(iTeam);
                    return;
                }
            }

        }
    } // removeTeamFromFavourites

    /**
     * Linear scan of the favourites by club name; a null list counts as no favourites.
     */
    boolean isTeamFavourite( String aNameTeam){
        boolean bIsTeamFavourite = false;
        if ( mGlobals.mTeamsFavourite != null) {
            for (int iTeam = 0; iTeam < mGlobals.mTeamsFavourite.size(); iTeam++) {
                if (mGlobals.mTeamsFavourite.get(iTeam).strNameClub.equals(aNameTeam)) {
                    bIsTeamFavourite = true;
                    break;
                }
            }
        }
        return bIsTeamFavourite;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The host activity must be an ActivityMainNavigationDrawer, and the arguments must come from
     * newInstance, because the section number is read from them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ActivityMainNavigationDrawer) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The content is rebuilt first, then a scroll listener is queued on both scroll views; the
        // listener itself picks which one scrolls.
        redrawView();
        ScrollView svFavourites = (ScrollView)getActivity().findViewById(R.id.tournament_teams_scrollview_favourites);
        addScrollTo(svFavourites);
        ScrollView svTeams = (ScrollView)getActivity().findViewById(R.id.tournament_teams_scrollview_teams);
        addScrollTo(svTeams);
    } // onResume

    /**
     * Registers a one-shot global layout listener on sv. After the next layout pass it finds the
     * target button, takes the top of its parent row, and scrolls the scroll view that matches the
     * id range. A null sv or observer registers nothing.
     */
    void addScrollTo(final ScrollView sv){
        ViewTreeObserver vto = sv != null ? sv.getViewTreeObserver() : null;

        if ( sv != null && vto != null) {
            try {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if ( mIdButtonToScrollTo != 0) {
                            Button buttonWanted = (Button) getActivity().findViewById(mIdButtonToScrollTo);
                            // the top of the button's row in the list
                            int yButton = ((View) buttonWanted.getParent()).getTop();
                            // team ids start at 1000, favourite ids at 2000
                            int idScrollView = R.id.tournament_teams_scrollview_favourites;
                            // For example, id 1003 scrolls the teams view, while 2001 falls
                            // through to the favourites view.
                            if ( mIdButtonToScrollTo >= 1000 && mIdButtonToScrollTo < 2000){
                                idScrollView = R.id.tournament_teams_scrollview_teams;
                            }
                            ScrollView svToScroll = (ScrollView) getActivity().findViewById(idScrollView);
                            if (svToScroll != null) {
                                svToScroll.scrollTo(0, yButton);
                            }
                        }

                        // The observer is fetched again because the one captured at registration
                        // may no longer be alive, and removing a listener from a dead observer
                        // throws.
                        ViewTreeObserver obs = sv.getViewTreeObserver();
                        // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases
                        // only have the deprecated removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            } catch (Exception e) {
                // A failure is logged and ignored, so onResume finishes without scrolling.
                Log.e("Scroll To", "Could not set addOnGlobalLayoutListener:" + e.getMessage());
            }
        }
    } // addScrollTo

    /**
     * Only creates a full-width, wrap-height TextView with the given id; the caller adds it to a
     * layout.
     */
    TextView addTextView(String strText, int id){
            TextView textViewNew = new TextView(getActivity());
            textViewNew.setText(strText);
            textViewNew.setId(id);
            textViewNew.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT) );

        return textViewNew;
    }

    Button createButton(String strText, int id, boolean bExpand){
        Button buttonNew = new Button(getActivity());
        buttonNew.setText(strText);
        buttonNew.setId(id);
        LinearLayout.LayoutParams layoutCell = new LinearLayout.LayoutParams(bExpand?LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonNew.setLayoutParams(layoutCell);
        buttonNew.setTextColor(Color.parseColor("#FFFFFF"));		    // button text
        buttonNew.setPadding(10, 5, 10, 5);
        buttonNew.setTextSize(10.0f);
        return buttonNew;
    }

}
