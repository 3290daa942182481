/*
 * Builds the screens of an Android expandable list in which each group is a header string such as
 * a category followed by a comma, and its single child is a panel built from the matching
 * Tournament.Pool. The panel shows a standings table (or a placeholder when there are no rows),
 * then the games of the nearest match day, then unshown results, then unshown scheduled games.
 * getChildView clears the panel's container and rebuilds it through showPool on every call. The
 * game sections share each Game's bShown flag: showPool clears the flags first and addGames sets
 * them, so a game listed under current games is left out of the later sections. Clubs in
 * ApplicationGlobals.mTeamsFavourite and its selected team name get highlighted rows, and tapping
 * a game or result row opens ActivityGame with that game's id.
 */
package com.mimenix.tournamental;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.data.Update;
import com.mimenix.tournamental.util.XmlDownloaderTaskString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AdapterListCompetitions extends BaseExpandableListAdapter
{
    /**
     * Used with mIdPoolTitleToScrollTo; showPoolTable reads it but never changes it, so any
     * counting must happen elsewhere.
     */
    int mIdPoolTitleCount = 0;
    /**
     * Set by showPoolTable to mIdPoolTitleCount - 1 when a row belongs to the selected team.
     */
    int mIdPoolTitleToScrollTo = 0;
    boolean mBShowResults = false;
    boolean mBShowGames = false;

    XmlDownloaderTaskString mTaskDownloadCsvPoolGames;
    /**
     * Date-group table shared by addGames and addGame: addGame opens a new table for each kickoff
     * time and adds the previous one to the layout, and addGames adds the last one after its loop.
     */
    TableLayout gTablePoolGames = null;
    /**
     * Row counter for the alternating colours in addGame; it is never reset here, so the odd/even
     * pattern carries on across tables and across rebuilds.
     */
    int nRow = 0;

    private Context mContext;
    /**
     * Group headers in display order; the group position indexes this list, and each header is
     * also the key into the two maps below.
     */
    private List<String> mListTitleHeader;
    /**
     * Cache of child views keyed by header string, filled by getChildView the first time a group's
     * child is inflated.
     */
    private HashMap<String, View> mListViewChild;
    /**
     * Pool data keyed by header string; getGroupView needs an entry for every header, because it
     * reads the pool id without a null check.
     */
    private HashMap<String, Tournament.Pool> mListPoolChild;
    Activity mActivity;
    Fragment mFragment;

    /**
     * Source of the selected team, the favourite clubs and the current tournament's pool-updated
     * flags.
     */
    public ApplicationGlobals mGlobals;

    /**
     * Keeps the given list and maps by reference rather than copying them, so later changes the
     * caller makes to them show up the next time the list asks for views.
     */
    public AdapterListCompetitions(Context aContext, List<String> aListDataHeader,
                                   HashMap<String, View> aListViewChild,
                                   HashMap<String, Tournament.Pool> aListPoolChild,
                                   Activity aActivity,
                                   Fragment aFragment)
    {
        this.mContext = aContext;
        this.mListTitleHeader = aListDataHeader;
        this.mListViewChild = aListViewChild;
        this.mListPoolChild = aListPoolChild;
        this.mActivity = aActivity;
        this.mFragment = aFragment;

        // The application object must be an ApplicationGlobals; any other type makes this cast
        // throw ClassCastException.
        this.mGlobals = (ApplicationGlobals) this.mContext.getApplicationContext();
    }

    /**
     * Each group has exactly one child, so childPosition is ignored and the cached view for the
     * group's header is returned, or null if none has been inflated yet.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return this.mListViewChild.get(this.mListTitleHeader.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * Reuses or inflates the child view, then always empties its pool container and refills it
     * from mListPoolChild, so the panel matches the current data even when Android hands back a
     * recycled view.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = mListViewChild.get(groupPosition);
        if (convertView == null)
        {
            // A newly inflated child is stored under its header so that getChild can return it
            // later.
            LayoutInflater inflaterLayout = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflaterLayout.inflate(R.layout.expandable_list_item, null);

            mListViewChild.put(this.mListTitleHeader.get(groupPosition), convertView);
        }

        String strHeader = mListTitleHeader.get(groupPosition);
        // The category name is the header text before the first comma; a header with no comma
        // makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
        int nComma = strHeader.indexOf(',');
        String nameCategory = strHeader.substring(0, nComma);
        String nameCompetition = strHeader.substring(nComma + 2 + 5);

        // If the view has no R.id.layout_expandable_list container, the cached child view itself
        // is used as the container and must be a LinearLayout; both branches then rebuild it the
        // same way.
        LinearLayout layoutPools = (LinearLayout) convertView.findViewById(R.id.layout_expandable_list);
        if(layoutPools == null)
        {
            layoutPools = (LinearLayout) getChild(groupPosition, 0);
            layoutPools.removeAllViews();

            showPool(layoutPools, nameCategory, mListPoolChild.get(strHeader), null);

            layoutPools.invalidate();
        }
        else
        {
            layoutPools.removeAllViews();

            showPool(layoutPools, nameCategory, mListPoolChild.get(strHeader), null);

            layoutPools.invalidate();
        }

        return convertView;
    }

    /**
     * Fills aLayoutPools with the standings and then the game sections; updates may be null, in
     * which case the pool rows are shown as stored.
     */
    public void showPool(ViewGroup aLayoutPools, String aNameCategory, Tournament.Pool aPool, ArrayList<Update> updates)
    {
        if( aPool == null || aPool.rows==null || aPool.rows.size()==0 )
        {
            showNoPoolInfo(aLayoutPools);
        }
        else
        {
            // The dark green background is only set when there is a table; the no-rows placeholder
            // sets its own colours.
            aLayoutPools.setBackgroundColor(Color.parseColor("#004400"));

            showPoolTable(aLayoutPools, aNameCategory, aPool, updates);
        }


        // Games are shown even when the pool has no table rows, so a pool with fixtures but no
        // standings gets the placeholder followed by its games.
        if(aPool != null && aPool.games != null)
        {
            // The sections must run in this order: current games mark their games as shown first,
            // so results and scheduled games skip them, and a stale flag from an earlier render
            // would hide games here.
            clearShownFlags(aPool.games);

            showCurrentGamesInPool(aLayoutPools, aPool.games);

            showResultsInPool(aLayoutPools, aNameCategory, aPool.games);

            showFutureGamesInPool(aLayoutPools, aPool.games);
        }
    }

    /**
     * Same game sections as showPool but with no standings table; aKnockout must not be null,
     * since its games field is read without a check.
     */
    void showKnockout(  ViewGroup aLayoutPools, String aNameCategory, Tournament.Knockout aKnockout,
                        ArrayList<Update> updates)
    {
        if(aKnockout.games != null)
        {
            clearShownFlags(aKnockout.games);

            showCurrentGamesInPool(aLayoutPools, aKnockout.games);

            showResultsInPool(aLayoutPools, aNameCategory, aKnockout.games);

            showFutureGamesInPool(aLayoutPools, aKnockout.games);
        }
    }

    /**
     * Inflates R.layout.table_pool, adds a header row of column labels and one row per team, and
     * appends the table to aLayoutPools, replacing and re-sorting pool.rows in place.
     */
    void showPoolTable(ViewGroup aLayoutPools, String aNameCategory, Tournament.Pool pool, ArrayList<Update> updates)
    {
        // -------------------------------
        // Create the table
        // -------------------------------

        TableLayout table_pool_scores = (TableLayout) LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.table_pool, null);
        // Only column 0, the team name, may stretch or shrink, so long names take up the spare
        // width or wrap while the number columns keep their natural width.
        table_pool_scores.setShrinkAllColumns(false);
        table_pool_scores.setStretchAllColumns(false);

        table_pool_scores.setColumnStretchable(0, true);
        table_pool_scores.setColumnShrinkable(0, true);

        LinearLayout.LayoutParams lpTable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 4 dp to pixels for the current screen density, for example 8 px on a
        // 2.0-density display, and uses it on all four sides.
        int marginLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics());
        int marginTopBottom = marginLeftRight;
        lpTable.setMargins(marginLeftRight, marginTopBottom, marginLeftRight, marginTopBottom);
        table_pool_scores.setLayoutParams(lpTable);

        // -------------------------------
        // Create the header row
        // -------------------------------

        TableRow tableRowHeader = new TableRow(mContext);
        TableLayout.LayoutParams layoutRowHeader = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableRowHeader.setLayoutParams(layoutRowHeader);

        TextView textView;
        // The label widths include trailing spaces, which act as spacing between the narrow number
        // columns.
        textView = addTextViewToRow(tableRowHeader, "Team", "#888888", "#004400");
        textView.setTypeface(null, Typeface.ITALIC);

        textView = addTextViewToRow(tableRowHeader, "P ");
        textView.setTypeface(null, Typeface.ITALIC);

        textView = addTextViewToRow(tableRowHeader, "W ");
        textView.setTypeface(null, Typeface.ITALIC);

        textView = addTextViewToRow(tableRowHeader, "D ");
        textView.setTypeface(null, Typeface.ITALIC);

        textView = addTextViewToRow(tableRowHeader, "L  ");
        textView.setTypeface(null, Typeface.ITALIC);

        textView = addTextViewToRow(tableRowHeader, "PF ");
        textView.setTypeface(null, Typeface.ITALIC);

        textView = addTextViewToRow(tableRowHeader, "PA  ");
        textView.setTypeface(null, Typeface.ITALIC);

        textView = addTextViewToRow(tableRowHeader, "Pts");
        textView.setTypeface(null, Typeface.ITALIC);

        table_pool_scores.addView(tableRowHeader, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

        // -------------------------------
        // Fill table
        // -------------------------------

        for(int iPoolRow=0; iPoolRow <  pool.rows.size(); iPoolRow++)
        {
            Tournament.PoolRow poolRow = pool.rows.get(iPoolRow);

            // Each update is asked for a row matching category, pool id and team name; every match
            // replaces the row, so if several updates match, the last one in the list wins.
            if (updates != null)
            {
                for (Update update : updates)
                {
                    Tournament.PoolRow poolRowUpdate = update.getPoolRowInMap(aNameCategory, pool.idPool, poolRow.nameTeam);
                    if(poolRowUpdate != null) {
                        pool.rows.set(iPoolRow, poolRowUpdate);
                    }
                }
            }
        }

        // The sort runs after the updates so that changed points reorder the table; the order
        // comes from PoolRow's own comparison.
        Collections.sort(pool.rows);

        for (int iRow = 0; iRow < pool.rows.size() - 2; iRow++)
        {
            Tournament.PoolRow poolRowThis = pool.rows.get(iRow);
            Tournament.PoolRow poolRowNext = pool.rows.get((iRow + 1));
            if (poolRowThis.nPoints == poolRowNext.nPoints)
            {
            }
        }

        for(Tournament.PoolRow poolRowTournamentDetails : pool.rows)
        {
            TableRow tableRow = new TableRow(mContext);
            TableLayout.LayoutParams layoutRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            tableRow.setLayoutParams(layoutRow);

            // Default colours for a team row; the selected team and favourite clubs switch to
            // yellow text on light green.
            String strForegroundNameTeam = "#FFFFF0";
            String strBackgroundNameTeam = "#448844";
            if(poolRowTournamentDetails.nameTeam.equals(mGlobals.mNameTeamSelected))
            {
                // With mIdPoolTitleCount at 3 this records 2.
                mIdPoolTitleToScrollTo = mIdPoolTitleCount - 1;
                strForegroundNameTeam = "#FFFF00";
                strBackgroundNameTeam = "#88CC88";
            }

            // Matching is by prefix: a club named "Leeds" matches a team "Leeds U12", and the
            // first matching club ends the search.
            for(Tournament.Club clubFavourite : mGlobals.mTeamsFavourite)
            {
                try
                {
                    String strNameClubInPool = poolRowTournamentDetails.nameTeam.substring(0, clubFavourite.strNameClub.length());
                    if (strNameClubInPool.equals(clubFavourite.strNameClub))
                    {
                        strForegroundNameTeam = "#FFFF00";
                        strBackgroundNameTeam = "#88CC88";
                        break;
                    }
                }
                catch(StringIndexOutOfBoundsException e)
                {
                    // Team name is shorter than the club name; try the next club.
                }
            }

            // The whole row gets the team-name background; each cell still has its own colours
            // from addTextViewToRow.
            tableRow.setBackgroundColor(Color.parseColor(strBackgroundNameTeam));

            TextView tvNameTeam = addTextViewToRow(tableRow, poolRowTournamentDetails.nameTeam, strForegroundNameTeam, strBackgroundNameTeam);
            tvNameTeam.setTypeface(null, Typeface.BOLD);
            tvNameTeam.setPadding(1, 2, 0, 0);

            // Played, won, drawn, lost, points for, points against and points follow the team name
            // in the same order as the header labels.
            TextView tv = addTextViewToRow(tableRow, Integer.toString(poolRowTournamentDetails.nPlayed));
            tv.setPadding(1, 2, 1, 0);

            tv = addTextViewToRow(tableRow, Integer.toString(poolRowTournamentDetails.nWon));
            tv.setPadding(1,2, 1, 0);

            tv = addTextViewToRow(tableRow, Integer.toString(poolRowTournamentDetails.nDrawn));
            tv.setPadding(1, 2, 1, 0);

            tv = addTextViewToRow(tableRow, Integer.toString(poolRowTournamentDetails.nLost));
            tv.setPadding(1, 2, 1, 0);

            tv = addTextViewToRow(tableRow, Integer.toString(poolRowTournamentDetails.nFor));
            tv.setPadding(1, 2, 1, 0);

            tv = addTextViewToRow(tableRow, Integer.toString(poolRowTournamentDetails.nAgainst));
            tv.setPadding(1, 2, 1, 0);

            tv = addTextViewToRow(tableRow, Integer.toString(poolRowTournamentDetails.nPoints));
            tv.setPadding(2, 2, 2, 0);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

            // Remarks add a ninth cell only to rows that have them, so the header has no label for
            // that column.
            if (poolRowTournamentDetails.strRemarks!=null && poolRowTournamentDetails.strRemarks.length() > 0)
            {
                tv = addTextViewToRow(tableRow, poolRowTournamentDetails.strRemarks);
            }

            table_pool_scores.addView(tableRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        // The table is appended after any existing children, so callers that want a clean panel
        // must clear the layout first, as getChildView does.
        aLayoutPools.addView(table_pool_scores);
    }

    /**
     * Shows the games of the earliest remaining match day, after dropping games whose kickoff is
     * more than a day in the past; every game's dateKickoff must be non-null.
     */
    void showCurrentGamesInPool(ViewGroup aLayoutPools, ArrayList<Game> games)
    {
        if (games == null) return;
        if (games.size() <= 0) return;

        // The blank spacer and heading are added before the filtering, so the heading still
        // appears when every game turns out to be too old.
        addTextView(aLayoutPools, " ", 0, "#FFFFFF", "#004400");
        String strTitle = mContext.getResources().getString(R.string.header_current_games);
        TextView tvTitle = addTextView(aLayoutPools, strTitle, 0, "#FFFFFF", "#004400");
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Sorting a copy leaves the order of the pool's own games list unchanged.
        ArrayList<Game> gamesSorted = new ArrayList<Game>(games);
        Collections.sort(gamesSorted);

        // Skip games that kicked off more than a day ago
        long millisCurrent = System.currentTimeMillis() - Tournament.MILLISECONDSONEDAY;

        // Walking from the end lets remove(iGame) shift only entries that have already been
        // checked.
        for (int iGame = gamesSorted.size() - 1; iGame >= 0; iGame--)
        {
            Game game = gamesSorted.get(iGame);
            Date dateKickoff = game.dateKickoff;

            long millisGame = dateKickoff.getTime();

            if(millisGame < millisCurrent)
            {
                gamesSorted.remove(iGame);
            }
        }

        if(gamesSorted.size() <= 0) return;

        ArrayList<Game> gamesFirst = new ArrayList<>();
        // Date.getDate gives the day of the month; the loop keeps the leading run of games that
        // share the first game's day and stops at the first that differs, so if the sorted games
        // fall on the 5th, the 5th and the 6th, only the first two are kept.
        int dayOfFirstGame = gamesSorted.get(0).dateKickoff.getDate();
        for(Game game : gamesSorted)
        {
            int dayOfGame = game.dateKickoff.getDate();
            if(dayOfGame != dayOfFirstGame) break;
            gamesFirst.add(game);
        }

        // addGames marks these games as shown, which keeps them out of the results and scheduled
        // sections.
        addGames(aLayoutPools, gamesFirst);
    }

    /**
     * Resets the per-render flag that the three game sections use to avoid listing a game twice.
     */
    void clearShownFlags(ArrayList<Game> games) {
        for (Game game : games) {
            game.bShown = false;
        }
    }

    /**
     * Adds a full-size text view with white-on-red colours and no text, and stretches the
     * container to fill its parent.
     */
    void showNoPoolInfo(ViewGroup aLayoutPools)
    {
        // If no pool rows have been found to show, then the
        // layout won't have been filled. So fill it with a
        // placeholder view.
        TextView textViewNew = new TextView(mContext);
        textViewNew.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        textViewNew.setTextColor(Color.parseColor("#FFFFFF"));
        textViewNew.setBackgroundColor(Color.parseColor("#440000"));
        textViewNew.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textViewNew.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        // The container's layout params are replaced with FrameLayout params that match the parent
        // in both directions.
        aLayoutPools.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        aLayoutPools.addView(textViewNew);
    }

    /**
     * Lists unplayed games that no earlier section has shown; an empty or null list only logs and
     * adds nothing.
     */
    void showFutureGamesInPool(ViewGroup aLayoutPools, ArrayList<Game> games)
    {
        if (games == null || games.size()<=0)
        {
            Log.d("List Competitions", "No games in pool");
            return;
        }

        Log.d("List Competitions", "Showing "+games.size()+" games in pool");

        addTextView(aLayoutPools, " ", 0, "#FFFFFF", "#004400");
        String strTitle = "Scheduled Games:";
        TextView tvTitle = addTextView(aLayoutPools, strTitle, 0, "#FFFFFF", "#004400");
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Games already shown under current games are left out here, as are played games, which
        // belong in results.
        ArrayList<Game> gamesFutureSorted = new ArrayList<Game>();
        if (games != null) {
            for (Game game : games) {
                if (!game.isPlayed() && !game.bShown) {
                    gamesFutureSorted.add(game);
                }
            }
        }

        // When nothing is left, the heading itself becomes "Scheduled Games:None" followed by a
        // newline instead of adding a table.
        if (gamesFutureSorted.size() == 0)
        {
            tvTitle.setText(strTitle + "None\n");
        }
        else
        {
            Collections.sort(gamesFutureSorted);

            addGames(aLayoutPools, gamesFutureSorted);
        }
    }

    /**
     * Lays out games in kickoff groups, each a date heading followed by a table, and marks every
     * game as shown.
     */
    void addGames(ViewGroup aLayoutPools, ArrayList<Game> games)
    {
        // A date 1 ms after the epoch serves as a "no previous group" value, so the first game
        // always opens a new heading and table.
        Date datePrev = new Date(1);
        gTablePoolGames = null;
        for(final Game game : games)
        {
            datePrev = addGame(aLayoutPools, datePrev, game);
            game.bShown = true;
        }
        // addGame only adds a table to the layout when the next group starts, so the last group's
        // table has to be added here.
        if (gTablePoolGames != null) aLayoutPools.addView(gTablePoolGames);
    }

    /**
     * Adds one game row, first starting a new heading and table whenever the kickoff differs from
     * datePrev; returns the kickoff that the next call should compare against.
     */
    Date addGame(ViewGroup aLayoutPools, Date datePrev, final Game game)
    {
        // If the game is on a new day, then add the date in the form of a title
        if (!game.dateKickoff.equals(datePrev))
        {
            // The finished table of the previous group is added before the new heading so the
            // layout stays in order: heading, table, heading, table.
            if(gTablePoolGames != null){
                aLayoutPools.addView(gTablePoolGames);
                gTablePoolGames = null;
            }

            // Date.toString starts with weekday, month and day, as in "Sat Mar 05", so its first
            // ten characters match only on the same calendar day (the year is not among them); a
            // 14:00 group after a 10:00 group that day is headed just "14:00", indented.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("  EEEE, d MMMM yyyy, HH:mm", java.util.Locale.UK);
            // When the previous group is on the same day only the time is shown.
            if(game.dateKickoff.toString().substring(0, 10).equals(datePrev.toString().substring(0, 10)))
                sdf = new java.text.SimpleDateFormat("      HH:mm", java.util.Locale.UK);

            String strDate = sdf.format(game.dateKickoff);
            TextView tvDate = addTextView(aLayoutPools, strDate, 0, "#FFFFFF", "#004400");
            tvDate.setTypeface(null, Typeface.ITALIC);

            // Now create a table
            gTablePoolGames = new TableLayout(mContext);

            // The left and bottom margins are 8 dp converted to pixels, while the top margin of 10
            // is raw pixels.
            LinearLayout.LayoutParams lpTable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpTable.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics()),
                    10, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics()));
            gTablePoolGames.setLayoutParams(lpTable);

            gTablePoolGames.setBackgroundColor(Color.parseColor("#448844"));

            // datePrev changes only when a new group starts, so games with the same kickoff time
            // share one table.
            datePrev = game.dateKickoff;
        }

        // Row margins and padding are raw pixel values, not dp.
        TableRow tableRowGame = new TableRow(mContext);
        TableLayout.LayoutParams layoutRowGame = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        int marginLeft = 0;
        int marginTop = 2;
        int marginRight = 0;
        int marginBottom = 2;
        layoutRowGame.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        tableRowGame.setLayoutParams(layoutRowGame);

        int paddingHorizontal = 4;
        int paddingVertical = 8;
        tableRowGame.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        // Even and odd rows have different colours for readability.
        String strColorBackground = "#448844";
        // The counter is read before it is incremented: the rows where it reads 1, 3, 5 and so on
        // get the lighter green, the others the darker one.
        if(nRow++ %2 == 1) strColorBackground = "#88AA88";

        TextView tvTeamHome = addTextViewToRow(tableRowGame, game.nameTeamHome + " ", "#FFFFFF", strColorBackground);
        // A played game puts the scores beside the dash, as in "Leeds 12 - 7 York"; otherwise only
        // the names are shown.
        if(game.isPlayed())
            tvTeamHome.setText(game.nameTeamHome + " " + Integer.toString(game.scoreHome));
        highlightIfFavourite(tvTeamHome, game.nameTeamHome, "#AAFFAA");

        TextView tvDash = addTextViewToRow(tableRowGame, " - " , "#FFFFFF", strColorBackground);

        TextView tvTeamAway = addTextViewToRow(tableRowGame, game.nameTeamAway , "#FFFFFF", strColorBackground);
        if(game.isPlayed())
            tvTeamAway.setText(Integer.toString(game.scoreAway) + " " + game.nameTeamAway + " ");
        highlightIfFavourite(tvTeamAway, game.nameTeamAway, "#AAFFAA");

        // The pitch id goes in its own cell using addTextViewToRow's default white text.
        TextView tvPitch = addTextViewToRow(tableRowGame, game.idPitch);

        tableRowGame.setBackgroundColor(Color.parseColor(strColorBackground));

        // The row opens ActivityGame through mContext, passing the game id under the extra key
        // "com.mimenix.tournamental.IdGame".
        tableRowGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intentStartGame = new Intent(mContext, ActivityGame.class);
                intentStartGame.putExtra("com.mimenix.tournamental.IdGame", game.idGame);

                mContext.startActivity(intentStartGame);
            }
        });

        // The row is only added when a group table exists; after the first call the sentinel date
        // has always created one.
        if(gTablePoolGames != null) gTablePoolGames.addView(tableRowGame,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        return datePrev;
    }

    /**
     * Lists played games not yet shown, grouped under a heading for each kickoff time; unlike
     * current games, nothing at all is added when there are no such results.
     */
    void showResultsInPool(ViewGroup aLayoutPools, String nameCategory, ArrayList<Game> games)
    {
        ArrayList<Game> resultsForThisPool = new ArrayList<>();
        if (games != null) {
            for (Game game : games) {
                if (game.isPlayed() && !game.bShown) resultsForThisPool.add(game);
            }
        }
        if (resultsForThisPool.size() <= 0) return;

        Collections.sort(resultsForThisPool);

        addTextView(aLayoutPools, " ", 0, "#FFFFFF", "#004400");
        String strTitle = "Results:";
        TextView tvTitle = addTextView(aLayoutPools, strTitle, 0, "#FFFFFF", "#004400");
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Same grouping as addGames, but the table and its wrapper are local variables and each
        // table sits inside a dark green LinearLayout.
        Date datePrev = new Date(1);
        LinearLayout layoutAroundTable = null;
        TableLayout tablePoolResults = null;
        for(Game game : resultsForThisPool)
        {
            // If the game is on a new day, then add the date in the form of a title
            if (!game.dateKickoff.equals(datePrev))
            {
                // The previous group's wrapper is added before the new heading, and the last
                // wrapper is added after the loop.
                if(layoutAroundTable != null) aLayoutPools.addView(layoutAroundTable);

                // Same date-heading rule as addGame: full date and time for a new day, only the
                // indented time for a later kickoff on the same day.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("  EEEE, d MMMM yyyy, HH:mm", java.util.Locale.UK);
                if(game.dateKickoff.toString().substring(0, 10).equals(datePrev.toString().substring(0, 10)) )
                    sdf = new java.text.SimpleDateFormat("      HH:mm", java.util.Locale.UK);

                String strDate = sdf.format(game.dateKickoff);
                TextView tvDateGame = addTextView(aLayoutPools, strDate, 0, "#FFFFFF", "#004400");
                tvDateGame.setTypeface(null, Typeface.ITALIC);

                // Now create a table
                layoutAroundTable = new LinearLayout(mContext);
                layoutAroundTable.setBackgroundColor(Color.parseColor("#004400"));
                layoutAroundTable.setPadding(0, 0, 0, 0);

                // The result table gets a 4 dp left margin inside its wrapper.
                tablePoolResults = new TableLayout(mContext);
                LinearLayout.LayoutParams lpTable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpTable.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics()),
                        0, 0, 0);
                tablePoolResults.setLayoutParams(lpTable);
                layoutAroundTable.addView(tablePoolResults);

                datePrev = game.dateKickoff;
            }

            // The date this returns is not used here; datePrev is updated in the branch above.
            addResultLine(tablePoolResults, game);
        }
        if(layoutAroundTable != null) aLayoutPools.addView(layoutAroundTable);
    }

    /**
     * Adds a row of home name, home score, dash, away score and away name in yellow on dark green,
     * and returns the game's kickoff.
     */
    Date addResultLine(TableLayout tablePoolResults, final Game game)
    {
        TableRow tableRowResult = new TableRow(mContext);
        tableRowResult.setBackgroundColor(Color.BLUE);
        tableRowResult.setPadding(0, 0, 0, 0);

        TableLayout.LayoutParams layoutRowHeader = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics());
        int marginTop = 0;
        int marginRight = 0;
        int marginBottom = 0;
        layoutRowHeader.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        tableRowResult.setLayoutParams(layoutRowHeader);

        // Favourite clubs get a lighter green cell background than in addGame, using the same
        // prefix match.
        TextView tvTeamHome = addTextViewToRow(tableRowResult, game.nameTeamHome + " ", "#FFFF00", "#004400");
        highlightIfFavourite(tvTeamHome, game.nameTeamHome, "#44FF44");

        TextView tvScoreHome = addTextViewToRow(tableRowResult, Integer.toString(game.scoreHome), "#FFFF00", "#004400");
        tvScoreHome.setTypeface(null, Typeface.BOLD);

        TextView tvDash = addTextViewToRow(tableRowResult, " - ", "#FFFF00", "#004400");

        TextView tvScoreAway = addTextViewToRow(tableRowResult, Integer.toString(game.scoreAway), "#FFFF00", "#004400");
        tvScoreAway.setTypeface(null, Typeface.BOLD);

        TextView tvTeamAway = addTextViewToRow(tableRowResult, " " + game.nameTeamAway, "#FFFF00", "#004400");
        highlightIfFavourite(tvTeamAway, game.nameTeamAway, "#44FF44");

        tableRowResult.setBackgroundColor(Color.parseColor("#004400"));

        // Layout of the row within the results table
        TableLayout.LayoutParams layoutParamsTable = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // Unlike game rows, result rows start ActivityGame from mActivity with request code 2, so
        // the finished activity's result goes back to that activity.
        tableRowResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intentStartGame = new Intent(mActivity, ActivityGame.class);
                intentStartGame.putExtra("com.mimenix.tournamental.IdGame", game.idGame);

                mActivity.startActivityForResult(intentStartGame, 2);
            }
        });

        tablePoolResults.addView(tableRowResult, layoutParamsTable);

        return game.dateKickoff;
    }

    /**
     * Sets the text view's background to strColour if strTeamName starts with any favourite club's
     * name; no loop break is needed, since every match sets the same colour.
     */
    void highlightIfFavourite(TextView tv, String strTeamName, String strColour)
    {
        for(Tournament.Club clubFavourite : mGlobals.mTeamsFavourite)
        {
            try {
                String strNameClubShort = strTeamName.substring(0, clubFavourite.strNameClub.length());
                if( strNameClubShort.equals(clubFavourite.strNameClub) ) tv.setBackgroundColor(Color.parseColor(strColour));
            }
            catch(StringIndexOutOfBoundsException e)
            {
                // Team name is shorter than the club name; try the next club.
            }
        }
    }

    /**
     * Builds the cell through the two-argument version and then colours the inner text view, not
     * the cell that wraps it.
     */
    TextView addTextViewToRow(TableRow tableRow, String strText, String strColourText, String strColourBackground)
    {
        TextView tv = addTextViewToRow(tableRow, strText);
        tv.setTextColor(Color.parseColor(strColourText));
        tv.setBackgroundColor(Color.parseColor(strColourBackground));

        return tv;
    }

    /**
     * Each cell is a dark green LinearLayout holding a TextView, and the method returns the
     * TextView so callers style the text rather than the wrapper.
     */
    TextView addTextViewToRow(TableRow tableRow, String strText)
    {
        LinearLayout cell = new LinearLayout(mContext);

        // With the 1 px right and bottom margin, the row's background shows through between cells
        // and acts as grid lines.
        cell.setBackgroundColor(Color.parseColor("#004400"));

        TableRow.LayoutParams llp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, 1, 1); // 1px right and bottom margin
        cell.setLayoutParams(llp);

        TextView textViewCell = new TextView(mContext);
        // The text view fills the cell's width, so a coloured text background covers the whole
        // cell.
        TableRow.LayoutParams layoutCell = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutCell.column = 0;
        textViewCell.setLayoutParams(layoutCell);
        textViewCell.setTextColor(Color.parseColor("#FFFFFF"));
        textViewCell.setPadding(0, 0, 0, 0);
        textViewCell.setText(strText);

        cell.addView(textViewCell);

        tableRow.addView(cell);

        return textViewCell;
    }

    /**
     * Applies the given colours after the three-argument version, overriding any colours its
     * prefix check set.
     */
    TextView addTextView(ViewGroup aLayout, String strText, int indexTextView, String colourForeground, String colourBackground)
    {
        TextView tv = addTextView(aLayout, strText, indexTextView);
        tv.setTextColor(Color.parseColor(colourForeground));
        tv.setBackgroundColor(Color.parseColor(colourBackground));

        return tv;
    }

    /**
     * Appends a wrapping TextView to aLayout and colours it by its text's prefix.
     */
    TextView addTextView(ViewGroup aLayout, String strText, int indexTextView)
    {
        TextView textViewNew = new TextView(mContext);
        textViewNew.setText(strText);
        // All callers here pass 0, so views added this way share the same id.
        textViewNew.setId(indexTextView);
        textViewNew.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Text starting "Category" gets white on blue, "Pool" or "Cup" get a green background with
        // the default text colour, and anything else gets black on white.
        if (strText.startsWith("Category"))
        {
            textViewNew.setTextColor(Color.parseColor("#FFFFFF"));
            textViewNew.setBackgroundColor(Color.parseColor("#0000FF"));        }
        else if (strText.startsWith("Pool"))
        {
            textViewNew.setBackgroundColor(Color.parseColor("#008800"));
        }
        else if (strText.startsWith("Cup"))
        {
            textViewNew.setBackgroundColor(Color.parseColor("#00AA00"));
        }
        else
        {
            textViewNew.setTextColor(Color.parseColor("#000000"));
            textViewNew.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        aLayout.addView(textViewNew);

        return textViewNew;
    }

    /**
     * Each group has one child, the panel holding everything for that pool.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }

    /**
     * Returns the header string, or null when there is no header list.
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        return this.mListTitleHeader != null ? this.mListTitleHeader.get(groupPosition) : null;
    }

    /**
     * The header list must be non-null here, or this throws NullPointerException.
     */
    @Override
    public int getGroupCount()
    {
        return this.mListTitleHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * Shows the header text and sets the update marker for the group's pool.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent)
    {
        String headerTitle = (String) getGroup(groupPosition);
        // A recycled header view is reused as is; the text and marker below are set on every call,
        // so it never keeps an old group's values.
        if (convertView == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.expandable_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setPadding(10, 0, 0, 0);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        // The marker shows on the pools with new results; a recycled header loses the one it had
        Boolean bPoolUpdated = mGlobals.getCurrentTournament().mBMapPoolsUpdated.get(mListPoolChild.get(headerTitle).idPool);
        // Boolean.TRUE.equals treats a missing map entry (null) as false, so pools with no
        // recorded update keep the marker hidden.
        ImageView imageUpdates = (ImageView) convertView.findViewById(R.id.image_list_group_competition_updates);
        imageUpdates.setImageResource(R.drawable.rugbyexclamation);
        imageUpdates.setVisibility(Boolean.TRUE.equals(bPoolUpdated) ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    /**
     * Ids are positions, so they change when the header list changes order.
     */
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * Returning true lets child rows receive selection and click events.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Returns true only if Integer.parseInt accepts the text: "12" and "-3" give true, while
     * "1.5", "" and out-of-range values such as "3000000000" give false, and null does too, since
     * parseInt throws NumberFormatException for it.
     */
    public boolean isInt(String strInt)
    {
        boolean trueIfInt = false;
        try
        {
            Integer.parseInt(strInt);
            trueIfInt = true;
        }
        catch (NumberFormatException e) {    }

        return trueIfInt;
    }

    /**
     * Orders games latest kickoff first; a game with a null date sorts after one with a date.
     */
    public class ComparatorResultsTimesReverse implements java.util.Comparator<Game>
    {
        @Override
        public int compare(Game o1, Game o2) {

            // When both dates are null this still returns 1, so their relative order depends on
            // which argument comes first.
            if(o1.dateKickoff == null)
                return 1;
            if(o2.dateKickoff == null)
                return -1;

            return Long.signum(o2.dateKickoff.getTime() - o1.dateKickoff.getTime());
        }
    }

    /**
     * Orders games earliest kickoff first; a game with a null date sorts before one with a date.
     */
    public class ComparatorGamesTimes implements java.util.Comparator<Game>
    {
        @Override
        public int compare(Game o1, Game o2) {

            if(o1.dateKickoff == null)
                return -1;
            if(o2.dateKickoff == null)
                return 1;

            return Long.signum(o1.dateKickoff.getTime() - o2.dateKickoff.getTime());
        }
    }

    /**
     * Orders pool rows by points ascending, breaking ties by points difference (for minus
     * against), so sorting with it puts the lowest-ranked row first.
     */
    public class ComparatorScores implements java.util.Comparator<Tournament.PoolRow>
    {
        @Override
        public int compare(Tournament.PoolRow o1, Tournament.PoolRow o2)
        {
            int signum;

            // Example: two rows on 10 points, one 30-10 (+20) and the other 25-15 (+10), give
            // signum(20 - 10) = 1, so the first sorts after the second.
            if(o1.nPoints == o2.nPoints)
            {
                int pointsDiff1 = o1.nFor - o1.nAgainst;
                int pointsDiff2 = o2.nFor - o2.nAgainst;
                // The int difference is widened to long only for Long.signum; the subtraction
                // itself is done in int.
                signum = Long.signum(pointsDiff1 - pointsDiff2);
            }
            else
                signum = Long.signum(o1.nPoints - o2.nPoints);

            return signum;
        }
    }

}
