/*
 * Carries one incoming result, keyed by category, pool and team names, with scores, league points,
 * remarks, game-sheet id, kickoff and both teams' pool rows.
 */
package com.mimenix.tournamental.data;

import java.util.Date;

public class NewResult
{
    public String strCategory;
    public String strPoolId;
    public String nameTeamHome;
    public String nameTeamAway;
    public int scoreHome;
    public int scoreAway;
    public String strLeaguePointsHome = "";
    public String strLeaguePointsAway = "";
    public String strRemarksResult;
    public String idGameSheet = "";
    /**
     * Date(0) tells Game.setResult to keep the current kickoff.
     */
    public Date dateKickoff = new Date(0);
    public Tournament.PoolRow poolRowHome;
    public Tournament.PoolRow poolRowAway;
}
