/*
 * Gathers one update for a competition: new results, pools marked complete, minutes until the next
 * update, remarks, and a lookup of pool rows by category, pool id and team name. That lookup is
 * built lazily by setPoolRowInMap and read by getPoolRowInMap.
 */
package com.mimenix.tournamental.data;

import java.util.ArrayList;
import java.util.HashMap;

public class Update {
    public int nIndex;
    public String strCompetition;
    public ArrayList<NewResult> newResults;
    public ArrayList<PoolsIdComplete> poolsComplete;
    public int nextUpdateMinutes;
    public String strRemarksUpdate;
    public HashMap<String, HashMap<String, HashMap<String, Tournament.PoolRow>>> mMapPoolRowByNameTeamByPoolIdByCategory;

    /**
     * Creates each missing map level on the way down; a second row for the same team, pool and
     * category replaces the first.
     */
    public void setPoolRowInMap(String strCategory, String strPoolId, String nameTeam, Tournament.PoolRow poolRow) {
        if (mMapPoolRowByNameTeamByPoolIdByCategory == null) {
            mMapPoolRowByNameTeamByPoolIdByCategory = new HashMap<String, HashMap<String, HashMap<String, Tournament.PoolRow>>>();
        }
        if (mMapPoolRowByNameTeamByPoolIdByCategory.get(strCategory) == null)
        {
            mMapPoolRowByNameTeamByPoolIdByCategory.put(strCategory, new HashMap<String, HashMap<String, Tournament.PoolRow>>());
        }
        if (mMapPoolRowByNameTeamByPoolIdByCategory.get(strCategory).get(strPoolId) == null)
        {
            mMapPoolRowByNameTeamByPoolIdByCategory.get(strCategory).put(strPoolId, new HashMap<String, Tournament.PoolRow>());
        }
        mMapPoolRowByNameTeamByPoolIdByCategory.get(strCategory).get(strPoolId).put(nameTeam, poolRow);
    }

    /**
     * Returns null when the map or any level for the given keys is missing.
     */
    public Tournament.PoolRow getPoolRowInMap(String strCategory, String strPoolId, String nameTeam) {
        Tournament.PoolRow poolRow = null;
        if ((mMapPoolRowByNameTeamByPoolIdByCategory != null) &&
                (mMapPoolRowByNameTeamByPoolIdByCategory.get(strCategory) != null) &&
                (mMapPoolRowByNameTeamByPoolIdByCategory.get(strCategory).get(strPoolId) != null) &&
                (mMapPoolRowByNameTeamByPoolIdByCategory.get(strCategory).get(strPoolId).get(nameTeam) != null)){
            poolRow = mMapPoolRowByNameTeamByPoolIdByCategory.get(strCategory).get(strPoolId).get(nameTeam);
        }
        return poolRow;
    }

    public static class PoolsIdComplete
    {
        public PoolsIdComplete(String aStrCategory, String aStrPoolId) {
            strCategory = aStrCategory;
            strPoolId = aStrPoolId;
        }

        public String strCategory;
        public String strPoolId;
    }
}
