/*
 * Builds a schedule grid for the current tournament. onCreate picks up the hosting activity and
 * the ApplicationGlobals object, and onCreateView hands the current tournament to showPoolTable.
 * showPoolTable collects games from the chosen categories and pools and sorts the games and the
 * distinct pitch ids. It then emits one header row of pitches and one row per kickoff time,
 * placing each game under its pitch column. The addTextViewToRow overloads wrap each text in a
 * coloured cell so the white table background shows through as grid lines, and games whose team
 * names start with a club in mGlobals.mTeamsFavourite get a lighter highlight.
 */
package com.mimenix.tournamental;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.util.ReaderJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentTournamentSchedule extends Fragment {

    /**
     * Key under which newInstance stores the section number in the arguments Bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Set in onCreate from the hosting activity and used for every view this fragment builds, so
     * showPoolTable must not run before onCreate.
     */
    Context mContext;
    public ApplicationGlobals mGlobals;

    public static FragmentTournamentSchedule newInstance(int sectionNumber)
    {
        FragmentTournamentSchedule fragment = new FragmentTournamentSchedule();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework needs to re-create the fragment; the
     * section number arrives through the arguments set in newInstance.
     */
    public FragmentTournamentSchedule() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.mContext = this.getActivity();
        // The application object is cast to ApplicationGlobals, which supplies the current
        // tournament and the favourite clubs read later.
        this.mGlobals = ((ApplicationGlobals)this.getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View viewRoot = inflater.inflate(R.layout.fragment_tournament_schedule, container, false);

        LinearLayout layout = (LinearLayout) viewRoot.findViewById(R.id.tournament_schedule_layout);
        // Null category and null pool mean every category and pool of the current tournament goes
        // into one table.
        // With no current tournament the screen stays empty
        if (mGlobals.getCurrentTournament() != null)
            showPoolTable(layout, mGlobals.getCurrentTournament(), null, null);

        return viewRoot;
    }


    /**
     * Builds one TableLayout and appends it to aLayoutPools. A non-null aCategory or aPool narrows
     * the source to that single category or pool, and the pool filter is applied inside every
     * category visited; null means all of them. If the tournament has no categories list and no
     * category is given, nothing is added.
     */
    void showPoolTable(ViewGroup aLayoutPools, Tournament aTournament, Tournament.Category aCategory, Tournament.Pool aPool)
    {
        // Generate the pool schedule in a table
        //
        TableLayout tablePool = (TableLayout) LayoutInflater.from(this.mContext.getApplicationContext()).inflate(R.layout.table_pool, null);

        // Put games in an array
        //
        ArrayList<Game> games = new ArrayList<Game>();

        // Distinct pitch ids, kept in first-seen order until sorted; each one becomes a column.
        ArrayList<String> pitches = new ArrayList<String>();

        ArrayList<Tournament.Category> categories = aTournament.categories;
        if (aCategory != null)
        {
            categories = new ArrayList<Tournament.Category>();
            categories.add(aCategory);
        }

        if (categories != null)
        {
            for (Tournament.Category category : categories)
            {
                ArrayList<Tournament.Pool> pools = category.pools;
                if (aPool != null)
                {
                    pools = new ArrayList<Tournament.Pool>();
                    pools.add(aPool);
                }

                for (Tournament.Pool pool : pools)
                {
                    for (Game game : pool.games)
                    {
                        games.add(game);

                        // The contains check keeps each pitch id once, so several games on one
                        // pitch share one column.
                        if (!pitches.contains(game.idPitch))
                            pitches.add(game.idPitch);
                    }
                }
            }

            // Sort the games, then the pitches by their number
            //
            Collections.sort(games);

            // Orders pitch ids by number. When both ids are longer than four characters, only the
            // text after the first four is parsed; otherwise the whole ids are. For example,
            // abcd12 and abcd3 compare as 12 against 3, so abcd3 comes first, where a plain string
            // sort would put abcd12 first.
            Collections.sort(pitches, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if ((o1.length() > 4) && (o2.length() > 4))
                    {
                        int num1  = 0;
                        if (o1.length() > 4)
                            num1 = ReaderJson.tidyAndParseInt(o1.substring(4));
                        int num2 = 0;
                        if (o2.length() > 4)
                            num2 = ReaderJson.tidyAndParseInt(o2.substring(4));
                        return num1 - num2;
                    }
                    else
                    {
                        int num1  = ReaderJson.tidyAndParseInt(o1);
                        int num2 = ReaderJson.tidyAndParseInt(o2);
                        return num1 - num2;
                    }
                }
            });

            // Display the games in a table.....
            //
            //
            tablePool.setShrinkAllColumns(false);
            tablePool.setStretchAllColumns(false);

            // Margin of 4 dp on all sides
            LinearLayout.LayoutParams lpTable = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 4 dp converted to pixels for the screen density; at a density of 2.0 this gives 8
            // px.
            int marginLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.mContext.getResources().getDisplayMetrics());
            int marginTopBottom = marginLeftRight;  // Same as LeftRight...
            lpTable.setMargins(marginLeftRight, marginTopBottom, marginLeftRight, marginTopBottom);

            // White shows through the 1 px gaps that addTextViewToRow leaves to the right of and
            // below each cell, drawing the grid lines.
            tablePool.setBackgroundColor(Color.parseColor("#FFFFFF"));
            tablePool.setLayoutParams(lpTable);

            TableRow tableRowHeader = new TableRow(this.mContext);
            TableLayout.LayoutParams layoutRowHeader = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            tableRowHeader.setLayoutParams(layoutRowHeader);

            // The first header cell labels the time column, and pitch cells follow in sorted
            // order, so column n+1 belongs to pitches.get(n).
            TextView textView = addTextViewToRow(tableRowHeader, "K.O.", "#000000", "#FFFFFF");
            textView.setTypeface(null, Typeface.ITALIC);

            for (String idPitch : pitches)
            {
                TextView textViewPitch = addTextViewToRow(tableRowHeader, idPitch, "#000000", "#888888");
                textViewPitch.setTypeface(null, Typeface.ITALIC);
            }

            tablePool.addView(tableRowHeader, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

            for (int iGame = 0; iGame < games.size(); iGame++)
            {
                Game game = games.get(iGame);
                ArrayList<Game> gamesAtTime = new ArrayList<Game>();
                gamesAtTime.add(game);

                // Scans every later game for the same kickoff string and collects it into this
                // row. iGame moves to the last match, so the outer loop resumes after it. With
                // kickoffs A, A, B, the first row holds both A games, iGame ends at 1, and B gets
                // the next row.
                int iGame2 = iGame + 1;
                while (iGame2 < games.size())
                {
                    Game gameCheck = games.get(iGame2);
                    if (gameCheck.dateKickoff.toString().equals(game.dateKickoff.toString()))
                    {
                        gamesAtTime.add(gameCheck);
                        iGame = iGame2;
                    }
                    iGame2++;
                }

                TableRow tableRow = new TableRow(this.mContext);
                TableLayout.LayoutParams layoutRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(layoutRow);

                // Takes characters 0 to 9 and 11 to 15 of the kickoff's string form, so that
                // string must be at least 16 characters long. For a form like yyyy-MM-ddTHH:mm:ss,
                // the cell shows the date, a space and HH:mm.
                TextView textViewTime = addTextViewToRow(tableRow,
                        game.dateKickoff.toString().substring(0, 10) + " " +
                        game.dateKickoff.toString().substring(11, 16) + " ", "#000000", "#FFFFFF");
                textViewTime.setTypeface(null, Typeface.ITALIC);

                // Columns start at 1 because column 0 holds the time, so iColumn - 1 indexes
                // pitches.
                for (int iColumn = 1; iColumn < pitches.size() + 1; iColumn++)
                {
                    boolean bAdded = false;
                    // Only the first game at this time on the pitch gets a cell, because of the
                    // break after adding it.
                    for (Game gameAtTime : gamesAtTime)
                    {
                        if (gameAtTime.idPitch.equals(pitches.get(iColumn - 1)))
                        {
                            // -1 tells addTextViewToRow to append the cell at the end of the row.
                            int nColumn = -1;

                            boolean bHighlightTeam = false;
                            for (Tournament.Club clubFavourite : this.mGlobals.mTeamsFavourite)
                            {
                                // Use this form of string to determine if pool game is our team...
                                try
                                {
                                    // Compares the start of each team name with the favourite club
                                    // name, cut to the shorter length. Club Rovers and team Rovers
                                    // U12 match on the six-character prefix Rovers. A team name
                                    // shorter than the club name never matches, because the cut
                                    // prefix is then the whole, shorter name.
                                    String strNameClubHome = gameAtTime.nameTeamHome.substring(0, Math.min(clubFavourite.strNameClub.length(), gameAtTime.nameTeamHome.length()));
                                    String strNameClubAway = gameAtTime.nameTeamAway.substring(0, Math.min(clubFavourite.strNameClub.length(), gameAtTime.nameTeamAway.length()));
                                    if ((strNameClubHome.equals(clubFavourite.strNameClub)) ||
                                            (strNameClubAway.equals(clubFavourite.strNameClub)))
                                    {
                                        bHighlightTeam = true;
                                        break;
                                    }
                                }
                                catch(StringIndexOutOfBoundsException e){ }
                            }

                            // Home and away names go on two lines of one cell; bHighlightTeam
                            // picks the lighter green background and white text.
                            TextView tvNameTeam = addTextViewToRow(tableRow, gameAtTime.nameTeamHome + "\n" + gameAtTime.nameTeamAway, nColumn, bHighlightTeam);
                            tvNameTeam.setTypeface(null, Typeface.BOLD);
                            tvNameTeam.setPadding(1,2,0,0);

                            bAdded = true;

                            break;
                        }
                    }

                    // An empty View fills a pitch column with no game at this time, so later cells
                    // stay under their own pitch headers.
                    if (bAdded == false)
                    {
                        View cellDummy = new View(mContext);
                        tableRow.addView(cellDummy);
                    }
                }

                // Add this row to the table
                //
                tablePool.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }

            // The table is attached only after all of its rows are built.
            aLayoutPools.addView(tablePool);
        }
    }

    /**
     * Appends a cell with explicit text and background colours; the time and header cells use it.
     */
    TextView addTextViewToRow(TableRow tableRow, String strText, String strColourText, String strColourBackground)
    {
        return this.addTextViewToRow(tableRow, strText, strColourText, strColourBackground, -1);
    }

    /**
     * The colours go on the TextView itself, over the green cell background set in the base
     * overload. Color.parseColor throws IllegalArgumentException for a colour string it cannot
     * parse.
     */
    TextView addTextViewToRow(TableRow tableRow, String strText, String strColourText, String strColourBackground, int index)
    {
        TextView textView = addTextViewToRow(tableRow, strText, index, false);

        textView.setTextColor(Color.parseColor(strColourText));
        textView.setBackgroundColor(Color.parseColor(strColourBackground));

        return textView;
    }

    /**
     * Appends a plain, unhighlighted cell at the end of the row.
     */
    TextView addTextViewToRow(TableRow tableRow, String strText)
    {
        return addTextViewToRow(tableRow, strText, -1, false);
    }

    /**
     * Wraps the text in a LinearLayout cell so the cell can carry a background and margins. It
     * then inserts the cell at index, or appends it when index is -1. It returns the inner
     * TextView rather than the cell, so callers style the text.
     */
    TextView addTextViewToRow(TableRow tableRow, String strText, int index, boolean bHighlight)
    {
        LinearLayout cell = new LinearLayout(this.mContext);
        if (bHighlight == true)
            cell.setBackgroundColor(Color.parseColor("#448844"));
        else
            cell.setBackgroundColor(Color.parseColor("#004400"));

        // Right and bottom margin, for cell spacing
        TableRow.LayoutParams llp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // 1 px gap on the right and bottom; the table's white background shows through it as grid
        // lines.
        llp.setMargins(0, 0, 1, 1);
        cell.setLayoutParams(llp);

        TextView textViewCell = new TextView(this.mContext);
        TableRow.LayoutParams layoutCell = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutCell.column = 0;
        textViewCell.setLayoutParams(layoutCell);

        if (bHighlight == true)
            textViewCell.setTextColor(Color.parseColor("#FFFFFF"));
        else
            textViewCell.setTextColor(Color.parseColor("#AAAAAA"));

        textViewCell.setPadding(0,0,0,0);
        textViewCell.setText(strText);

        cell.addView(textViewCell);

        if (index == -1)
            tableRow.addView(cell);
        else
            tableRow.addView(cell, index);

        return textViewCell;
    }

    /**
     * Same as the three-argument addTextView, then overrides the foreground and background
     * colours.
     */
    TextView addTextView(ViewGroup aLayout, String strText, int indexTextView, String colourForeground, String colourBackground)
    {
        TextView textView = this.addTextView(aLayout, strText, indexTextView);
        textView.setTextColor(Color.parseColor(colourForeground));
        textView.setBackgroundColor(Color.parseColor(colourBackground));

        return textView;
    }

    TextView addTextView(ViewGroup aLayout, String strText, int indexTextView)
    {
        TextView textViewNew = new TextView(this.mContext);
        textViewNew.setText(strText);
        // indexTextView becomes the view id rather than a position; the view is always appended at
        // the end of aLayout.
        textViewNew.setId(indexTextView);
        textViewNew.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        aLayout.addView(textViewNew);

        return textViewNew;
    }
}
