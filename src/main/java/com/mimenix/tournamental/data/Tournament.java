package com.mimenix.tournamental.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mimenix.tournamental.ApplicationGlobals;
import com.mimenix.tournamental.util.ReaderJson;
import com.mimenix.tournamental.util.ReceiverAlarms;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class Tournament
	{
	public String type;
	public String filenameDetails;
	public String strFormat;
	public String strNameTournament;
	public String rugbyType;
	public String locationCity;
	public String locationCountry;
	public Date dateStart;
	public Date dateEnd;
	public long millisecondsDayStart;  // Number of milliseconds for the day that the tournament starts/ends
	public long millisecondsDayEnd;
	public String urlImageLarge;  
	public String strDescription;
	
	public ArrayList<Category> categories;
	public ArrayList<Pitch> pitches;
	public ArrayList<Club> clubs;
	public ArrayList<Referee> referees;
	
	public ArrayList<PendingIntent> mIntents;
	
	public boolean			mBLoadedDetails;		// true when tournament details have been loaded ok
	/**
	 * Starts at -1 so that an update with index 0 counts as newer.
	 */
	private int			mIndexUpdateLast = -1;		// index of the last update received
	public ArrayList<Update> mUpdates = new ArrayList<Update>();
	public long			mTimeLastUpdateChecked = 0l;		// Number of milliseconds since epoch last checked for updates
	public long			mTimeLastUpdateReceived = 0l;		// Number of milliseconds since epoch last received updates
    public HashMap<String, Boolean> mBMapPoolsUpdated = new HashMap<String, Boolean>();
    /**
     * A repeated put keeps one entry. Two names share level "13".
     */
    public HashMap<String, String> mMapCategoryNameLevelId = new HashMap<String, String>()
    	{{ 
    		put("De Lotto Ereklasse", "1");
    		put("Heren Eerste Klasse", "3");
    		put("2e Klasse", "4");
    		put("3e Klasse", "5");
    		put("4e Klasse", "6");
    		put("4e Klasse", "6");
    		put("Henri van Booven Beker", "13");
    		put("Henri van Booven Plate", "13");
    	}};
	/**
	 * Keys are "<category>.<pool>", except the two cup entries, which use the category name alone.
	 */
	public HashMap<String, String> mMapPoolNameCompId = new HashMap<String, String>()
	   	{{ 
	   		put("De Lotto Ereklasse.Eerste Fase", "812");
	   		put("De Lotto Ereklasse.De Lotto Kampioenspoule", "869");
	   		put("De Lotto Ereklasse.De Lotto Nationale Plate", "870");
	   		put("Heren Eerste Klasse.Eerste Klasse", "813");
	   		put("2e Klasse.Tweede Klasse Noord", "814");
	   		put("2e Klasse.Tweede Klasse Zuid", "815");
	   		put("3e Klasse.Derde Klasse Noordoost", "816");
	   		put("3e Klasse.Derde Klasse Noordwest", "817");
	   		put("3e Klasse.Derde Klasse Zuidoost", "818");
	   		put("3e Klasse.Derde Klasse Zuidwest", "819");
	   		put("4e Klasse.Vierde Klasse Midden", "820");
	   		put("4e Klasse.Vierde Klasse Noord", "822");
	   		put("4e Klasse.Vierde Klasse Noordwest", "821");
	   		put("4e Klasse.Vierde Klasse Oost", "823");
	   		put("4e Klasse.Vierde Klasse West", "824");
	   		put("4e Klasse.Vierde Klasse Zuid", "825");
	   		put("Henri van Booven Beker", "850");
	   		put("Henri van Booven Plate", "851");
	   	}};

	// Time units in milliseconds
	public static long		SECONDSINMILLI = 1000L;
	public static long		MINUTESINMILLI = SECONDSINMILLI * 60L;
	public static long		HOURSINMILLI = MINUTESINMILLI * 60L;
	/**
	 * One day is 86 400 000 ms.
	 */
	public static long		MILLISECONDSONEDAY = HOURSINMILLI * 24L;
	// Counter for unique intent request codes used in alarms
	public static int mIntentRequestCode = 0;

	// request code of the periodic update check alarm
	private static int REQUESTCODE_PERIODICUPDATECHECK = 12345;  
	
	public Tournament (String aStrNameTournament)
		{
		strNameTournament = aStrNameTournament;
		mBLoadedDetails = false;
		}
	
	public Category getCategory(String aStrCategory) 
		{
		for (Category category : categories) 
			{
			if (category.strNameCategory.equals(aStrCategory) == true)
				return category;
			}
		return null;
		}
	
	public Pool findPool(String aStrCategory, String aPoolId)
		{
		for (Category category : categories) 
			{
			if (category.strNameCategory.equals(aStrCategory) == true)
				{
				// Stops at the first category with the matching name, even if that category has no
				// such pool.
				return category.findPool(aPoolId);
				}
			}
		return null;
		}

	public Knockout findKnockout(String aStrCategory, String aStrIdKnockout)
		{
		for (Category category : categories) 
			{
			if (category.strNameCategory.equals(aStrCategory) == true)
				{
				return category.findKnockout(aStrIdKnockout);
				}
			}
		return null;
		}

	public Object[] getCategoryAndGame(String aStrIdGame)
		{
		for (Category catLoop : categories)
			{
			// Each entry is {Category, Game}. Pools are searched before knockouts, and the first
			// category holding the id wins.
			Object[] retCatAndGame = catLoop.getCategoryAndGame(aStrIdGame);
			if (retCatAndGame != null)
				return retCatAndGame;
			}
		return null;
		}

	public Pool findPoolWithGame(String aStrIdGame)
		{
		for (Category catLoop : categories)
			{
			Pool pool = catLoop.findPoolWithGame(aStrIdGame);
			if (pool != null)
				return pool;
			}
		return null;
		}
	
	public Knockout findKnockoutWithGame(String aStrIdGame)
		{
		for (Category catLoop : categories)
			{
			Knockout knockout = catLoop.findKnockoutWithGame(aStrIdGame);
			if (knockout != null)
				return knockout;
			}
		return null;
		}

	public String niceName()
		{ return niceName(strNameTournament); }

	public String id()
		{ return id(strNameTournament); }

	// Tournament names are stored as "<nice name>~<id>"
	public static String niceName(String aStrNameTournament)
		{
		return aStrNameTournament.substring(0, aStrNameTournament.indexOf("~"));
		}

	/**
	 * For "Cup~42" this gives "42". With no "~" present, the whole name is returned.
	 */
	public static String id(String aStrNameTournament)
		{
		return aStrNameTournament.substring(aStrNameTournament.indexOf("~") + 1);
		}

	public void addPushedScore(String strIdGame, String strMessageText)
		{
		Object[] categoryAndGame = getCategoryAndGame(strIdGame);
		if (categoryAndGame != null)
			{
			Category category = (Category) categoryAndGame[0];
			Game game = (Game) categoryAndGame[1];
			if (game != null)
				{
				NewScore scoreNew = new NewScore(strMessageText);
				if (updateGameAndPoolWithScore(category.strNameCategory, game, scoreNew) == false)
					{ Log.e("UpdatePoolError", "Could not update pool from pushed Result"); }
				}
			}
		}

	public void setTeamNameFromPush(String aStrIdGame, String strMessageText)
		{
		// Message holds the new names as "<home>-<away>"
		String[] strsNamesTo = strMessageText.split("-");
		if (strsNamesTo.length == 2)
			{
			Object[] categoryAndGame = getCategoryAndGame(aStrIdGame);
			if (categoryAndGame != null)
				{
				Category category = (Category) categoryAndGame[0];
				Game gameFrom = (Game) categoryAndGame[1];
				String nameHomeFrom = gameFrom.nameTeamHome;
				String nameAwayFrom = gameFrom.nameTeamAway;
				String nameHomeTo = strsNamesTo[0].trim();
				String nameAwayTo = strsNamesTo[1].trim();
				// Only knockout games are renamed. A game found only in a pool keeps its names.
				Knockout knockout = findKnockoutWithGame(aStrIdGame);
				int nUpdated = 0;
				if (knockout != null)
					{
					// Rename the teams in every game of the knockout
					for (Game game : knockout.games)
						{
						if (game.nameTeamHome.equals(nameHomeFrom))
							{
							game.nameTeamHome = nameHomeTo;
							nUpdated++;
							}
						if (game.nameTeamHome.equals(nameAwayFrom))
							{
							game.nameTeamHome = nameAwayTo;
							nUpdated++;
							}
						if (game.nameTeamAway.equals(nameHomeFrom))
							{
							game.nameTeamAway = nameHomeTo;
							nUpdated++;
							}
						if (game.nameTeamAway.equals(nameAwayFrom))
							{
							game.nameTeamAway = nameAwayTo;
							nUpdated++;
							}
						}
					}
				}
			}
		}

	public Club findClub(String nameTeam)
		{
		// Strip the trailing team number and spaces to get the club name
		String nameClub = nameTeam.replaceAll("\\d+$", "").replaceAll("\\s+$", "");
		for (Club club : clubs)
			{
			if (club.strNameClub.equals(nameClub))
				return club;
			}
		// No exact match, look for a club whose name starts the team name
		for (Club club : clubs)
			{
			if (   (nameClub.length() >= club.strNameClub.length())
				&& (club.strNameClub.equals(nameClub.substring(0, club.strNameClub.length()))))
				return club;
			}
		return null;
		}

	public Pitch findPitch(String strIdPitch)
		{
		if (strIdPitch != null)
			{
			for (Pitch pitch : pitches)
				{
				if (pitch.idPitch.equals(strIdPitch))
					return pitch;
				}
			}
		return null;
		}
	
	public static class Category
		{
		public String strNameCategory;
		public String strType;
		public ArrayList<Pool> pools;
		public ArrayList<Knockout> knockouts;
		
		public Category(String aStrNameCategory, String aStrType)
			{
			strNameCategory = aStrNameCategory;
			strType = aStrType;
			pools = new ArrayList<Pool>();
			knockouts = new ArrayList<Knockout>();
			}
		
		public Pool findPool(String aPoolId)
			{
			for (Pool pool : pools) 
				{
				if (pool.idPool.equals(aPoolId) == true)
					return pool;
				}
			return null;
			}
		
		public Knockout findKnockout(String aStrIdKnockout)
			{
			for (Knockout knockout : knockouts) 
				{
				if (knockout.strIdKnockout.equals(aStrIdKnockout) == true)
					return knockout;
				}
			return null;
			}
		
		public Object[] getCategoryAndGame(String aStrIdGame)
			{
			for (Pool poolLoop : pools)
				{
				for (Game game : poolLoop.games)
					{
					if (game.idGame.equals(aStrIdGame))
						return new Object[]{this, game};
					}
				}
			for (Knockout poolLoop : knockouts)
				{
				for (Game game : poolLoop.games)
					{
					if (game.idGame.equals(aStrIdGame))
						return new Object[]{ this, game};
					}
				}
			return null;
			}
		
		Pool findPoolWithGame(String aStrIdGame)
			{
			for (Pool poolLoop : pools)
				{
				for (Game game : poolLoop.games)
					{
					if (game.idGame.equals(aStrIdGame))
						return poolLoop;
					}
				}
			return null;
			}

		Knockout findKnockoutWithGame(String aStrIdGame)
			{
			for (Knockout poolLoop : knockouts)
				{
				for (Game game : poolLoop.games)
					{
					if (game.idGame.equals(aStrIdGame))
						return poolLoop;
					}
				}
			return null;
			}
		}
	
	public static class Pool
		{
		public String idPool;
		public String strType;
		public ArrayList<Game> games;
		public ArrayList<PoolRow> rows;
		public ArrayList<LeadsTo> leadsTos;
		public int mNumLegs = 1;  // number of times each team plays every other team
		public int[] pointsStart;  // array of points to start with, one entry per team row
		
		int mNumGamesToPlay = 0;

		public boolean bDoneBonus = false;
		
		public String mFilenameCsvGames;
		public String mFilenameWebPagePool;
		
		public Pool(String aIdPool) 
			{ 
			idPool = aIdPool; 
			games = new ArrayList<Game>();
			rows = new ArrayList<PoolRow>();
			leadsTos = new ArrayList<LeadsTo>();
			mNumLegs = 1;
			}
		
		void renameTeamsFromThisCompletedPool(Tournament tournament, String strCategory)
			{
			// Placeholders point at finishing places, so the rows must be in final order before
			// any name is copied.
			sortByPoints();  // Make sure it is sorted so that the replacement team names are valid
			for(LeadsTo leadsTo : leadsTos)
				{ HandlePoolLeadsTo(tournament, strCategory, leadsTo); }
			bDoneBonus = true;
			}
		
		void HandlePoolLeadsTo(Tournament tournament, String strCategory, LeadsTo leadsTo)
			{
			int nTeamToReplace;
			if (leadsTo.nameType.equals("Pool") == true)
				{
				Pool poolLeadsTo = tournament.findPool(strCategory, leadsTo.id);
				if (poolLeadsTo != null)
					{
					// Replace .T<n> names in the following pool with real names from this pool
					for (int iRowPoolLeadsTo = 0; iRowPoolLeadsTo < poolLeadsTo.rows.size(); iRowPoolLeadsTo++)
						{ 
						PoolRow poolLeadsToRow = poolLeadsTo.rows.get(iRowPoolLeadsTo);
						int nDotT = poolLeadsToRow.nameTeam.indexOf(".T");
						if (nDotT > -1)
							{
							// Found a replacement team - parse it and check if it is same pool as this
							String idPoolToMatch = poolLeadsToRow.nameTeam.substring(0, nDotT);
							String strTeamToReplace = poolLeadsToRow.nameTeam.substring(nDotT+2);
							nTeamToReplace = Integer.valueOf(strTeamToReplace).intValue();
							if (idPoolToMatch.equals(idPool) == true )
								{
								// Found a replacement team from this pool to work with
								PoolRow poolRowCompleted = rows.get(nTeamToReplace-1);
								if (poolLeadsTo.findRowByTeamName(poolRowCompleted.nameTeam) == -1)
									{
									Log.d("readJsonSingleUpdate", new StringBuilder().append("Replacing ").append(poolLeadsToRow.nameTeam).append("(").append(strTeamToReplace).append(") with ").append(poolRowCompleted.nameTeam).append(" from pool ").append(idPool).append(" into pool ").append(poolLeadsTo.idPool).toString());
									poolLeadsToRow.nameTeam = poolRowCompleted.nameTeam;
									}
								else
									{ poolLeadsToRow.nameTeam = "DELETE"; }
								}
							}
						}

					// Remove all rows marked for deletion because the team is already in the pool
					for (int iRow = poolLeadsTo.rows.size()-1; iRow > -1; iRow--)
						{
						PoolRow poolRowCheck = poolLeadsTo.rows.get(iRow);
						if (poolRowCheck.nameTeam.equals("DELETE") == true)
							{ poolLeadsTo.rows.remove(iRow); }
						}
					
					// Add any points to the "following" pool
	                int[] addedTo = new int[20];
	                int n = 0;
					int[] pointsStart = poolLeadsTo.pointsStart;
					// Start points are applied only when there is exactly one entry per row of
					// this completed pool. Entry i goes to whichever row of the following pool has
					// the same team name as row i here, so it must run after the placeholder rows
					// have been renamed above. They are given once, the first time this pool completes.
					if ((pointsStart != null) && (pointsStart.length == rows.size()) && !bDoneBonus)
						{
						// Process points and add them to points in the following pool
						for (int iRowCompleted = 0; iRowCompleted < rows.size(); iRowCompleted++)
							{
							if (pointsStart[iRowCompleted] != 0)
								{
								for (int iRowLeadsTo = 0; iRowLeadsTo < poolLeadsTo.rows.size(); iRowLeadsTo++)
									{
				                    // Match the team by name
									if (rows.get(iRowCompleted).nameTeam.equals(poolLeadsTo.rows.get(iRowLeadsTo).nameTeam) == true)
										{
										PoolRow poolLeadsToRow = poolLeadsTo.rows.get(iRowLeadsTo);
										poolLeadsToRow.nPoints += pointsStart[iRowCompleted];
										poolLeadsTo.rows.set(iRowLeadsTo, poolLeadsToRow);
										addedTo[n++] = iRowLeadsTo;
										break;
										}
									}
								}
							}
						}					
					
					// Replace .T<n> names in games of the following pool with real names from this pool
					for (Game game : poolLeadsTo.games)
						replaceGamePlaceHolders(game);
					}
				}
			else if (leadsTo.nameType.equals("Knockout") == true)
				{
				Knockout knockoutLeadsTo = tournament.findKnockout(strCategory, leadsTo.id);
				if (knockoutLeadsTo != null)
					{
					// Replace .T<n> names in games of the knockout with real names from this pool
					for (Game game : knockoutLeadsTo.games)
						replaceGamePlaceHolders(game);
					}
				}
			}
		
		void replaceGamePlaceHolders(Game game)
			{
			int nTeamToReplace;
			int nDotT = game.nameTeamHome.indexOf(".T");
			if (nDotT > -1)
				{
				// Found a replacement team - parse it and check if it is same pool as this
				String idPoolToMatch = game.nameTeamHome.substring(0, nDotT);
				String strTeamToReplace = game.nameTeamHome.substring(nDotT+2);
				nTeamToReplace = Integer.valueOf(strTeamToReplace).intValue();
				if (idPoolToMatch.equals(idPool) == true )
					{
					// Guards against a placeholder like "A.T-1", whose suffix parses to -1.
					if (nTeamToReplace != -1)
						{
						// Found a replacement team from this pool to work with
						PoolRow poolRowCompleted = rows.get(nTeamToReplace-1);
						game.nameTeamHome = poolRowCompleted.nameTeam;
						}
					}
				}
			nDotT = game.nameTeamAway.indexOf(".T");
			if (nDotT > -1)
				{
				// Found a replacement team - parse it and check if it is same pool as this
				String idPoolToMatch = game.nameTeamAway.substring(0, nDotT);
				String strTeamToReplace = game.nameTeamAway.substring(nDotT+2);
				nTeamToReplace = Integer.valueOf(strTeamToReplace).intValue();
				if (idPoolToMatch.equals(idPool) == true )
					{
					if (nTeamToReplace != -1)
						{
						// Found a replacement team from this pool to work with
						PoolRow poolRowCompleted = rows.get(nTeamToReplace-1);
						game.nameTeamAway = poolRowCompleted.nameTeam;
						}
					}
				}
			}
		
		public void addPoolRow(PoolRow poolRow)
			{ rows.add(poolRow); }

		public void createPoolRow(String aNameTeam)
			{
			// Check team does not already exist
			boolean bFoundTeam = false;
			for (PoolRow row : rows)
				{
				if (row.nameTeam.equals(aNameTeam))
					{ 
					bFoundTeam = true; 
					break; 
					}
				}
			if (bFoundTeam == false)
				rows.add(new PoolRow(aNameTeam));
			}
		
		public int findRowByTeamName(String nameTeam)
			{
			int nRowFound = -1;
			for (int iRow = 0; iRow < rows.size(); iRow++)
				{
				PoolRow row = rows.get(iRow);
				if (row.nameTeam.equals(nameTeam))
					{ 
			        nRowFound = iRow;
			        break;
					}
				}
			return	nRowFound;
			}
		
		public boolean isPoolComplete()
			{
			boolean retBPoolComplete = true;
			// For 4 rows and 2 legs each team must have played 3 * 2 = 6 games. With zero or one
			// row the pool counts as complete.
			int numGamesToPlay = (rows.size()-1) * mNumLegs;  // each team plays every other team once per leg
			for (PoolRow row: rows)
				{
				if (row.nPlayed < numGamesToPlay)
					{
					retBPoolComplete = false;
					break;
					}
				}
			return retBPoolComplete;
			}
		
		public void sortByPoints()
			{
			if (rows != null)
			    { Collections.sort(rows); }
			}
		
		public void writeLocallyCsvGames(Context context,
										String strNameTournament,
										String strNameCategory,
										String strCsvRead)
			{
			if ((strNameTournament != null) && (strNameCategory != null) && (strCsvRead != null))
				{
				// Store file name in object, then can load file straight without passing tournament name etc
				mFilenameCsvGames = "CsvGame." + strNameTournament + ".." + strNameCategory + idPool;
				writeLocallyFile(context, mFilenameCsvGames, strCsvRead);
				}			
			}

		public void writeLocallyWebPagePool(Context context,
											String strNameTournament,
											String strNameCategory,
											String strWebPagePool) 
			{
			if ((strNameTournament != null) && (strNameCategory != null) && (strWebPagePool != null))
				{
				// Store file name in object, then can load file straight without passing tournament name etc
				mFilenameWebPagePool = "Pool." + strNameTournament + ".." + strNameCategory + idPool;
				writeLocallyFile(context, mFilenameWebPagePool, strWebPagePool);
				}
			}
		
		public void writeLocallyFile(Context context, String aFilename, String aStrContents)
			{
            try
	            {
	            FileOutputStream outputStream = context.openFileOutput(aFilename, Context.MODE_PRIVATE);
                outputStream.write(aStrContents.getBytes());
                outputStream.close();
                }
            catch (Exception e)
	            { Log.e("CsvGames", "Saving Pool Csv Games locally ERROR: " + e.getMessage()); }
			}
		
		public String readLocallyWebPagePool(Context context, String strNameTournament, String strNameCategory)
			{
			// Uses the file name stored by the last write. The tournament and category arguments
			// are not used, and before any write the name is null, so this returns null.
			return readLocallyFile(context, mFilenameWebPagePool);
            }

		public String readLocallyCsvGames(Context context, String strNameTournament, String strNameCategory)
	        {
			return readLocallyFile(context, mFilenameCsvGames);
	        }
		
		String readLocallyFile(Context context, String aFilename)
			{
            String retStrPoolFileContent = null;
        	// A null name returns null without touching storage. Read errors are logged and also
        	// give null.
        	if ((aFilename != null) && (aFilename != ""))
	            {
	        	try
		            {
		            FileInputStream inputStream = context.openFileInput(aFilename);
		            StringBuffer stringBufferFileContent = new StringBuffer("");
		            byte[] buffer = new byte[1024];
		            int bytesRead;
		            while ((bytesRead = inputStream.read(buffer)) != -1)
			            { stringBufferFileContent.append(new String(buffer, 0, bytesRead)); }
		            inputStream.close();
		            retStrPoolFileContent = stringBufferFileContent.toString();
	        		}
			        catch (Exception e)
				        { Log.e("PoolReadFile", "Reading File Locally ERROR: " + e.getMessage()); }
	                }
    		return retStrPoolFileContent;
			}

		}
	
	public static class Knockout
		{
		public String strIdKnockout;
		public ArrayList<Game> games;
		
		public String strWinnerMessage;
		
		public Knockout(String aStrIdKnockout) 
			{ 
			strIdKnockout = aStrIdKnockout; 
			games = new ArrayList<Game>();
			}
		
        /**
         * Scores are copied to every game with the same id, and then all games of this knockout
         * are searched for placeholders that refer to the source game.
         */
        void updateFromGame(Game gameSource)
        	{
            // Copy the scores to the matching game of this knockout
            for (Game game : games)
                {
                if (game.idGame.equals(gameSource.idGame) == true)
                    {
                    game.scoreHome = gameSource.scoreHome;
                    game.scoreAway = gameSource.scoreAway;
                    }
                }

            // Now rename teams in following games
            renameTeamsFromCompletedGame(gameSource);
        	}

        void renameTeamsFromCompletedGame(Game sourceGame)
        	{
            for (Game game: games)
                {
                game.nameTeamHome = getReplacementTeamName(sourceGame, game.nameTeamHome);
                game.nameTeamAway = getReplacementTeamName(sourceGame, game.nameTeamAway);
                }
        	}
        
		String getReplacementTeamName(Game sourceGame, String name)
        	{
            String nameNew = name;
            int nDotT = name.indexOf(".T");
            if (nDotT > -1)
                {
                // Found a replacement team - parse it and check if it is same game as this
                String idGameToMatch = name.substring(0, nDotT);
                String strTeamToReplace = name.substring(nDotT + 2);
                int nTeamToReplace = Integer.valueOf(strTeamToReplace);
                if (idGameToMatch.equals(sourceGame.idGame))
                	{
                    // T1 is the winner, otherwise the loser
                    if ((nTeamToReplace == 1) && (sourceGame.nameTeamWinner() != null))
                        { nameNew = sourceGame.nameTeamWinner(); }
                    else if (sourceGame.nameTeamLoser() != null)
                        { nameNew = sourceGame.nameTeamLoser(); }
                	}
                }
            else
                {
            	Log.e("getReplacementTeamName", "No replacement for team:" + name);
                }
            return nameNew;
        	}
		}
	
	public static class LeadsTo
		{	
		public String nameType;
		public String id;
		
		public LeadsTo(String aNameType, String aId) 
			{ 
			nameType = aNameType; 
			id = aId;
			}
		}

	public static class PoolRow implements Comparable<PoolRow>
		{
		public String nameTeam;
		public int nPoints;
		public int nFor;
		public int nAgainst;
		public int nPlayed;
		public int nWon;
		public int nDrawn;
		public int nLost;
		public String strRemarks;
		
		public PoolRow(String aNameTeam)
			{ nameTeam = aNameTeam; }

		// Sort by points descending, then by points difference descending
		@Override
        public int compareTo(PoolRow poolRowOther)
	        {
        	int nResult;
		    if(nPoints == poolRowOther.nPoints)
			    {
			    int nPointsDiffThis = nFor - nAgainst;
			    int nPointsDiffOther = poolRowOther.nFor - poolRowOther.nAgainst;
		    	nResult = nPointsDiffOther - nPointsDiffThis;
			    }
		    else
			    nResult = poolRowOther.nPoints - nPoints;
		    return(nResult);
	        }
		}
	
	public static class Referee
		{
		public String idReferee;
		public String strName;
		public String strHomeUnion;
		public String strAge;
		public String strNationality;
		public String strQualifications;
		public String strDescription;
		
		public Referee(String aIdReferee)
			{
			idReferee = aIdReferee;
			}
		}
	
	public static class Pitch
		{
		public String idPitch;
		public String strLocation;
		public String[] nameClubs;
		public String strPhone;
		public String strEmail;
		public String strDescription;
		
		public double fLatitude;
		public double fLongitude;
		
		public Pitch(String aIdPitch)
			{
			idPitch = aIdPitch;
			}
		}
	
	public static class Club
		{
		public String strNameClub;
		public String strDescription;
		public String linkHome;
		public String linkLogo;
		public Drawable drawableLogo;
		public String strStrip;
		public String strCategory;
		public String strInGroup;
		public String strReferees;
		public String strEmail;
		public String strPitchHome;
		public String strType;
		public String twitterUserId;
		public ArrayList<String> teams;
		
		public Club(String aStrNameClub)
			{
			strNameClub = aStrNameClub;
			}
		}

	/** 
	 * parse the json details of a single tournament, include details (comps, teams, pitches, referees), to create a Tournament object
	 * @param strTextDownloaded json string of details to parse into a Tournament object
	 * @return Tournament object read from json
	 */
	public static Tournament parseJsonSingleTournament(String strTextDownloaded)
		{
		// Return value - Tournament object read in ok
	    Tournament tournament = null;
		try
			{
	    	tournament = ReaderJson.readJsonTournament(strTextDownloaded);
	    	if (tournament != null)
	    		{
		    	// Details count as loaded only when the parsed JSON supplied a tournament name.
		    	if (tournament.strNameTournament != null)
			    	tournament.mBLoadedDetails = true;
		    	else
			    	tournament.mBLoadedDetails = false;
	    		}
	    	}
		catch (IOException e)
			{
	    	// A parse failure returns null rather than a part-filled tournament.
	    	tournament = null;
	    	Log.e("Image", "IOException in Json Reader - Failed to parse tournaments list text", e);
	    	}
		return tournament;
		}

	/** 
	 * parse the list of updates and apply them to games/scores etc
	 * @param strTextDownloaded json string of updates
	 * @return number of updates read from strTextDownloaded
	 */
	public int handleUpdates(String strTextDownloaded)
		{
        // Return value - number of updates loaded ok
        int numUpdates = 0;
		try
			{
	    	// Updates are applied before the count is taken. On IOException the result is 0 and
	    	// any updates that were read are not counted.
	    	ArrayList<Update> updatesRead = ReaderJson.readJsonMultipleUpdates(this, strTextDownloaded);
            numUpdates = addUpdates(updatesRead);
	    	}
		catch (IOException e)
			{
			Log.e("Updates", "Exception handling update - " + e.getMessage() + "\n\nstack:\n" + e.getStackTrace());
	    	}
        return numUpdates;
		}

    public int addUpdates(ArrayList<Update> updatesNew)
        {
        int numAdded = 0;
        for (Update updateNew : updatesNew)
            { if (addUpdate(updateNew)) numAdded++; }
        return numAdded;
        }

    boolean addUpdate(Update updateNew)
        {
        // An update at or below the last index received has been applied already (all updates
        // are fetched again from index 0): applying it again would count its results twice.
        if (updateNew.nIndex <= mIndexUpdateLast)
        	{
        	Log.d("addUpdate()", "Update already applied:" + Integer.toString(updateNew.nIndex));
        	mUpdates.add(updateNew);
        	return false;
        	}
        setTimeLastUpdateReceived(System.currentTimeMillis());

        if (updateNew.newResults != null)
            {
            for (NewResult resultNew : updateNew.newResults)
                {
                // Add in new results and remember which pools were updated
                addResult(resultNew);
                // Marks every pool that received a result. The map only gains entries here and is
                // never reset.
                mBMapPoolsUpdated.put(resultNew.strPoolId, true);
                }
            }

        // Add update to the tournament
        mUpdates.add(updateNew);

        // Keep the highest update index received
        mIndexUpdateLast = updateNew.nIndex;

        // Replace placeholder team names in following pools/knockouts with teams from completed pools
        for(Update.PoolsIdComplete poolIdComplete : updateNew.poolsComplete)
            {
            Pool poolCompleted = findPool(poolIdComplete.strCategory, poolIdComplete.strPoolId);
            if (poolCompleted != null)
                { poolCompleted.renameTeamsFromThisCompletedPool(this, poolIdComplete.strCategory);}
            }
        return true;
        }

    public void clearUpdates()
	    {
	    mUpdates.clear();
	    }

	public int	getIndexLastUpdate()
		{ return mIndexUpdateLast; }

	public void setTimeLastUpdateChecked(long millis)
	    { mTimeLastUpdateChecked = millis; }

	public void setTimeLastUpdateReceived(long millis)
	    { mTimeLastUpdateReceived = millis; }

     public void addResult(NewResult newResult)
        {
        boolean bUpdateExisting = false;
        Pool poolWithNewResult = null;
        Knockout knockoutWithNewResult = null;
        ArrayList<Game> gamesExisting = null;

        // Find the pool or knockout for this result
        poolWithNewResult = findPool(newResult.strCategory, newResult.strPoolId);
        if (poolWithNewResult != null)
            { gamesExisting = poolWithNewResult.games; }
        else
            {
            knockoutWithNewResult = findKnockout(newResult.strCategory, newResult.strPoolId);
            if (knockoutWithNewResult != null)
                { gamesExisting = knockoutWithNewResult.games; }
            }

        if (gamesExisting != null)
	        {
            boolean bNewGame = true;
            Game gameUpdated = null;

            // Check if game is new or not, if not set the result on it
            for (Game game : gamesExisting)
                {
                // Games are matched by team names, not by game id. A result with no matching game
                // is added as a new game with an empty id.
                if (   (game.nameTeamHome.equals(newResult.nameTeamHome) == true )
                    && (game.nameTeamAway.equals(newResult.nameTeamAway) == true))
                    {
                    bNewGame = false;

                    // Result replaces one already played: its score leaves the table first
                    if (game.isPlayed())
                        {
                        bUpdateExisting = true;
                        if (poolWithNewResult != null)
                            { removeScoreFromPool(poolWithNewResult, game); }
                        }

                    game.setResult(newResult);
                    gameUpdated = game;
                    break;
                    }
                }

            if (bNewGame == true)
                {
                Game gameNew = new Game(this, "", newResult.nameTeamHome, newResult.nameTeamAway, newResult.dateKickoff, "", null, null);
                gameNew.setResult(newResult);
                gamesExisting.add(gameNew);
                }

            if (poolWithNewResult != null)
                {
                if (updatePoolFromResult(newResult, bUpdateExisting) == false)
                    { Log.e("UpdatePoolError", "Could not update pool from Result"); }
                }
            else
                {
                // Knockout - replace team names in later games
                if (knockoutWithNewResult != null)
                    {
                    // Later knockout games are renamed only when an existing game was updated, not
                    // when the result created a new game.
                    if (gameUpdated != null)
                        { knockoutWithNewResult.updateFromGame(gameUpdated); }
                    }
                }
	        }
        else
	        { Log.e("Tournament", "addResult() - Could not find pool or knockout to update - Category:" + newResult.strCategory + " Pool:" + newResult.strPoolId); }
        }

	boolean updateGameAndPoolWithScore(String strCategory, Game game, NewScore scoreNew)
		{
		boolean bRetUpdated = false;
		Pool pool = findPoolWithGame(game.idGame);
		// A score that replaces one already counted takes that one out of the table first
		if ((pool != null) && game.isPlayed())
			{ removeScoreFromPool(pool, game); }
		// setScore reports whether the score is new for the game. A repeat score is passed on as
		// an update so the played count does not grow twice.
		boolean bNewScore = game.setScore(scoreNew);
		if (pool != null)
			{
			for (PoolRow poolRow : pool.rows)
				{
				if (poolRow.nameTeam.equals(game.nameTeamHome))
					{
					updatePoolRow(poolRow, scoreNew.scoreHome, scoreNew.scoreAway, "", !bNewScore);
					bRetUpdated = true;
					}
				else if (poolRow.nameTeam.equals(game.nameTeamAway))
					{
					updatePoolRow(poolRow, scoreNew.scoreAway, scoreNew.scoreHome, "", !bNewScore);
					bRetUpdated = true;
					}
				}
			// Once every team has played its games, placeholders in following pools and knockouts
			// are filled from this pool's final order.
			if (pool.isPoolComplete())
				{ pool.renameTeamsFromThisCompletedPool(this, strCategory); }
			}
		else
			{
			Knockout knockout = findKnockoutWithGame(game.idGame);
			if (knockout != null)
				{
				// Knockout games get no table, so only the scores and the following team names
				// change.
				knockout.updateFromGame(game);
				bRetUpdated = true;
				}
			}
		return bRetUpdated;
		}

    /// Add one result to the totals of the teams in its pool, adding rows for teams not yet in the pool
    boolean updatePoolFromResult(NewResult resultNew, boolean bUpdate)
        {
        boolean bUpdatedHome = false;
        boolean bUpdatedAway = false;

        Pool pool = findPool(resultNew.strCategory, resultNew.strPoolId);
        if (pool != null)
	        {
            if (pool.rows == null)
                { pool.rows = new ArrayList<PoolRow>(); }
            for (PoolRow poolRow : pool.rows)
                {
                // Find the team, update totals
    		    if (poolRow.nameTeam.equals(resultNew.nameTeamHome) == true )
                    {
	                updatePoolRow(poolRow, resultNew.scoreHome, resultNew.scoreAway, resultNew.strLeaguePointsHome, bUpdate);
                    bUpdatedHome = true;
                    }
                else if (poolRow.nameTeam.equals(resultNew.nameTeamAway) == true)
                    {
			        updatePoolRow(poolRow, resultNew.scoreAway, resultNew.scoreHome, resultNew.strLeaguePointsAway, bUpdate);
                    bUpdatedAway = true;
                    }
                }

            // A team with no row gets a new row with zero totals. This result is not added to that
            // new row.
            if (bUpdatedHome == false)
                {
                pool.addPoolRow(new PoolRow(resultNew.nameTeamHome));
                bUpdatedHome = true;
	            }
            if (bUpdatedAway == false)
                {
                pool.addPoolRow(new PoolRow(resultNew.nameTeamAway));
                bUpdatedAway = true;
                }
	        }
        else
	        {
	        Log.d("updatePoolFromResult", "no pool matches result category:" + resultNew.strCategory + " pool:" + resultNew.strPoolId);
	        }

        // True whenever the pool was found, since missing rows are always added.
        return bUpdatedHome && bUpdatedAway;
        }

	/** Take a game's score, as counted before, out of its teams' rows */
	void removeScoreFromPool(Pool pool, Game game)
		{
		for (PoolRow poolRow : pool.rows)
			{
			boolean bHome = poolRow.nameTeam.equals(game.nameTeamHome);
			if (bHome || poolRow.nameTeam.equals(game.nameTeamAway))
				{
				PoolRow poolRowOld = new PoolRow(poolRow.nameTeam);
				updatePoolRow(poolRowOld, bHome ? game.scoreHome : game.scoreAway, bHome ? game.scoreAway : game.scoreHome, "", true);
				poolRow.nFor -= poolRowOld.nFor;
				poolRow.nAgainst -= poolRowOld.nAgainst;
				poolRow.nWon -= poolRowOld.nWon;
				poolRow.nDrawn -= poolRowOld.nDrawn;
				poolRow.nLost -= poolRowOld.nLost;
				poolRow.nPoints -= poolRowOld.nPoints;
				}
			}
		}

	/** work out points to add to a pool row.  use league points if set, otherwise work out based on score
     * **/
    void updatePoolRow(PoolRow poolRow, int scoreFor, int scoreAgainst, String strPointsFor, boolean bUpdate)
        {
    	int nPointsForFromUpdate = ReaderJson.tidyAndParseInt(strPointsFor);
        int nPointsForCalculated = 0;
        // bUpdate is true when this result replaces one already counted, so the game is not
        // counted as played again. The score it replaces has been taken out (removeScoreFromPool).
        if (bUpdate == false )
            { poolRow.nPlayed++; }

        poolRow.nFor += scoreFor;
        poolRow.nAgainst += scoreAgainst;

        // Work out points for win/loss draw and bonus
        if (rugbyType.equals("Sevens") || rugbyType.equals("Union 7s") || rugbyType.equals("Mixed"))
            {
	        // Sevens, 2 for win 1 for draw 0 for loss
            if (scoreFor > scoreAgainst)
                {
                poolRow.nWon++;
	            nPointsForCalculated += 2;
                }
            else if (scoreFor == scoreAgainst)
                {
                poolRow.nDrawn++;
	            nPointsForCalculated += 1;
                }
            else
                {
                poolRow.nLost++;
	            nPointsForCalculated += 0;
                }
            }
        else
            {
	        // Fifteens
            if (scoreFor > scoreAgainst)
                {
                // Win
                poolRow.nWon++;
	            nPointsForCalculated += 4;
	            }
            else if (scoreFor == scoreAgainst)
                {
                // Draw
                poolRow.nDrawn++;
	            nPointsForCalculated += 2;
	            }
            else
                {
                // Loss
                poolRow.nLost++;
	            nPointsForCalculated += 0;
                // A fifteens loss by 7 or less earns one bonus point: 10-17 gives 1 point, 10-18
                // gives 0.
                if ((scoreAgainst - scoreFor) <= 7)
	                { nPointsForCalculated++; } //Bonus point
                }
            }
        
    	// -1 means the update carried no league points, so the points worked out from the score
    	// are used. Any other value replaces the calculated points.
    	if (nPointsForFromUpdate == -1)
    		{ poolRow.nPoints += nPointsForCalculated; }
    	else
    		{ poolRow.nPoints += nPointsForFromUpdate; }
    	}

	/**
	 * Store the downloaded tournament details in a private app file
	 */
	public void writeLocallyDetailsTournament(Context context, String strTextDownloaded)
		{
		// Nothing is written until the details have parsed, so a bad download never replaces the
		// stored file.
		if ( mBLoadedDetails)
			{
        	// The full tournament name, including "~<id>", is the file name. MODE_PRIVATE
        	// overwrites any earlier file of that name.
        	String filenameDetailsTournament = strNameTournament;
	        	try
	        		{
	                FileOutputStream outputStream = context.openFileOutput(filenameDetailsTournament, Context.MODE_PRIVATE);
		            outputStream.write(strTextDownloaded.getBytes());
		            outputStream.close();
		            // Store file name in object, then can load file straight without passing tournament name etc
		            filenameDetails = filenameDetailsTournament;
	        		}
        		catch (Exception e)
	        		{ Log.e("Saving Tournament locally", "ERROR: " + e.getMessage()); }
			}
		}

	public static Tournament readLocallyDetailsTournament(Context context, String filenameDetails)
		{
		Tournament tournamentRead = null;
    	try
        	{
            FileInputStream inputStream = context.openFileInput(filenameDetails);
            StringBuffer stringBufferFileContent = new StringBuffer("");
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
	            { stringBufferFileContent.append(new String(buffer, 0, bytesRead)); }
            inputStream.close();
            String strDetailsRead = stringBufferFileContent.toString();
	        	
	    	// Reading back goes through the same parse as a download, so mBLoadedDetails follows
	    	// the same rule.
	    	tournamentRead = parseJsonSingleTournament(strDetailsRead);
	    	if (tournamentRead != null)
	        	{
	    		// Loaded from file ok, store filename in case of writing to it later after changes
	        	tournamentRead.filenameDetails = filenameDetails;
	        	}
        	}
        catch (Exception e)
	        {
	    	// A missing file or a parse error both yield null.
	    	tournamentRead = null;
	    	Log.e("Reading Tournament Details locally", "ERROR: " + e.getMessage());
	        }
		return tournamentRead;
		}

	public void switchUpdateAlarmType(Context aContext, boolean bTournamentNow)
		{
	    try
			{
		    String strPrefNameFrequency;
		    String strFrequencyUpdateTournament = "";
		    if (bTournamentNow == true)
			    { strPrefNameFrequency = "prefFrequencyUpdateTournament"; }
		    else
			    { strPrefNameFrequency = "prefFrequencyUpdateOther"; }
		    
	    	strFrequencyUpdateTournament = PreferenceManager.getDefaultSharedPreferences(aContext).getString(strPrefNameFrequency, "");
		    if (strFrequencyUpdateTournament.length() > 0)
	    		Integer.parseInt(strFrequencyUpdateTournament);
		    // Updates are checked every minute whatever the preference holds
			int frequencyUpdateTournament = 1;
		    
			long milliSecondsPeriod;
			AlarmManager am = (AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE);

			// Stop any current call backs
			Intent intentAlarmCancel = new Intent(aContext, ReceiverAlarms.class);
			intentAlarmCancel.putExtra("AlarmType", "Cancel");
			// PendingIntent matching ignores extras, so this cancel intent matches the periodic
			// alarm set below under the same request code and clears it.
			PendingIntent pendingIntentAlarmCancel = PendingIntent.getBroadcast(aContext, REQUESTCODE_PERIODICUPDATECHECK, intentAlarmCancel, PendingIntent.FLAG_CANCEL_CURRENT);
			am.cancel(pendingIntentAlarmCancel);
			
			if (frequencyUpdateTournament != 0)
				{
			    Intent intentAlarmStart = new Intent(aContext, ReceiverAlarms.class);
			    intentAlarmStart.setFlags(intentAlarmStart.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentAlarmStart.putExtra("AlarmType", "GetUpdatesFrom");
				// The receiver finds the tournament by the id part of the name.
				intentAlarmStart.putExtra("IdTournament", id());
				PendingIntent pendingIntentAlarmStart = PendingIntent.getBroadcast(aContext, REQUESTCODE_PERIODICUPDATECHECK, intentAlarmStart, PendingIntent.FLAG_CANCEL_CURRENT);
				milliSecondsPeriod = frequencyUpdateTournament * MINUTESINMILLI ;
				// RTC uses wall clock time and does not wake the device. The first check fires at
				// once and then repeats every period.
				am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), milliSecondsPeriod, pendingIntentAlarmStart );
			    addPendingIntent(pendingIntentAlarmStart);
		
		        Log.d( "Alarm Set", "Repeating alarm type GetAnotherUpdate for " + ApplicationGlobals.niceDate(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss.SSS") + " period: " + Long.toString(frequencyUpdateTournament) + " minutes = " + Long.toString(milliSecondsPeriod));
				}
			} 
	    catch (Exception e) // Alarm start failure
			{ Log.e( "ServiceHandleAlarm", "Exception setting periodic Alarm:" + e.getMessage()); }
		}
    
	/**
	 * Set Alarms for this tournament: an update check shortly after now and the periodic update check
	 * @return true if the tournament ended more than a day ago
	 */
	public boolean setTournamentAlarms(Context aContext)
		{
        boolean bInPast = false;

	    // Cancel current alarms as may have changed since last update
	    cancelTournamentAlarms(aContext);

        long millisNow = System.currentTimeMillis();
        // The first full update check fires 5 s after now.
        int millisecondsTillCheck = 5000;
		setTournamentAlarm(aContext, "GetAllUpdates", millisecondsTillCheck + millisNow);

		// Always false here, so the periodic check always reads the "prefFrequencyUpdateOther"
		// preference.
		boolean bTournamentNow = false;
		// One day after the end of the tournament
		if (   (dateEnd != null) && (millisNow > (dateEnd.getTime() + MILLISECONDSONEDAY) ) )
		    {
		    bInPast = true;
		    }

		switchUpdateAlarmType(aContext, bTournamentNow);
        return bInPast;
		}   

	public void setTournamentAlarm(Context aContext, String strAlarmType, long millisecondsTrigger)
		{
		Intent intent = new Intent(aContext, ReceiverAlarms.class);
		String	idTournament = id(strNameTournament);
		intent.putExtra("IdTournament", idTournament);
		intent.putExtra("AlarmType", strAlarmType);

		// Each alarm gets its own request code so they do not replace each other
		PendingIntent pendingIntent = PendingIntent.getBroadcast(aContext, mIntentRequestCode++, intent, 0);

        AlarmManager am = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        // Trigger time is wall clock time
        am.set(AlarmManager.RTC, millisecondsTrigger, pendingIntent);
	
        addPendingIntent(pendingIntent);

        Log.d( "Alarm Set", "AlarmType:" + strAlarmType + " For Time:" + ApplicationGlobals.niceDate(millisecondsTrigger, "dd/MM/yyyy HH:mm:ss.SSS"));
		}

	public void addPendingIntent(PendingIntent aPendingIntent)
 	   { 	
		// The list is created on first use, so a tournament that never set an alarm keeps mIntents
		// null.
		if (mIntents == null)
			{ mIntents = new ArrayList<PendingIntent>(); }
 		mIntents.add(aPendingIntent); 
 	   }

	/**
	 * Cancel all Alarms set for the tournament
	 */
	public void cancelTournamentAlarms(Context aContext)
		{
        AlarmManager managerAlarm = (AlarmManager)aContext.getSystemService(Context.ALARM_SERVICE); 
        if (mIntents != null)
       	    {
            for(int i=0; i< mIntents.size(); i++)
                { managerAlarm.cancel(mIntents.get(i)); } 
            // The list is cleared after cancelling, so a later cancel does not act on alarms
            // already gone.
            mIntents.clear();
       	    }
		}
	}
