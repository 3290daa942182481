/*
 * Holds one fixture between two named teams, with its kickoff, pitch, referee, game-sheet id and
 * scores, where -1 means a score is not yet set. When no id is given, the constructor builds one
 * from the team names and asks the tournament for clashes. Scores arrive through setResult, which
 * takes a NewResult, or through the setScore overloads, which take a NewScore or text. Games order
 * by kickoff time.
 */
package com.mimenix.tournamental.data;

import com.mimenix.tournamental.util.ReaderJson;

import java.util.Date;

public class Game implements Comparable<Game>
{
    public boolean bShown;
    public String strRemarks;
    public Date dateKickoff;
    public int scoreHome;
    public int scoreAway;
    public String idGame;
    public String nameTeamHome;
    public String nameTeamAway;
    public String idGameSheet;
    public String idPitch;
    public String idReferee;

    public Game(Tournament aTournament, String aIdGame, String aNameTeamHome, String aNameTeamAway, Date aDateKickoff,  String aIdGameSheet, String aStrPitch, String aStrRef)
    {
        dateKickoff = new Date(0);
        scoreHome = -1;
        scoreAway = -1;
        idGameSheet = "";
        if ((aIdGame == null) || (aIdGame.equals("")))
        {
            // create an id - first 3 characters of each team name, or all of a shorter one
            idGame = aNameTeamHome.substring(0, Math.min(3, aNameTeamHome.length())) + aNameTeamAway.substring(0, Math.min(3, aNameTeamAway.length()));
            int nId = 0;
            // The first clash appends 0, then 1 and so on, e.g. "HomAwa", "HomAwa0", "HomAwa1",
            // until the tournament finds no game with that id.
            while (null != aTournament.getCategoryAndGame(idGame))
            {
                idGame = aNameTeamHome.substring(0, Math.min(3, aNameTeamHome.length())) + aNameTeamAway.substring(0, Math.min(3, aNameTeamAway.length())) + Integer.toString(nId++);
            }
        }
        else {
            idGame = aIdGame;
        }
        nameTeamHome = aNameTeamHome;
        nameTeamAway = aNameTeamAway;
        dateKickoff = aDateKickoff;
        idGameSheet = aIdGameSheet;
        idPitch = aStrPitch;
        idReferee = aStrRef;
        scoreHome = -1;
        scoreAway = -1;
    }

    public void setResult(NewResult resultNew)
    {
        // A kickoff of Date(0) or a score of -1 in the result means leave that field unchanged.
        if (!resultNew.dateKickoff.equals(new Date(0)))
        {
            dateKickoff = resultNew.dateKickoff;
        }
        if (resultNew.scoreHome != -1)
        {
            scoreHome = resultNew.scoreHome;
        }
        if (resultNew.scoreAway != -1)
        {
            scoreAway = resultNew.scoreAway;
        }
    }

    public boolean setScore(NewScore score)
    {
        // returns true if the score was not already set
        boolean bScoreWasNew = (scoreHome == -1) && (scoreAway == -1);
        // A null score changes nothing but still reports whether the scores were unset.
        if (score!=null)
        {
            scoreHome = score.scoreHome;
            scoreAway = score.scoreAway;
        }
        return bScoreWasNew;
    }

    public boolean setScore(String strScore)
    {
        // returns true if the score was not already set
        boolean bScoreWasNew = false;
        if (strScore != null)
        {
            // "3 - 1" splits at once into 3 and 1; "3-1" gives one part, so it falls back to
            // splitting on "-"; text with more or fewer parts leaves the scores alone.
            String[] strsScores = strScore.split(" - ");
            if ((strsScores == null) || (strsScores.length != 2))
            {
                strsScores = strScore.split("-");
            }
            if ((strsScores != null) && (strsScores.length==2))
            {
                NewScore newScore = new NewScore(ReaderJson.tidyAndParseInt(strsScores[0]), ReaderJson.tidyAndParseInt(strsScores[1]));
                bScoreWasNew = setScore(newScore);
            }
        }
        return bScoreWasNew;
    }

    @Override
    public int compareTo(Game gameOther)
    {
        // A null kickoff sorts first, even when both are null; signum keeps the sign of large
        // millisecond differences.
        return (dateKickoff == null) ? -1 : (gameOther.dateKickoff == null) ? 1 : Long.signum(dateKickoff.getTime() - gameOther.dateKickoff.getTime());
    }

    public boolean isPlayed()
    {
        // Only the home score is checked, since scores are set together.
        return (scoreHome != -1);
    }

    String nameTeamWinner()
    {
        // Null on a draw, which includes an unplayed game where both scores are -1.
        return (scoreHome > scoreAway) ? nameTeamHome : (scoreAway > scoreHome) ? nameTeamAway : null;
    }

    String nameTeamLoser()
    {
        return (scoreAway > scoreHome) ? nameTeamHome : (scoreHome > scoreAway) ? nameTeamAway : null;
    }

}
