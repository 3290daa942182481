/*
 * Turns tournament JSON, result update JSON, push alerts, pool web pages and semicolon-separated
 * CSV game lists into the app's Tournament, Game, Update and NewResult objects. readJsonTournament
 * is the main entry: it reads header fields, then categories whose pools and knockouts go through
 * readPools and readGames, then clubs, stub clubs for pool teams, pitches that look up clubs by
 * home pitch, and referees. readJsonMultipleUpdates hands each array element to
 * readJsonSingleUpdate, which feeds readResult or readResultFromCsv, and readResult calls
 * readPoolRow. Team names read from each source pass through tidyNameTeam, and many date strings
 * go through dateEnglishify and a chain of SimpleDateFormat patterns, so values from different
 * sources can be compared. Most JSON errors are caught and logged, and the object built so far is
 * returned.
 */
package com.mimenix.tournamental.util;

import android.util.Log;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.NewResult;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.data.Update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Has no fields, so calls share no state, and each parse creates its own SimpleDateFormat objects.
 */
public class ReaderJson {

    /**
     * Read game details from push json object
     * @param aTournament Tournament game is part of
     * @param strJsonPushData Json String with data
     */
    public static Game readJsonPushGame(Tournament aTournament, String strJsonPushData) throws IOException
    {
        // Stays null unless an alert string is found, so callers must handle null for missing
        // input, malformed JSON or a missing alert.
        Game gameRead = null;

        if (strJsonPushData != null) {
            try {
                // Only this constructor can throw JSONException in this block, because the opt*
                // calls return defaults instead of throwing.
                JSONObject jsonObjAll = new JSONObject(strJsonPushData);

                // optString returns an empty string, not null, for a missing key, so these values
                // are never null.
                String idGameSheet = jsonObjAll.optString("idgamesheet");
                String strGameDate = jsonObjAll.optString("gamedate");
                String strIdGame = jsonObjAll.optString("id");
                jsonObjAll.optString("category");
                jsonObjAll.optString("poolid");
                String strIdPitch = jsonObjAll.optString("idpitch");

                // the key might be capitalised differently - also try all lower and all upper case
                String strAlert = jsonObjAll.optString("alert", null);
                // The explicit null fallback on the alert lookups is what makes these null tests
                // work, unlike the one-argument calls above.
                if (strAlert == null)
                    strAlert = jsonObjAll.optString("alert".toLowerCase(), null);
                if (strAlert == null)
                    strAlert = jsonObjAll.optString("alert".toUpperCase(), null);

                if (strAlert != null) {
                    NewResult resultPushed = new NewResult();
                    try {
                        // scan the Alert string
                        Scanner scannerAlert = new Scanner(strAlert);
                        // For an alert "Home XV: 12, Away XV: 7" the ", " delimiter yields "Home
                        // XV: 12" and then "Away XV: 7"; each is split again at ':' into the name
                        // and " 12", whose leading space tidyAndParseInt strips to give 12.
                        scannerAlert.useDelimiter(", ");
                        Scanner scannerTeamResultHome = new Scanner(scannerAlert.next());
                        Scanner scannerTeamResultAway = new Scanner(scannerAlert.next());
                        scannerTeamResultHome.useDelimiter(":");
                        scannerTeamResultAway.useDelimiter(":");

                        resultPushed.nameTeamHome = ReaderJson.tidyNameTeam(scannerTeamResultHome.next());
                        resultPushed.scoreHome = ReaderJson.tidyAndParseInt(scannerTeamResultHome.next());
                        resultPushed.nameTeamAway = ReaderJson.tidyNameTeam(scannerTeamResultAway.next());
                        resultPushed.scoreAway = ReaderJson.tidyAndParseInt(scannerTeamResultAway.next());
                    }
                    catch (NoSuchElementException ex) {
                        // An alert with too few parts runs out of tokens; the exception is only
                        // logged, fields not yet set keep NewResult's defaults, and the game is
                        // still built below.
                        Log.e("PushData", "Could not parse '"+strAlert+"'");
                    }

                    if (strGameDate != null) {
                        try {
                            // The push date must look like eight date digits, a space and four
                            // time digits; an empty or differently shaped value fails, is only
                            // logged and leaves dateKickoff as NewResult had it.
                            SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd HHmm");
                            resultPushed.dateKickoff = format1.parse(strGameDate);
                        } catch (Exception e) {
                            Log.e("Pushdata", "Could not parse Game Date "+strGameDate+" in Json data"+e.getMessage());
                        }
                    }

                    // Team names and kickoff come from the parsed result, so the game and its
                    // result share the tidied names; pitch and referee slots get null here.
                    gameRead = new Game(aTournament, strIdGame, resultPushed.nameTeamHome, resultPushed.nameTeamAway, resultPushed.dateKickoff, idGameSheet, null, null);
                    // idPitch is set after construction because the pitch slot of the constructor
                    // was given null; setResult then attaches the scores.
                    gameRead.idPitch = strIdPitch;
                    gameRead.setResult(resultPushed);
                }
                else {
                    Log.e("Pushdata", "Could not find alert string in push data");
                }
            } catch (JSONException ex) {
                Log.d("Json Read Error", "Could not read Game Details Json data"+ex.getMessage());
                ex.printStackTrace();
            }
        }
        else
            Log.e("No Data", "No Game Details Json data");

        return gameRead;
    }

