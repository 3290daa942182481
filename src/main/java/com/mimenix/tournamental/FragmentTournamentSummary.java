/*
 * Builds a summary screen for the app's current tournament: onCreateView inflates a layout, reads
 * the tournament from the application object, and fills in its name, start and end times, update
 * times, description, format and background image. It then gathers games kicking off within the
 * next eight days from every pool of every category, sorts them by kickoff with
 * ComparatorDateGamePair, and lists the earliest six. It lists those upcoming games again when a
 * favourite club from the globals plays in them. With no tournament loaded, it shows a single
 * placeholder line instead. onAttach passes the section number that newInstance stored back to the
 * host activity, which must be an ActivityMainNavigationDrawer.
 */
package com.mimenix.tournamental;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.Tournament;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FragmentTournamentSummary extends Fragment {

    public FragmentTournamentSummary() {
    }

    /**
     * Set in onCreateView from the application context and read again there for the favourite
     * clubs and the image cache.
     */
    public ApplicationGlobals mGlobals;

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * onAttach reads the section number back from these arguments, so the fragment should be
     * created here rather than through the bare constructor.
     */
    public static FragmentTournamentSummary newInstance(int sectionNumber) {
        FragmentTournamentSummary fragment = new FragmentTournamentSummary();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_tournament_summary, container, false);

        // The cast holds only if the application class is ApplicationGlobals.
        mGlobals = (ApplicationGlobals) getActivity().getApplicationContext();
        Tournament t = mGlobals.getCurrentTournament();

        if (t != null) {
            TextView textViewName = (TextView) rootView.findViewById(R.id.tournament_info_name);
            textViewName.setText(mGlobals.getCurrentTournament().niceName());

            if (t.dateStart != null) {
                // The start is the date plus an offset in milliseconds, so an offset of 32,400,000
                // moves the shown time 9 hours past dateStart.
                long millisecondsTournamentDayStart = t.dateStart.getTime() + t.millisecondsDayStart;
                TextView textViewStart = (TextView) rootView.findViewById(R.id.tournament_info_start);
                textViewStart.setText("Starts: " + ApplicationGlobals.niceDate(millisecondsTournamentDayStart, "dd/MM/yyyy HH:mm"));
                textViewStart.setTextColor(Color.parseColor("#FFFFFF"));
                textViewStart.setShadowLayer(1, 2, 2, Color.parseColor("#000000"));
            }

            if (t.dateEnd != null) {
                long millisecondsTournamentDayEnd = t.dateEnd.getTime() + t.millisecondsDayEnd;
                TextView textViewEnd = (TextView) rootView.findViewById(R.id.tournament_info_end);
                textViewEnd.setText("Ends: " + ApplicationGlobals.niceDate(millisecondsTournamentDayEnd, "dd/MM/yyyy HH:mm"));
                textViewEnd.setTextColor(Color.parseColor("#FFFFFF"));
                textViewEnd.setShadowLayer(1, 2, 2, Color.parseColor("#000000"));
            }

            // A zero time means no update check has been recorded, so the row keeps whatever the
            // layout gives it.
            if (t.mTimeLastUpdateChecked != 0) {
                TextView textViewUpdateChecked = (TextView) rootView.findViewById(R.id.tournament_info_update_checked);
                textViewUpdateChecked.setText("Last Update Check: " + ApplicationGlobals.niceDate(t.mTimeLastUpdateChecked, "dd/MM/yyyy HH:mm"));
                textViewUpdateChecked.setTextColor(Color.parseColor("#FFFFFF"));
                textViewUpdateChecked.setShadowLayer(1, 2, 2, Color.parseColor("#000000"));
            }

            if (t.mTimeLastUpdateReceived != 0) {
                TextView textViewUpdateReceived = (TextView) rootView.findViewById(R.id.tournament_info_update_received);
                textViewUpdateReceived.setText("Last Update Received: " + ApplicationGlobals.niceDate(t.mTimeLastUpdateReceived, "dd/MM/yyyy HH:mm"));
                textViewUpdateReceived.setTextColor(Color.parseColor("#FFFFFF"));
                textViewUpdateReceived.setShadowLayer(1, 2, 2, Color.parseColor("#000000"));
            }

            if (t.strDescription != null) {
                TextView textViewDescription = (TextView) rootView.findViewById(R.id.tournament_info_description);
                textViewDescription.setText(t.strDescription);
                textViewDescription.setTextColor(Color.parseColor("#FFFFFF"));
                textViewDescription.setShadowLayer(1, 2, 2, Color.parseColor("#000000"));
            }

            if (t.strFormat != null) {
                TextView textViewFormat = (TextView) rootView.findViewById(R.id.tournament_info_format);
                textViewFormat.setText(t.strFormat);
                textViewFormat.setTextColor(Color.parseColor("#FFFFFF"));
                textViewFormat.setShadowLayer(1, 2, 2, Color.parseColor("#000000"));
            }

            if (t.urlImageLarge != null) {
                RelativeLayout layoutRoot = (RelativeLayout) rootView.findViewById(R.id.layout_root);
                // The cache key is the tournament name plus ".image", so tournaments with the same
                // name share one cached image.
                // getImageFromUrlOrCache sets the image as the background itself; without one the
                // layout's own background stays, so the white text can be read
                mGlobals.getImageFromUrlOrCache(getActivity().getApplicationContext(), null, t.strNameTournament + ".image", t.urlImageLarge, layoutRoot);
            }

            LinearLayout layoutInfo = (LinearLayout) rootView.findViewById(R.id.tournament_info_layout);

            // Each game is paired with its kickoff date so the list can be sorted by date with
            // ComparatorDateGamePair.
            ArrayList<AbstractMap.SimpleImmutableEntry<Date, Game>> gamesUpcoming = new ArrayList<AbstractMap.SimpleImmutableEntry<Date, Game>>();

            if (t.categories != null) {
                for (Tournament.Category category : t.categories) {
                    // Categories and games are checked for null, but each category's pools list is
                    // used as is.
                    for (Tournament.Pool pool : category.pools) {
                        if (pool.games != null) {
                            for (Game game : pool.games) {
                                Date dateKickoff = game.dateKickoff;
                                Date dateNow = new Date(System.currentTimeMillis());
                                // Eight days is 691,200 seconds; a game counts only if it starts
                                // strictly after now and less than that far ahead.
                                long secondsEightDays = 60 * 60 * 24 * 8;
                                // The difference is truncated to whole seconds, so a game 999 ms
                                // away gives 0 and is left out, as are games already started.
                                long secondsTillGame = secondsBetweenDates(dateNow, dateKickoff);
                                if ((secondsTillGame > 0) && (secondsTillGame < secondsEightDays)) {
                                    gamesUpcoming.add(new AbstractMap.SimpleImmutableEntry<Date, Game>(dateKickoff, game));
                                }
                            }
                        }
                    }
                }
            }

            // numberDays only feeds the message text and must agree with secondsEightDays for the
            // message to be right.
            int numberGamesToSummarise = 6;
            int numberDays = 8;

            if (gamesUpcoming.size() > 0) {
                String strGamesUpcomingTitle = "Main Upcoming Games" + "\n";
                TextView tvGamesUpcomingTitle = createTextView(strGamesUpcomingTitle, 0);
                tvGamesUpcomingTitle.setTextColor(Color.parseColor("#000000"));
                tvGamesUpcomingTitle.setTypeface(null, Typeface.BOLD);
                tvGamesUpcomingTitle.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                layoutInfo.addView(tvGamesUpcomingTitle);

                String strGamesUpcoming = "";
                // Sorting puts the earliest kickoffs first, so the loop below shows the soonest
                // games.
                Collections.sort(gamesUpcoming, new ComparatorDateGamePair());

                // The cap is the smaller of six and the list size, so with 4 upcoming games all 4
                // are shown.
                for (int iGame = 0; iGame < Math.min(numberGamesToSummarise, gamesUpcoming.size()); iGame++) {
                    Game game = gamesUpcoming.get(iGame).getValue();
                    String strGame = gameToString(game);
                    strGamesUpcoming += "    " + strGame + "\n";
                }

                TextView tvGamesUpcoming = createTextView(strGamesUpcoming, 0);
                tvGamesUpcoming.setTextColor(Color.parseColor("#FFFFFF"));
                layoutInfo.addView(tvGamesUpcoming);

                // Stays null until the first favourite match, so the heading and view are added
                // only when at least one game qualifies.
                String strGamesFavourites = null;

                // Every upcoming game is scanned here, not only the six shown above, in kickoff
                // order.
                for (int iGame = 0; iGame < gamesUpcoming.size(); iGame++) {
                    Game game = gamesUpcoming.get(iGame).getValue();

                    for (Tournament.Club clubFavourite : mGlobals.mTeamsFavourite) {
                        // Clubs match by exact name, and a game whose home team name is null would
                        // throw here.
                        if ((game.nameTeamHome.equals(clubFavourite.strNameClub)) || (game.nameTeamAway.equals(clubFavourite.strNameClub))) {
                            if (strGamesFavourites == null) {
                                strGamesFavourites = "Upcoming Games for Favourites" + "\n";
                            }
                            String strGame = gameToString(game);
                            strGamesFavourites += "    " + strGame + "\n";
                            // once a game, even when both teams are favourites
                            break;
                        }
                    }
                }

                if (strGamesFavourites != null) {
                    TextView tvGamesFavourites = createTextView(strGamesFavourites, 0);
                    layoutInfo.addView(tvGamesFavourites);
                }
            } else {
                String strGamesUpcoming = "No upcoming games in the next " + Integer.toString(numberDays) + " days." + "\n";
                TextView tvGamesUpcoming = createTextView(strGamesUpcoming, 0);
                layoutInfo.addView(tvGamesUpcoming);
            }
        }
        else
        {
            LinearLayout layoutInfo = (LinearLayout) rootView.findViewById(R.id.tournament_info_layout);
            TextView textViewNew = new TextView(getActivity());
            textViewNew.setText("NO TOURNAMENT LOADED");
            // Every placeholder gets the fixed id 999.
            textViewNew.setId(999);
            textViewNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layoutInfo.addView(textViewNew);
        }
        return rootView;
    }

    /**
     * Formats the kickoff in UK English with a full weekday and month name, then the teams, giving
     * text of the form "  Weekday, d Month yyyy, HH:mm: Home - Away".
     */
    String gameToString(Game game)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("  EEEE, d MMMM yyyy, HH:mm", Locale.UK);
        String strDate = sdf.format(game.dateKickoff);
        return strDate + ": " + game.nameTeamHome + " - " + game.nameTeamAway;
    }


    /**
     * Builds a full-width button with white text and the given id.
     */
    Button createButton(String strText, int id)
    {
        Button buttonNew = new Button(getActivity());
        buttonNew.setText(strText);
        buttonNew.setId(id);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonNew.setLayoutParams(layout);
        buttonNew.setTextColor(Color.parseColor("#FFFFFF"));
        return buttonNew;
    }

    /**
     * Builds a text view that wraps its content; the callers here all pass id 0.
     */
    TextView createTextView(String strText, int id)
    {
        TextView textViewNew = new TextView(getActivity());
        textViewNew.setText(strText);
        textViewNew.setId(id);
        textViewNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return textViewNew;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Tells the host that this fragment has options menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ((ActivityMainNavigationDrawer) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Positive when dateEnd is later; the millisecond difference is truncated toward zero, so
     * -1,500 ms gives -1 second.
     */
    static public long secondsBetweenDates(Date dateStart,Date dateEnd) {
        long millisecondsDiff = dateEnd.getTime() - dateStart.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(millisecondsDiff);
    }

    /**
     * Orders date-game pairs by their date, earliest first.
     */
    public class ComparatorDateGamePair implements Comparator<AbstractMap.SimpleImmutableEntry<Date,Game>>
    {
        @Override
        public int compare(AbstractMap.SimpleImmutableEntry<Date, Game> o1, AbstractMap.SimpleImmutableEntry<Date, Game> o2)
        {
            // signum gives -1, 0 or 1, so a large millisecond difference keeps its sign.
            return Long.signum(o1.getKey().getTime() - o2.getKey().getTime());
        }
    }
}