    /**
     * Read tournament details from Tournament Json
     * @param strJsonTournament Json String with data
     */
    public static Tournament readJsonTournament(String strJsonTournament) throws IOException
    {
        // Remains null only when the JSON cannot be parsed or Name is missing; after Name is read,
        // a later failure returns a partly filled tournament.
        Tournament tournamentRead = null;

        // Used only to choose between the two log messages in the catch.
        boolean bReadSomething = false;
        if(strJsonTournament != null) {
            try {
                JSONObject jsonObjTournament = new JSONObject(strJsonTournament);

                // getString throws JSONException on a missing key, so Name, the four date and time
                // fields, LocationCity, LocationCountry, Description, Competition, Categories and
                // Teams are required, while opt* fields default to empty strings.
                String strName = jsonObjTournament.getString("Name");
                if (strName != null)
                {
                    tournamentRead = new Tournament(strName);
                    bReadSomething = true;
                }
                tournamentRead.type = jsonObjTournament.optString("Type");
                tournamentRead.rugbyType = jsonObjTournament.optString("RugbyType");
                String strDateStart = jsonObjTournament.getString("StartDate");
                String strDateEnd = jsonObjTournament.getString("EndDate");
                String strTimeDayStart = jsonObjTournament.getString("DayStartTime");
                String strTimeDayEnd = jsonObjTournament.getString("DayEndTime");

                // translate dates into English
                strDateStart = dateEnglishify(strDateStart);
                strDateEnd = dateEnglishify(strDateEnd);

                // parse dates accepting a number of formats
                try {
                    // Each format parses both start and end; if the end fails after the start
                    // succeeded, the next format parses both again, so the dates come from the
                    // last format that was tried. MMM month names are matched using the device's
                    // default locale.
                    SimpleDateFormat format1 = new SimpleDateFormat("dd MMM yyyy"); // expect English
                    tournamentRead.dateStart = format1.parse(strDateStart);
                    tournamentRead.dateEnd = format1.parse(strDateEnd);
                } catch (Exception e) {
                    try {
                        SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
                        tournamentRead.dateStart = format1.parse(strDateStart);
                        tournamentRead.dateEnd = format1.parse(strDateEnd);
                    } catch (Exception e1) {
                        try {
                            // Last fallback, eight digits with no separators; if it also fails
                            // only a log line is written and the dates keep the values the
                            // Tournament constructor gave them.
                            SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
                            tournamentRead.dateStart = format1.parse(strDateStart);
                            tournamentRead.dateEnd = format1.parse(strDateEnd);
                        } catch (Exception e3) {
                            Log.e("Reading Tournament Json", "Date Parse of tournament "+tournamentRead.strNameTournament + " gave Error:"+e3.getMessage());
                        }
                    }
                }

                // day times may be given as "10:00" or as "1000"; accept both
                try {
                    // One or two hour digits, an optional colon, then exactly two minute digits:
                    // "10:00" and "1000" both give 10 and 00, and "930" backtracks to 9 and 30.
                    // Text such as "10.00" fails matches() and leaves the times unset.
                    Pattern p = Pattern.compile("(\\d{1,2}):?(\\d{2})");
                    Matcher m = p.matcher(strTimeDayStart);
                    if (m.matches()) {
                        // i.e. stuff before/after ":"
                        int hours = Integer.parseInt(m.group(1));
                        int minutes = Integer.parseInt(m.group(2));
                        // Milliseconds since midnight: "10:00" gives 10 * 60 + 0 = 600 minutes,
                        // times Tournament.MINUTESINMILLI.
                        tournamentRead.millisecondsDayStart = (hours * 60 + minutes) * Tournament.MINUTESINMILLI;
                        // The end time is only looked at when the start time matched.
                        Matcher mEnd = p.matcher(strTimeDayEnd);
                        if (mEnd.matches()) {
                            int hoursEnd = Integer.parseInt(mEnd.group(1));
                            int minutesEnd = Integer.parseInt(mEnd.group(2));
                            tournamentRead.millisecondsDayEnd = (hoursEnd * 60 + minutesEnd) * Tournament.MINUTESINMILLI;
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("Reading Tournament Json", "Time Parse of tournament "+tournamentRead.strNameTournament + " gave Error:"+e.getMessage());
                }

                tournamentRead.locationCity = jsonObjTournament.getString("LocationCity");
                tournamentRead.locationCountry = jsonObjTournament.getString("LocationCountry");
                JSONObject adminAddress = jsonObjTournament.optJSONObject("AdminAddress");
                if (adminAddress != null)
                    adminAddress.optString("StreetAddress");
                tournamentRead.strDescription = jsonObjTournament.getString("Description");
                tournamentRead.strFormat = jsonObjTournament.optString("Format");
                tournamentRead.urlImageLarge = jsonObjTournament.optString("ImageUrlLarge");

                // Tournament could have pools and / or knockouts; deal with pools first
                JSONObject competition = jsonObjTournament.getJSONObject("Competition");
                competition.getString("OverallType");
                // Each category is appended before its pools are read, so the index iCategory used
                // below points at the category just added.
                JSONArray categories = competition.getJSONArray("Categories");
                tournamentRead.categories = new ArrayList<Tournament.Category>();
                for (int iCategory=0; iCategory<categories.length(); iCategory++) {
                    JSONObject jsonCategory = categories.getJSONObject(iCategory);
                    String strCategoryName = jsonCategory.getString("CategoryName");
                    String strCategoryType = jsonCategory.getString("Type");
                    Tournament.Category category = new Tournament.Category(strCategoryName, strCategoryType);
                    tournamentRead.categories.add(category);
                    // The category type decides what is read: "pools" reads only Pools, "knockout"
                    // only Knockouts, the two types starting with "poolsthen" read both, and any
                    // other type adds the category with nothing read for it.
                    if (strCategoryType.equals("poolsthenmultiplecups") || strCategoryType.equals("poolsthensinglecup") ||  strCategoryType.equals("pools")) {
                        JSONArray pools = jsonCategory.optJSONArray("Pools");
                        if (pools != null) {
                            // readPools catches its own JSON errors, so a bad pool ends only the
                            // rest of this category's pools, not the whole tournament read.
                            tournamentRead.categories.get(iCategory).pools = readPools(tournamentRead, pools);
                        }
                    }
                    if (strCategoryType.equals("poolsthenmultiplecups") || strCategoryType.equals("poolsthensinglecup") || strCategoryType.equals("knockout")) {
                        JSONArray jsonKnockouts = jsonCategory.optJSONArray("Knockouts");
                        if (jsonKnockouts != null) {
                            for (int iKnockout = 0; iKnockout < jsonKnockouts.length(); iKnockout++) {
                                JSONObject jsonKnockout = jsonKnockouts.getJSONObject(iKnockout);
                                // KnockoutId and WinnerMessage are required; a missing one aborts
                                // the tournament read into the outer catch.
                                String strIdKnockout = jsonKnockout.getString("KnockoutId");
                                Tournament.Knockout knockoutNew=new Tournament.Knockout(strIdKnockout);
                                knockoutNew.strWinnerMessage = jsonKnockout.getString("WinnerMessage");
                                JSONArray jsonGames = jsonKnockout.optJSONArray("Games");
                                if (jsonGames != null)
                                    knockoutNew.games = ReaderJson.readGames(tournamentRead, jsonGames);
                                // The local category reference is the same object stored at
                                // categories.get(iCategory).
                                category.knockouts.add(knockoutNew);
                            }
                        }
                    }
                }

                // Despite the key name, each entry of the top-level Teams array becomes a
                // Tournament.Club.
                JSONArray jsonClubs = jsonObjTournament.getJSONArray("Teams");
                tournamentRead.clubs = new ArrayList<Tournament.Club>();
                for (int iClub=0; iClub<jsonClubs.length(); iClub++) {
                    JSONObject jsonClub = jsonClubs.getJSONObject(iClub);
                    // Tidied so the club name compares equal to team names in pools, games and
                    // results, which pass through the same tidyNameTeam.
                    String strClubName = ReaderJson.tidyNameTeam(jsonClub.getString("TeamName"));
                    Tournament.Club clubRead = new Tournament.Club(strClubName);
                    clubRead.strType = jsonClub.optString("Type");
                    // Category is required for every club; the remaining club fields default to
                    // empty strings.
                    clubRead.strCategory = jsonClub.getString("Category");
                    clubRead.strDescription = jsonClub.optString("Description");
                    clubRead.strStrip = jsonClub.optString("Strip");
                    clubRead.strEmail = jsonClub.optString("Email");
                    clubRead.strPitchHome = jsonClub.optString("PitchHome");
                    clubRead.strInGroup = jsonClub.optString("InGroup");
                    clubRead.strReferees = jsonClub.optString("Referees");
                    clubRead.linkHome = jsonClub.optString("LinkHome");
                    clubRead.linkLogo = jsonClub.optString("LinkLogo");
                    clubRead.twitterUserId = jsonClub.optString("TwitterId");
                    // get teams listed in club data
                    JSONArray jsonTeams = jsonClub.optJSONArray("Teams");
                    // teams is only created when the club lists Teams; otherwise it keeps what the
                    // Club constructor set.
                    if (jsonTeams != null) {
                        clubRead.teams = new ArrayList<String>();
                        for (int iClubTeam=0; iClubTeam < jsonTeams.length(); iClubTeam++) {
                            String nameTeam = ReaderJson.tidyNameTeam(jsonTeams.getString(iClubTeam));
                            clubRead.teams.add(nameTeam);
                        }
                    }
                    tournamentRead.clubs.add(clubRead);
                }

                // Teams may also be listed separately in poolrows; ensure all clubs and teams listed in tournament
                for (Tournament.Category category : tournamentRead.categories) {
                    // Categories whose pools were never read can have null pools, hence the check
                    // before looping.
                    if (category.pools != null) {
                        for (Tournament.Pool pool : category.pools) {
                            if (pool.rows != null) {
                                for (Tournament.PoolRow poolRow : pool.rows) {
                                    boolean bFoundTeam = false;
                                    for (Tournament.Club club : tournamentRead.clubs) {
                                        // Matching is exact on the tidied club name; a pool team
                                        // that appears only inside some club's teams list still
                                        // counts as not found.
                                        if (poolRow.nameTeam.equals(club.strNameClub)) {
                                            bFoundTeam = true;
                                            break;
                                        }
                                    }
                                    if (!bFoundTeam) {
                                        // The stub club carries only the pool team's name and the
                                        // category; this runs before pitches are read, so stubs
                                        // are part of the club list the pitch loop scans.
                                        Tournament.Club clubFromPoolRow = new Tournament.Club(poolRow.nameTeam);
                                        clubFromPoolRow.strCategory = category.strNameCategory;
                                        tournamentRead.clubs.add(clubFromPoolRow);
                                    }
                                }
                            }
                        }
                    }
                }

                // read the Pitches
                JSONArray jsonPitches = jsonObjTournament.optJSONArray("Pitches");
                // pitches is always a fresh list, empty when Pitches is absent, because the loop
                // condition tests jsonPitches for null.
                tournamentRead.pitches = new ArrayList<Tournament.Pitch>();
                for (int iPitch=0; jsonPitches != null && iPitch<jsonPitches.length(); iPitch++) {
                    JSONObject jsonPitch = jsonPitches.getJSONObject(iPitch);
                    // PitchId is required; it is the value compared with each club's PitchHome
                    // below.
                    String idPitch = jsonPitch.getString("PitchId");
                    String strLocation = jsonPitch.optString("Location");
                    String strPhone = jsonPitch.optString("Phone");
                    String strEmail = jsonPitch.optString("Email");
                    double fLatitude = 0.0;
                    double fLongitude = 0.0;
                    // may or may not have GPS, or Lattitude/Longitude
                    String strGps = jsonPitch.optString("GPS");
                    // optString never returns null, so a missing GPS arrives as an empty string
                    // and falls through to the LATITUDE and LONGITUDE branch.
                    if (strGps != null && strGps.length() > 0) {
                        // read gps
                        String[] strs = strGps.split(",");
                        if (strs.length == 2) {
                            fLatitude = Double.parseDouble(strs[0]);
                            fLongitude = Double.parseDouble(strs[1]);
                        }
                    }
                    else {
                        // try lat / long
                        fLatitude = jsonPitch.optDouble("LATITUDE");
                        // seems that lat/long can be either text or double ...
                        if (Double.isNaN(fLatitude)) {
                            // optDouble gives NaN when the key is missing or cannot be read as a
                            // number; the text is then parsed directly, and an empty string means
                            // no location, stored as 0.0.
                            String strLatitude = jsonPitch.optString("LATITUDE");
                            if (strLatitude.length() != 0) {
                                fLatitude = Double.parseDouble(strLatitude);
                            } else {
                                fLatitude = 0.0;  // no location
                            }
                        }
                        fLongitude = jsonPitch.optDouble("LONGITUDE");
                        // Longitude is handled on its own, so a pitch can end up with a latitude
                        // and a longitude of 0.0.
                        if (Double.isNaN(fLongitude)) {
                            String strLongitude = jsonPitch.optString("LONGITUDE");
                            if (strLongitude.length() != 0) {
                                fLongitude = Double.parseDouble(strLongitude);
                            } else {
                                fLongitude = 0.0;
                            }
                        }
                    }
                    String strDescription = jsonPitch.optString("Description");

                    Tournament.Pitch pitchRead = new Tournament.Pitch(idPitch);
                    pitchRead.strLocation = strLocation;
                    pitchRead.strPhone = strPhone;
                    pitchRead.strEmail = strEmail;
                    pitchRead.fLatitude = fLatitude;
                    pitchRead.fLongitude = fLongitude;
                    pitchRead.strDescription = strDescription;
                    // the clubs using this pitch are the ones that name it as their home pitch
                    ArrayList<String> nameClubs = new ArrayList<String>();
                    // Reads the finished club list including stubs, so pitches have to be parsed
                    // after clubs; a pitch no club names as home gets an empty array.
                    for (Tournament.Club club : tournamentRead.clubs) {
                        if (idPitch.equals(club.strPitchHome))
                            nameClubs.add(club.strNameClub);
                    }
                    pitchRead.nameClubs = nameClubs.toArray(new String[0]);

                    tournamentRead.pitches.add(pitchRead);
                }

                // read the Referees
                JSONArray jsonReferees = jsonObjTournament.optJSONArray("Referees");
                tournamentRead.referees = new ArrayList<Tournament.Referee>();
                // Like pitches, referees is a fresh list that stays empty when Referees is absent;
                // RefereeId and Name are required for each entry.
                for (int iReferee=0; jsonReferees != null && iReferee<jsonReferees.length(); iReferee++) {
                    JSONObject jsonReferee = jsonReferees.getJSONObject(iReferee);
                    String idReferee = jsonReferee.getString("RefereeId");
                    String strNameReferee = jsonReferee.getString("Name");
                    String strNationality = jsonReferee.optString("Nationality");
                    String strHomeUnion = jsonReferee.optString("HomeUnion");
                    String strAge = jsonReferee.optString("Age");
                    String strDescription = jsonReferee.optString("Description");
                    String strQualifications = jsonReferee.optString("Qualifications");

                    Tournament.Referee refereeRead = new Tournament.Referee(idReferee);
                    refereeRead.strName = strNameReferee;
                    refereeRead.strNationality = strNationality;
                    refereeRead.strHomeUnion = strHomeUnion;
                    refereeRead.strAge = strAge;
                    refereeRead.strDescription = strDescription;
                    refereeRead.strQualifications = strQualifications;

                    tournamentRead.referees.add(refereeRead);
                }
            } catch (JSONException ex) {
                // tournamentRead can still be null if Name was the failing key, which is why the
                // name is only logged when bReadSomething is set.
                if (bReadSomething)
                    Log.d("JSON Read Error", "Read at least first line of Tournament Details Json data, tournament name = "+tournamentRead.strNameTournament+" Error:"+ex.getMessage());
                else
                    Log.d("JSON Read Error", "Could not read any of Tournament Details Json data: Error:"+ex.getMessage());

                // log the text around the error position given in the exception message
                String strMessage       = ex.getMessage( );
                // Non-digits become spaces and the first number is taken as a character position.
                // With a first number 57 and 200 characters of input: nEnd 57, nStart 0,
                // nAfterStart 58, nAfterEnd 157. A message with no digits yields one empty string,
                // which tidyAndParseInt turns into -1, so nothing is logged.
                List<String> nums = Arrays.asList( strMessage.replaceAll( "[^0-9]+", " " ).trim().split( " " ) );
                if ( nums.size() > 0 ) {
                    int num = ReaderJson.tidyAndParseInt(nums.get(0));
                    if ( num != -1) {
                        int nEnd = Math.min(num, strJsonTournament.length());
                        // The clamps keep both substring calls in range: if the position lies past
                        // the end, the before window stops at the input length and the after
                        // window is empty.
                        int nStart = Math.max(0, Math.min(num - 100, nEnd));
                        int nAfterStart = Math.min(num + 1, strJsonTournament.length());
                        int nAfterEnd = Math.min(num + 100, strJsonTournament.length());
                        Log.d("JSON Error", "Chars Before and including error:" + strJsonTournament.substring( nStart, nEnd ) );
                        Log.d("JSON Error", "Chars after error:" + strJsonTournament.substring( nAfterStart, nAfterEnd) );
                    }
                }
            }
        }
        else
            Log.e("No Data", "No Tournament Details Json data");

        return tournamentRead;
    }

    /**
     * Read pools from tournament Json
     */
    public static ArrayList<Tournament.Pool> readPools(Tournament aTournament, JSONArray pools) {
        // Pools read before a JSON error are returned; the pool being read when the error hits is
        // dropped along with all later ones.
        ArrayList<Tournament.Pool> retPoolsRead = new ArrayList<Tournament.Pool>();

        try {
            for (int iPool = 0; iPool < pools.length(); iPool++) {
                JSONObject jsonPool = pools.getJSONObject(iPool);
                String strPoolId = jsonPool.optString("PoolId");
                // A pool without PoolId is named by its position, so the third pool becomes "2".
                if (strPoolId.length() == 0)
                    strPoolId = Integer.toString(iPool);
                Tournament.Pool poolRead = new Tournament.Pool(strPoolId);

                poolRead.strType = jsonPool.optString("Type");
                if (poolRead.strType == null) {
                    retPoolsRead.add(poolRead);
                    break;
                }
                // One leg unless NumLegs is given; NumLegs text that cannot be parsed becomes -1
                // through tidyAndParseInt.
                poolRead.mNumLegs = 1; // default
                String strNumLegs = jsonPool.optString("NumLegs");
                if (strNumLegs != null && strNumLegs.length() != 0)
                    poolRead.mNumLegs = ReaderJson.tidyAndParseInt(strNumLegs);

                // leadsTos is only created when LeadsTo exists, and each entry needs both Type and
                // Id.
                JSONArray jsonLeadsTos = jsonPool.optJSONArray("LeadsTo");
                if (jsonLeadsTos != null)
                {
                    poolRead.leadsTos = new ArrayList<Tournament.LeadsTo>();
                    for (int iLeadsTo = 0; iLeadsTo < jsonLeadsTos.length(); iLeadsTo++) {
                        JSONObject jsonLeadsTo = jsonLeadsTos.getJSONObject(iLeadsTo);
                        String nameType = jsonLeadsTo.getString("Type");
                        String id = jsonLeadsTo.getString("Id");
                        Tournament.LeadsTo leadsTo = new Tournament.LeadsTo(nameType, id);
                        poolRead.leadsTos.add(leadsTo);
                    }
                }

                JSONArray jsonTeams = jsonPool.optJSONArray("Teams");
                if (jsonTeams != null)
                {
                    // Existing rows are discarded first, then createPoolRow is called once per
                    // listed team with its tidied name.
                    poolRead.rows.clear();
                    for (int iTeam = 0; iTeam < jsonTeams.length(); iTeam++) {
                        String nameTeam = ReaderJson.tidyNameTeam(jsonTeams.getString(iTeam));
                        poolRead.createPoolRow(nameTeam);
                    }
                }

                JSONArray jsonStartPoints = jsonPool.optJSONArray("StartPoints");
                if (jsonStartPoints != null)
                {
                    poolRead.pointsStart = new int[jsonStartPoints.length()];
                    for (int iStartPoint = 0; iStartPoint < jsonStartPoints.length(); iStartPoint++) {
                        // getInt throws if an entry is not numeric, which ends the whole pool loop
                        // through the catch.
                        poolRead.pointsStart[iStartPoint] = jsonStartPoints.getInt(iStartPoint);
                    }
                }

                JSONArray jsonGames = jsonPool.optJSONArray("Games");
                if (jsonGames != null) {
                    // Both teams of every game are then passed to createPoolRow, so teams that
                    // only appear in fixtures are offered rows as well.
                    poolRead.games = readGames(aTournament, jsonGames);
                    for (Game game : poolRead.games) {
                        poolRead.createPoolRow(game.nameTeamHome);
                        poolRead.createPoolRow(game.nameTeamAway);
                    }
                }

                // games listed in CSV form
                JSONObject jsonGamesCsv = jsonPool.optJSONObject("GamesFromCsv");
                // Once GamesFromCsv is present its Games array is required; a missing array ends
                // the pool loop.
                if (jsonGamesCsv != null) {
                    jsonGamesCsv.optString("Filename");
                    String strGamesCsvType = jsonGamesCsv.optString("Type", null);
                    JSONArray jsonGamesCsvGames = jsonGamesCsv.getJSONArray("Games");
                    // A missing Type comes back as null through the explicit default and is
                    // treated like "NRBCSV"; any other type leaves the pool's games as they were.
                    if (strGamesCsvType == null || strGamesCsvType.equals("NRBCSV")) {
                        // A new list is assigned, so CSV games replace any games read from the
                        // Games array above instead of adding to them.
                        poolRead.games = new ArrayList<Game>();
                        // read any games from the GamesCsv
                        for (int iGame = 0; iGame < jsonGamesCsvGames.length(); iGame++) {
                            JSONObject jsonGame = jsonGamesCsvGames.getJSONObject(iGame);
                            String idGame = jsonGame.optString("Nr");
                            String dateKickoff = jsonGame.getString("Datum/Tijd");
                            // Kickoff starts at the epoch and keeps it when neither the dash form
                            // nor the slash form of year, month, day and hours:minutes:seconds
                            // parses.
                            Date dateKickoffCsv = new Date(0);
                            try {
                                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                dateKickoffCsv = format1.parse(dateKickoff);
                            }
                            catch (Exception e)
                            {
                                try {
                                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                    dateKickoffCsv = format2.parse(dateKickoff);
                                } catch (Exception ex) {
                                    Log.e("Reading Tournament Json", "Date Parse Game CSV from pool "+poolRead.idPool);
                                }
                            }
                            // Both team keys are required; the teams are then offered as pool
                            // rows, as for JSON games.
                            String nameTeamHome = ReaderJson.tidyNameTeam(jsonGame.getString("Thuis"));
                            String nameTeamAway = ReaderJson.tidyNameTeam(jsonGame.getString("Uit"));
                            Game gameNew = new Game(aTournament, idGame, nameTeamHome, nameTeamAway, dateKickoffCsv, null, null, null);
                            poolRead.games.add(gameNew);
                            poolRead.createPoolRow(nameTeamHome);
                            poolRead.createPoolRow(nameTeamAway);
                        }
                    }
                }

                retPoolsRead.add(poolRead);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retPoolsRead;
    }

    /**
     * Read games from provided JSON Array of games
     * @param jsonGames JSON Array of games
     */
    static ArrayList<Game> readGames(Tournament aTournament, JSONArray jsonGames) {
        // Games read before a JSON error are returned; the failing game and all later ones are
        // skipped.
        ArrayList<Game> retGames = new ArrayList<Game>();

        try {
            for (int iGame = 0; iGame < jsonGames.length(); iGame++) {
                JSONObject jsonGame = jsonGames.getJSONObject(iGame);
                // GameId, TeamHome and TeamAway are required; TimeKO, Pitch and Ref default to
                // empty strings.
                String idGame = jsonGame.getString("GameId");
                String nameTeamHome = ReaderJson.tidyNameTeam(jsonGame.getString("TeamHome"));
                String nameTeamAway = ReaderJson.tidyNameTeam(jsonGame.getString("TeamAway"));
                String strTimeKickoff = jsonGame.optString("TimeKO");
                String strPitch = jsonGame.optString("Pitch");
                String strRef = jsonGame.optString("Ref");
                // Epoch default, kept when TimeKO is empty or fits neither "yyyyMMdd HHmm" nor the
                // slash form with seconds.
                Date dateKickoff = new Date(0);
                if (strTimeKickoff != null) {
                    try {
                        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd HHmm");
                        dateKickoff = format1.parse(strTimeKickoff);
                    }
                    catch (Exception e) {
                        try {
                            SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            dateKickoff = format2.parse(strTimeKickoff);
                        } catch (Exception ex) {
                            try {
                                SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                dateKickoff = format2.parse(strTimeKickoff);
                            } catch (Exception exx) {
                                Log.e("readGames", "Date Parse Game:"+idGame + " Exception:"+exx.getMessage());
                            }
                        }
                    }
                }
                // The game sheet id slot is null for games from tournament JSON; pitch and referee
                // text are passed through as read.
                Game gameNew = new Game(aTournament, idGame, nameTeamHome, nameTeamAway, dateKickoff, null, strPitch, strRef);
                retGames.add(gameNew);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retGames;
    }

    /**
     * Read complete games details and results from json Object
     * @param aTournament Tournament data the update relates to
     * @param strJsonUpdates Json game details data
     */
    public static ArrayList<Update> readJsonMultipleUpdates(Tournament aTournament, String strJsonUpdates) throws IOException
    {
        // Always returns a list, empty for no data or a top-level parse failure, and keeping the
        // updates parsed before an error.
        ArrayList<Update> updatesRead = new ArrayList<Update>();

        boolean bReadSomething = false;
        // Null, empty and the literal "None" all mean there are no updates to read.
        if (strJsonUpdates != null && strJsonUpdates.length() > 0 && !(strJsonUpdates.equals("None"))) {
            try {
                JSONObject jsonObjUpdates = new JSONObject(strJsonUpdates);
                // UpdatesLastIndex is required even though its value is not kept: if it is
                // missing, getString throws and no update is read.
                jsonObjUpdates.getString("UpdatesLastIndex");
                JSONArray updates = jsonObjUpdates.getJSONArray("Updates");
                for (int iUpdate=0; iUpdate<updates.length(); iUpdate++) {
                    // Null entries are skipped here and empty objects just below, so the result
                    // can be shorter than the array.
                    if (updates.isNull(iUpdate))
                        continue;
                    JSONObject jsonUpdate = updates.getJSONObject(iUpdate);
                    if (jsonUpdate != null && jsonUpdate.length() > 0) {
                        // Each update is turned back into text and parsed again by
                        // readJsonSingleUpdate, which handles its own JSON errors, so one bad
                        // update does not stop the rest; its array position is passed as iUpdate.
                        Update update = readJsonSingleUpdate(aTournament, iUpdate, jsonUpdate.toString());
                        updatesRead.add(update);
                    }
                }
            }
            catch (JSONException ex) {
                if (bReadSomething)
                    Log.d("Json Read Error", "Read at least first line of Update Details Json data, Exception:"+ex.getMessage());
                else
                    Log.d("Json Read Error", "Could not read any of Update Details Json data, Exception:"+ex.getMessage());

                ex.printStackTrace();
                // log the text around the error position given in the exception message
                String strMessage       = ex.getMessage( );
                // Same position extraction as in readJsonTournament, applied to the full updates
                // text.
                List<String> nums = Arrays.asList( strMessage.replaceAll( "[^0-9]+", " " ).trim().split( " " ) );
                if ( nums.size() > 0 ) {
                    int num = ReaderJson.tidyAndParseInt(nums.get(0));
                    if ( num != -1) {
                        int nEnd = Math.min(num, strJsonUpdates.length());
                        int nStart = Math.max(0, Math.min(num - 100, nEnd));
                        int nAfterStart = Math.min(num + 1, strJsonUpdates.length());
                        int nAfterEnd = Math.min(num + 100, strJsonUpdates.length());
                        Log.d("JSON Error", "Chars Before and including error:" + strJsonUpdates.substring( nStart, nEnd ) );
                        Log.d("JSON Error", "Chars after error:" + strJsonUpdates.substring( nAfterStart, nAfterEnd) );
                    }
                }
            }
        }
        else
            Log.d("No Data", "No Tournament Details Json data");

        return updatesRead;
    }

    public static Update readJsonSingleUpdate(Tournament aTournament, int iUpdate, String strJsonUpdate) throws IOException {
        // Always returns an Update, never null; on a JSON error the fields read so far are kept.
        Update updateRead = new Update();
        boolean bReadSomething = false;
        if (strJsonUpdate != null) {
            try {
                JSONObject jsonObjUpdate = new JSONObject(strJsonUpdate);
                // Competition is required; every other key of an update is optional.
                updateRead.strCompetition = jsonObjUpdate.getString("Competition");
                // update index
                updateRead.nIndex = jsonObjUpdate.optInt("UpdateIndex");
                if (updateRead.nIndex == 7)
                    updateRead.nIndex = 7;
                // remarks and next update
                updateRead.nextUpdateMinutes = jsonObjUpdate.optInt("NextUpdateMinutes");
                updateRead.strRemarksUpdate = jsonObjUpdate.optString("Remarks");
                Log.d("Read Update OK", "Read update #"+updateRead.nIndex);
                // Results
                bReadSomething = true;
                // Results and ResultsFromCsv may both appear; they share newResults, which is only
                // created if the Update constructor left it null.
                JSONArray jsonResults = jsonObjUpdate.optJSONArray("Results");
                if (jsonResults != null) {
                    if (updateRead.newResults == null)
                        updateRead.newResults = new ArrayList<NewResult>();
                    if (jsonResults != null) {
                        for (int iResult = 0; iResult < jsonResults.length(); iResult++) {
                            JSONObject jsonResult = jsonResults.getJSONObject(iResult);
                            // readResult catches its own JSON and number errors, so a bad result
                            // is skipped and later results still load.
                            readResult(updateRead, jsonResult);
                        }
                    }
                }
                // Results from CSV
                JSONArray jsonResultsFromCsv = jsonObjUpdate.optJSONArray("ResultsFromCsv");
                if (jsonResultsFromCsv != null) {
                    // These two required keys supply the category and pool id for every CSV
                    // result, since CSV rows carry neither.
                    String categoryAllResults = jsonObjUpdate.getString("CategoryAllResults");
                    String poolIdAllResults = jsonObjUpdate.getString("PoolIdAllResults");

                    if (updateRead.newResults == null)
                        updateRead.newResults = new ArrayList<NewResult>();
                    if (jsonResultsFromCsv != null) {
                        for (int iResult = 0; iResult < jsonResultsFromCsv.length(); iResult++) {
                            JSONObject jsonResultFromCsv = jsonResultsFromCsv.getJSONObject(iResult);
                            readResultFromCsv(categoryAllResults, poolIdAllResults, updateRead, jsonResultFromCsv);
                        }
                    }
                }
                // Pools Complete
                JSONArray jsonPoolsComplete = jsonObjUpdate.optJSONArray("Pools Complete");
                // poolsComplete is replaced with a new list on every parse, empty when the key,
                // spelt with a space as "Pools Complete", is absent.
                updateRead.poolsComplete = new ArrayList<Update.PoolsIdComplete>();
                if (jsonPoolsComplete != null) {
                    for (int iPoolComplete=0; iPoolComplete<jsonPoolsComplete.length(); iPoolComplete++) {
                        JSONObject jsonPoolComplete = jsonPoolsComplete.getJSONObject(iPoolComplete);
                        // Each entry needs Category and PoolId; a missing one throws and stops
                        // reading the rest of the update.
                        String strCategory = jsonPoolComplete.getString("Category");
                        String poolId = jsonPoolComplete.getString("PoolId");
                        updateRead.poolsComplete.add(new Update.PoolsIdComplete(strCategory, poolId));
                    }
                }
            }
            catch (JSONException ex) {
                if (bReadSomething)
                    Log.e("Json Read Error", "Error, but read at least first line of Update Details Json data, competition = "+updateRead.strCompetition + ", Exception:"+ex.getMessage());
                else
                    Log.e("Json Read Error", "Could not read any of Update Details Json data, Exception:"+ex.getMessage());

                ex.printStackTrace();
                // log the text around the error position given in the exception message
                String strMessage       = ex.getMessage( );
                // Same position extraction again; when called from readJsonMultipleUpdates the
                // text is the re-serialised update object, not the original input.
                List<String> nums = Arrays.asList( strMessage.replaceAll( "[^0-9]+", " " ).trim().split( " " ) );
                if ( nums.size() > 0 ) {
                    int num = ReaderJson.tidyAndParseInt(nums.get(0));
                    if ( num != -1) {
                        int nEnd = Math.min(num, strJsonUpdate.length());
                        int nStart = Math.max(0, Math.min(num - 100, nEnd));
                        int nAfterStart = Math.min(num + 1, strJsonUpdate.length());
                        int nAfterEnd = Math.min(num + 100, strJsonUpdate.length());
                        Log.d("JSON Error", "Chars Before and including error:" + strJsonUpdate.substring( nStart, nEnd ) );
                        Log.d("JSON Error", "Chars after error:" + strJsonUpdate.substring( nAfterStart, nAfterEnd) );
                    }
                }
            }
        }
        else
            Log.e("No Data", "No Tournament Details Json data");

        return updateRead;
    }

    /**
     * Read a single result from json Object and add into array
     * @param updateRead Newly created Update object to receive result
     */
    static void readResult(Update updateRead, JSONObject jsonResult) {
        try {
            // The result is added only after its teams, scores and date are read, so an error
            // before that drops this result entirely.
            NewResult resultRead = new NewResult();
            resultRead.strCategory = jsonResult.getString("Category");
            resultRead.strPoolId = jsonResult.getString("PoolId");
            resultRead.nameTeamHome = ReaderJson.tidyNameTeam(jsonResult.getString("TeamHome"));
            // Scores arrive as strings and Integer.parseInt is strict, so " 12" or an empty score
            // throws NumberFormatException and the result is skipped.
            resultRead.scoreHome = Integer.parseInt(jsonResult.getString("ScoreHome"));
            resultRead.strLeaguePointsHome = jsonResult.optString("PointsHome");
            // League points stay as text, with "-1" standing for a value that was not given.
            if (resultRead.strLeaguePointsHome == null || resultRead.strLeaguePointsHome.equals("")) // use -1 indicator if fields not set
                resultRead.strLeaguePointsHome="-1";
            resultRead.nameTeamAway = ReaderJson.tidyNameTeam(jsonResult.getString("TeamAway"));
            resultRead.scoreAway = Integer.parseInt(jsonResult.getString("ScoreAway"));
            resultRead.strLeaguePointsAway = jsonResult.optString("PointsAway");
            if (resultRead.strLeaguePointsAway == null || resultRead.strLeaguePointsAway.equals("")) // use -1 indicator if fields not set
                resultRead.strLeaguePointsAway="-1";

            // remarks
            resultRead.idGameSheet = jsonResult.optString("IdGameSheet");
            // Result remarks are read from the key Results.
            resultRead.strRemarksResult = jsonResult.optString("Results");
            if(!resultRead.idGameSheet.equals("")){
            }

            // get kickoff date
            String strDateTime = jsonResult.optString("Date");
            // Tries "dd/MM/yyyy HH:mm", then "dd MMM yyyy HH:mm" on the text as given, then the
            // same after dateEnglishify lowercases and translates months; if all fail only a log
            // line is written and dateKickoff is not set.
            if (strDateTime != null && !(strDateTime.equals(""))) {
                try {
                    SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    resultRead.dateKickoff = format1.parse(strDateTime);
                } catch (Exception e) {
                    try {
                        SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyyy HH:mm");
                        resultRead.dateKickoff = format2.parse(strDateTime);
                    } catch (Exception e2) {
                        try {
                            strDateTime = dateEnglishify(strDateTime); // replace non English months
                            SimpleDateFormat format3 = new SimpleDateFormat("dd MMM yyyy HH:mm");
                            resultRead.dateKickoff = format3.parse(strDateTime);
                        }
                        catch (Exception e3) {
                            Log.e("Reading Result Json", "Date Parse of result date,time" + strDateTime + " gave Error:" + e3.getMessage());
                        }
                    }
                }
            }
            else {
                // No date gives the epoch, the same no-time marker the other readers here use.
                resultRead.dateKickoff = new Date(0);
            }
            // Added before the pool rows are read, so a problem with a pool row cannot lose the
            // result.
            updateRead.newResults.add(resultRead);

            // and read the pool rows
            JSONObject jsonPoolRowHome = jsonResult.optJSONObject("PoolRowHome");
            // readPoolRow returns null when PoolRowHome is absent and nothing is stored then; a
            // row is keyed by category, pool id and the row's own NameTeam.
            Tournament.PoolRow poolRowHomeRead = readPoolRow(resultRead.nameTeamHome, jsonPoolRowHome);
            if (poolRowHomeRead != null)
                updateRead.setPoolRowInMap(resultRead.strCategory, resultRead.strPoolId, poolRowHomeRead.nameTeam, poolRowHomeRead);
            JSONObject jsonPoolRowAway = jsonResult.optJSONObject("PoolRowAway");
            Tournament.PoolRow poolRowAwayRead = readPoolRow(resultRead.nameTeamAway, jsonPoolRowAway);
            if (poolRowAwayRead != null)
                updateRead.setPoolRowInMap(resultRead.strCategory, resultRead.strPoolId, poolRowAwayRead.nameTeam, poolRowAwayRead);


        } catch (JSONException | NumberFormatException e) {
            Log.e("Json Read Error", "Could not parse result in update");
            e.printStackTrace();
        }
    }

    /**
     * Read a single result from json Object and add into array
     * @param updateRead Newly created Update object to receive result
     */
    static void readResultFromCsv(String competitionAllResults, String poolIdAllResults, Update updateRead, JSONObject jsonResult) {
        try {
            NewResult resultRead = new NewResult();
            resultRead.strCategory = competitionAllResults;
            resultRead.strPoolId = poolIdAllResults;
            String strDate = jsonResult.getString("Datum");
            String strTime = jsonResult.getString("Tijd");
            // Date and time columns are joined with a space and parsed by
            // csvDatumTijdToAndroidDate, which falls back to the epoch.
            String strDateTime = strDate + " " + strTime;
            resultRead.dateKickoff = ReaderJson.csvDatumTijdToAndroidDate(strDateTime);

            jsonResult.getString("Sportpark");
            resultRead.nameTeamHome = ReaderJson.tidyNameTeam(jsonResult.getString("Thuis"));
            resultRead.nameTeamAway = ReaderJson.tidyNameTeam(jsonResult.getString("Gasten"));
            // parse out scores
            String strResult = jsonResult.getString("Uitslag");
            // The class holds a space and a space-to-space range, so the split is on runs of
            // spaces and a hyphen stays a part of its own: "12 - 7" gives "12", "-", "7" and
            // scores 12 and 7, while "12-7" gives one part and leaves both scores unset.
            String delims = "[ - ]+";
            String[] strScores = strResult.split(delims);
            if (strScores.length == 3) {
                resultRead.scoreHome = Integer.parseInt(strScores[0]);
                resultRead.scoreAway = Integer.parseInt(strScores[2]);
            }

            // CSV results carry no pool rows, so only newResults changes.
            updateRead.newResults.add(resultRead);

            // that's all - don't do pool rows
        } catch (JSONException e) {
            Log.e("Json Read Error", "Could not parse ResultFromCsv in update");
            e.printStackTrace();
        }
    }

    /**
     * Read the ranking table and the results table of a pool web page
     * @param gamesFromWebPagePool receives the games read
     * @param poolFromWebPagePool receives the pool rows read
     * @param bCup true if the results table is in cup layout
     */
    public static void readGamesAndPoolFromWebPagePool(Tournament aTournament, String strWebPagePool, ArrayList<Game> gamesFromWebPagePool, Tournament.Pool poolFromWebPagePool, boolean bCup) {
        Document doc = Jsoup.parse(strWebPagePool);
        if (doc != null) {
            // ranking table, first row is the header
            Elements divRanking = doc.select("div.ranking");
            if (divRanking != null && divRanking.size() > 0 && divRanking.get(0) != null) {
                Element tableLineup = divRanking.get(0);
                if (tableLineup != null) {
                    Elements rowsRanking = tableLineup.select("tr");
                    if (rowsRanking != null) {
                        for (int iRow = 1; iRow < rowsRanking.size(); iRow++) {
                            Element rowRanking = rowsRanking.get(iRow);
                            if (rowRanking != null) {
                                Elements itemsRanking = rowRanking.select("td");
                                // Only rows with exactly ten cells are read: cell 1 is the team,
                                // cells 2 to 8 are played, won, drawn, lost, points, for and
                                // against, and cells 0 and 9 are ignored. Numbers that cannot be
                                // parsed become -1.
                                if (itemsRanking != null && itemsRanking.size() == 10) {
                                    Tournament.PoolRow poolRow = new Tournament.PoolRow(ReaderJson.tidyNameTeam(itemsRanking.get(1).text()));
                                    poolRow.nPlayed = ReaderJson.tidyAndParseInt(itemsRanking.get(2).text());
                                    poolRow.nWon = ReaderJson.tidyAndParseInt(itemsRanking.get(3).text());
                                    poolRow.nDrawn = ReaderJson.tidyAndParseInt(itemsRanking.get(4).text());
                                    poolRow.nLost = ReaderJson.tidyAndParseInt(itemsRanking.get(5).text());
                                    poolRow.nPoints = ReaderJson.tidyAndParseInt(itemsRanking.get(6).text());
                                    poolRow.nFor = ReaderJson.tidyAndParseInt(itemsRanking.get(7).text());
                                    poolRow.nAgainst = ReaderJson.tidyAndParseInt(itemsRanking.get(8).text());
                                    poolFromWebPagePool.addPoolRow(poolRow);
                                }
                            }
                        }
                    }
                }
            }

            // results table, first two rows are headers
            Elements divResults = doc.select("div.result");
            if (divResults != null && divResults.size() > 0 && divResults.get(0) != null) {
                Element tableResults = divResults.get(0);
                if (tableResults != null) {
                    Elements rowsResult = tableResults.select("tr");
                    if (rowsResult != null) {
                        for (int iRow = 2; iRow < rowsResult.size(); iRow++) {
                            Element rowResult = rowsResult.get(iRow);
                            if (rowResult != null) {
                                Elements itemsRanking = rowResult.select("td");
                                if (itemsRanking != null) {
                                    if (bCup) {
                                        // Cup layout has seven cells: game id, date, time, pitch,
                                        // home, away, score; rows of any other size are skipped.
                                        if (itemsRanking.size() == 7) {
                                            String idGameSheet = "";
                                            String strScore = itemsRanking.get(6).text();
                                            // Date comes from cells 1 and 2 through
                                            // csvDatumTijdToAndroidDate; the game sheet id stays
                                            // empty in cup layout.
                                            Game gameRead = new Game(aTournament, itemsRanking.get(0).text(),
                                                    ReaderJson.tidyNameTeam(itemsRanking.get(4).text()),
                                                    ReaderJson.tidyNameTeam(itemsRanking.get(5).text()),
                                                    ReaderJson.csvDatumTijdToAndroidDate(itemsRanking.get(1).text() + " " + itemsRanking.get(2).text()),
                                                    idGameSheet, null, null);
                                            // setScore gets the cell text unchanged; turning it
                                            // into numbers is left to Game.
                                            gameRead.setScore(strScore);
                                            gameRead.idPitch = itemsRanking.get(3).text();
                                            gamesFromWebPagePool.add(gameRead);
                                        }
                                    }
                                    else if (itemsRanking.size() == 6) {
                                        String idGameSheet = "";
                                        String strScore = itemsRanking.get(5).text();
                                        // a linked score carries the game sheet id
                                        Elements link = itemsRanking.select("a");
                                        if (link != null) {
                                            String href = link.attr("href");
                                            // indexOf gives -1 when GameID= is absent, making the
                                            // offset 6 and failing the test; for an href ending
                                            // "?GameID=123" the offset lands after the '=' and
                                            // idGameSheet becomes "123". The link text then
                                            // replaces the cell text as the score.
                                            int offsetGameId = href.indexOf("GameID=") + 7;
                                            if (offsetGameId > 6) {
                                                idGameSheet = href.substring(offsetGameId);
                                                strScore = link.text();
                                            }
                                        }
                                        // Date and time cells are joined and parsed with the CSV
                                        // date rules, so an unreadable date becomes the epoch.
                                        Game gameRead = new Game(aTournament, "",
                                                ReaderJson.tidyNameTeam(itemsRanking.get(3).text()),
                                                ReaderJson.tidyNameTeam(itemsRanking.get(4).text()),
                                                ReaderJson.csvDatumTijdToAndroidDate(itemsRanking.get(0).text() + " " + itemsRanking.get(1).text()),
                                                idGameSheet, null, null);
                                        gameRead.setScore(strScore);
                                        gameRead.idPitch = itemsRanking.get(2).text();
                                        gamesFromWebPagePool.add(gameRead);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Read games from a ';' separated csv string, skipping the header line
     * @param strCsvGames Csv string with games
     */
    public static ArrayList<Game> readGamesFromCsv(Tournament aTournament, String strCsvGames) {
        // Lines with fewer than ten fields, blank lines included, are skipped without logging.
        ArrayList<Game> gamesRead = new ArrayList<Game>();
        StringReader sr = new StringReader(strCsvGames);
        BufferedReader reader = new BufferedReader(sr);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The header is recognised by its first 21 characters, exactly the length of the
                // prefix it is compared with.
                if (line.length() >= 21 && line.substring(0, 21).equals("Nr;Competitie;Plaats;"))
                    continue;
                // Quotes are removed per field after splitting; fields 0, 5 and 6 give the number,
                // date and time, and fields 7 and 8 the home and away teams.
                ArrayList<String> items = new ArrayList<String>(Arrays.asList(line.split(";")));
                if (items.size() >= 10) {
                    items = removeQuotes(items);
                    String strNr = items.get(0);
                    String strDatum = items.get(5);
                    String strTijd = items.get(6);
                    String strThuis = ReaderJson.tidyNameTeam(items.get(7));
                    String strUit = ReaderJson.tidyNameTeam(items.get(8));
                    // Date and time are joined with a space; text that fits none of the CSV
                    // formats becomes the epoch.
                    Date dateRead = ReaderJson.csvDatumTijdToAndroidDate(strDatum + " " + strTijd);
                    Game gameRead = new Game(aTournament, strNr, strThuis, strUit, dateRead, null, null, null);
                    gamesRead.add(gameRead);
                }
            }
        }
        catch (IOException ex) {
            Log.e("ParseCsvGames", "ERROR parsing tournament csv games:" + ex.getMessage());
        }
        return gamesRead;
    }

    /**
     * Strip enclosing double quotes from each item
     */
    static ArrayList<String> removeQuotes(ArrayList<String> items) {
        // Builds a new list and leaves the input list unchanged.
        ArrayList<String> itemsFixed = new ArrayList<String>();
        for (String item : items) {
            // Only fields longer than two characters that start and end with a double quote are
            // unwrapped: "\"AB\"" becomes "AB", while a field of just two quotes is kept as it is.
            if (item.length() > 2 && item.charAt(0) == '"' && item.charAt(item.length() - 1) == '"') {
                String itemFixed = item.substring(1, item.length() - 1);
                itemsFixed.add(itemFixed);
            }
            else {
                itemsFixed.add(item);
            }
        }
        return itemsFixed;
    }

    /**
     * Parse a csv date and time, trying several formats
     * @return parsed date, or the epoch if none of the formats matched
     */
    static Date csvDatumTijdToAndroidDate(String strDateTime) {
        // Starts at the epoch, which is what callers get when every format fails.
        Date dateRead = new Date(0);
        // The whole string is lowercased and month abbreviations translated once, so every format
        // below sees the same text.
        String strDateTimeEnglish = dateEnglishify(strDateTime);
        try {
            SimpleDateFormat format1 = new SimpleDateFormat("dd MMM yyyy HH:mm");
            dateRead = format1.parse(strDateTimeEnglish);
        } catch (Exception e) {
            try {
                SimpleDateFormat format1 = new SimpleDateFormat("dd MMM yyyy HH:mm");
                dateRead = format1.parse(strDateTimeEnglish);
            } catch (Exception e1) {
                try {
                    // After the month-name form, numeric forms are tried: day/month/four-digit
                    // year, then day-month-two-digit year, each followed by hours:minutes.
                    SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    dateRead = format2.parse(strDateTimeEnglish);
                } catch (Exception e2) {
                    try {
                        SimpleDateFormat format3 = new SimpleDateFormat("dd-MM-yy HH:mm");
                        dateRead = format3.parse(strDateTimeEnglish);
                    } catch (Exception e4) {
                        Log.e("Reading Result Json", "Date Parse of csv result date,time:" + strDateTimeEnglish + " gave Error:" + e4.getMessage());
                    }
                }
            }
        }
        return dateRead;
    }

    static Tournament.PoolRow readPoolRow(String strTeam, JSONObject jsonPoolRow)
    {
        // Null means the result had no pool row object, and the caller then stores nothing.
        Tournament.PoolRow poolRowRead = null;
        if (jsonPoolRow != null) {
            // The constructor name is overwritten by NameTeam below, so the stored name comes from
            // the row JSON; it stays the passed name only if NameTeam is missing.
            poolRowRead = new Tournament.PoolRow(strTeam);
            try {
                poolRowRead.nameTeam = ReaderJson.tidyNameTeam(jsonPoolRow.getString("NameTeam"));
                // Fields are parsed strictly in this order; a missing or non-numeric one ends
                // parsing, and the row returned keeps the fields set before it.
                poolRowRead.nPlayed = Integer.parseInt(jsonPoolRow.getString("P"));
                poolRowRead.nWon = Integer.parseInt(jsonPoolRow.getString("W"));
                poolRowRead.nDrawn = Integer.parseInt(jsonPoolRow.getString("D"));
                poolRowRead.nLost = Integer.parseInt(jsonPoolRow.getString("L"));
                poolRowRead.nFor = Integer.parseInt(jsonPoolRow.getString("PF"));
                poolRowRead.nAgainst = Integer.parseInt(jsonPoolRow.getString("PA"));
                poolRowRead.nPoints = Integer.parseInt(jsonPoolRow.getString("Score"));
                poolRowRead.strRemarks = jsonPoolRow.optString("Remarks");

            } catch (JSONException | NumberFormatException e) {
                Log.e("Json Read Error", "Could not parse pool row result");
                e.printStackTrace();
            }
        }
        return poolRowRead;
    }

    /**
     * Parse an int after removing spaces, quotes, colons, commas and non-breaking spaces
     * @param aStrInt String to parse
     * @return Int value of input string, or -1 if not parsed correctly
     */
    public static int tidyAndParseInt(String aStrInt)
    {
        // An unparsable string and a genuine "-1" both return -1, so callers cannot tell them
        // apart.
        int iRet = -1;
        // Each removal is a regex, literal for these characters, and the last one's escape matches
        // the non-breaking space U+00A0: "1,234" gives 1234, "\" 7\"" gives 7 and ":30" gives 30.
        String strInt = aStrInt.replaceAll(" ","");
        strInt = strInt.replaceAll("\"","");
        strInt = strInt.replaceAll("'","");
        strInt = strInt.replaceAll(":","");
        strInt = strInt.replaceAll(",","");
        strInt = strInt.replaceAll("\\xA0","");
        // Text that is empty after cleaning returns -1 without logging; other failures log the
        // code of the first remaining character.
        if (strInt.length() > 0)
            try {
                iRet = Integer.parseInt(strInt);
            }
            catch (java.lang.NumberFormatException ex) {
                Log.e("tidyAndParseInt", "parsing string:'" + aStrInt + "' gave NumberFormatException:" + ex.getMessage()+"char value="+Integer.toString((int)strInt.charAt(0)));
            }
        return iRet;
    }

    /**
     * tidy team names to common format "Rugby Club" -> "RC" to ensure all data referring to the same team matches
     * @param nameTeam Team name to tidy
     * @return tidied team name, or null if nameTeam is null
     */
    public static String tidyNameTeam(String nameTeam)
    {
        if (nameTeam != null) {
            // Case-sensitive and applied to every occurrence: "North Rugby Club" becomes "North
            // RC", while "north rugby club" is left unchanged.
            nameTeam = nameTeam.replace("Rugby Club", "RC");
        }
        return nameTeam;
    }

    /**
     * replace non-English month abbreviations by the English equivalent to aid parsing
     * @param strDate Date string to translate
     * @return lower case date string with English month abbreviations
     */
    public static String dateEnglishify(String strDate)
    {
        // Callers get lowercase text back; the month replacements are plain substring swaps, so
        // the same letters inside other words change too.
        strDate = strDate.toLowerCase(); // lower case to avoid case specific tests
        strDate = strDate.replace("mrt", "mar");
        strDate = strDate.replace("mei", "may");
        strDate = strDate.replace("okt", "oct");

        return strDate;
    }

}
