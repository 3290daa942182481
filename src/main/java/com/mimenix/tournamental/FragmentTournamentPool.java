/*
 * Shows one tournament category's pools and knockouts: a category spinner fills a second spinner
 * with that category's pool and knockout ids, and a pick in either records the selection in the
 * shared application globals and redraws the pool area. For a pool, cached page and games text is
 * read through the pool, parsed, merged into its games and shown. Otherwise a download task is
 * started, and its completion callback parses, caches and redraws in the same way. Competition ids
 * in a static set force a refetch instead of a cache read. On view creation and on resume, the
 * saved category and pool are restored.
 */
package com.mimenix.tournamental;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.util.OnTaskCompletedString;
import com.mimenix.tournamental.util.ReaderJson;
import com.mimenix.tournamental.util.XmlDownloaderTaskString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as the listener for both spinners and as the callback target for every download task it
 * starts.
 */
public class FragmentTournamentPool extends Fragment implements AdapterView.OnItemSelectedListener, OnTaskCompletedString {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * getAndShowPoolOrKnockout leaves at most one of mPool and mKnockout set;
	 * setGlobalPoolOrKnockout prefers mPool when both are set.
	 */
	Tournament.Pool mPool;
	Tournament.Knockout mKnockout;
	Spinner mSpinnerCategories;
	Spinner mSpinnerPools;
	View mViewRoot;
	ArrayAdapter<String> mAdapterPools;
	public ApplicationGlobals mGlobals;
	/**
	 * Every download task started by startTaskDownloadUrl is appended here and kept.
	 */
	ArrayList<XmlDownloaderTaskString> mTasksDownloadUrl = new ArrayList<XmlDownloaderTaskString>();
	/**
	 * Static, so it is shared by every instance. An id present here makes getWebPagePool and
	 * getCsvGames skip the cached copy. getCsvGames removes the id whether or not a download
	 * starts; getWebPagePool removes it only when it starts one.
	 */
	public static HashSet<String> mHashSetCompIdsUpdated = new HashSet<String>();
	/**
	 * This is the adapter's backing list, so it is cleared and refilled in place and then followed
	 * by notifyDataSetChanged, not replaced.
	 */
	final ArrayList<String> mNamesPools = new ArrayList<String>();
	/**
	 * Holds the pool id that restoreSelection wants reselected while handleItemSelected runs; null
	 * means the category's first pool is shown.
	 */
	String mStrIdPoolRestoring = null;
	/**
	 * Runs doResultsRequest off the UI thread, since Android forbids network calls on the main
	 * thread.
	 */
	private class DownloadResults extends AsyncTask<String, Void, String> {  
		@Override
		protected String doInBackground(String... urls) {  
			return doResultsRequest();
		}
		@Override
		protected void onPostExecute(String result) {    
		} 
	}
	
	/**
	 * Set in onCreate; getContext returns it, and the load methods write cache files through it.
	 */
	Context mContext;
	
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static FragmentTournamentPool newInstance(int sectionNumber) {
		// The section number travels in the arguments bundle, so it survives the framework
		// re-creating the fragment through the empty constructor.
		FragmentTournamentPool fragment = new FragmentTournamentPool();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework needs this public no-argument constructor to re-create the fragment.
	 */
	public FragmentTournamentPool() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
		// This cast requires the application class to be ApplicationGlobals; otherwise a
		// ClassCastException is thrown here.
		mGlobals = (ApplicationGlobals) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewRoot = inflater.inflate(R.layout.fragment_tournament_pool, container, false);
		// The adapter wraps this list, so the names added below appear in the spinner without a
		// separate notify.
		ArrayList<String> namesCategories = new ArrayList<String>();
		ArrayAdapter<String> adapterCategories = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, namesCategories);
		adapterCategories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mAdapterPools = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mNamesPools);

		// With no current tournament, the category spinner stays empty and restoreSelection then
		// finds nothing to select.
		if(mGlobals.getCurrentTournament() != null)
			for(Tournament.Category category : mGlobals.getCurrentTournament().categories) {
				namesCategories.add(category.strNameCategory);
			}

		mSpinnerCategories = (Spinner)mViewRoot.findViewById(R.id.spinner_categories);
		mSpinnerCategories.setAdapter(adapterCategories);
		mSpinnerCategories.setOnItemSelectedListener(this);

		mSpinnerPools = (Spinner)mViewRoot.findViewById(R.id.spinner_pools);
		mSpinnerPools.setAdapter(mAdapterPools);
		mSpinnerPools.setOnItemSelectedListener(this);

		restoreSelection();

		return mViewRoot;
	}

	/**
	 * Finds the category saved in the globals by name. For example, saved category at position 2
	 * with pool "P3": mStrIdPoolRestoring becomes "P3", position 2 is selected, and
	 * handleItemSelected shows P3 and selects it in the pool spinner. It is called directly
	 * because onItemSelected drops callbacks for the already-saved category. If no name matches,
	 * nothing changes.
	 */
	void restoreSelection() {
		mStrIdPoolRestoring = null;
		for(int iCategory = 0; iCategory < mSpinnerCategories.getCount(); iCategory++) {
			if(mSpinnerCategories.getItemAtPosition(iCategory).toString().equals(mGlobals.mStrNameCategorySelected)) {
				// Must be set before handleItemSelected, which reads it to pick the pool instead
				// of the first one.
				mStrIdPoolRestoring = mGlobals.mStrIdPoolOrKnockoutSelected;
				mSpinnerCategories.setSelection(iCategory);
				handleItemSelected(mSpinnerCategories, iCategory);
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The current time is passed as the alarm's reference time.
		long millisNow = System.currentTimeMillis();
		// With no current tournament there is nothing to update
		if (mGlobals.getCurrentTournament() != null)
			mGlobals.getCurrentTournament().setTournamentAlarm(getActivity(), "GetAllUpdates", millisNow);
		
		// Runs after onCreateView's own restore as well, so a fresh view is restored twice.
		restoreSelection();
	}


	/**
	 * Builds and posts a form in ASP.NET WebForms postback style to the results page and returns
	 * the response body. Lines are joined with "\n". If a ClientProtocolException or IOException
	 * occurs, it returns whatever was read so far, possibly "". It needs mStrNameCategorySelected
	 * to be non-null, or equals throws a NullPointerException.
	 */
	String doResultsRequest() {
		String strResponse = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://office.rugby-tournament.example/Public/Poolresults.aspx");
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("__EVENTTARGET", ""));
			nameValuePairs.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
			nameValuePairs.add(new BasicNameValuePair("__LASTFOCUS", ""));
			nameValuePairs.add(new BasicNameValuePair("__VIEWSTATE", "/wEPDwUKMTM3NjAwNTU1Mw9kFgJmD2QWDgIBDw8WAh4EVGV4dAUPVG91cm5hbWVudCBkYXRlZGQCAw8QDxYGHg1EYXRhVGV4dEZpZWxkBQhEaXNwWWVhch4ORGF0YVZhbHVlRmllbGQFCERpc3BZZWFyHgtfIURhdGFCb3VuZGdkEBUJBDIwMTUEMjAxNAQyMDEzBDIwMTIEMjAxMQQyMDEwBDIwMDkEMjAwOAQyMDA2FQkEMjAxNQQyMDE0BDIwMTMEMjAxMgQyMDExBDIwMTAEMjAwOQQyMDA4BDIwMDYUKwMJZ2dnZ2dnZ2dnFgFmZAIFDxAPFgYfAQUJRGlzcERhdHVtHwIFCFNldmVuc0lEHwNnZBAVAwkyMi01LTIwMTUJMjMtNS0yMDE1CTI0LTUtMjAxNRUDAjE5AjIwAjIxFCsDA2dnZxYBAgFkAgcPEGQQFQMGRnJpZGF5CFNhdHVyZGF5BlN1bmRheRUDBkZyaWRheQhTYXR1cmRheQZTdW5kYXkUKwMDZ2dnFgECAWQCCw8QDxYGHwEFElRvdXJuYW1lbnRUeXBlTmFtZR8CBRBUb3VybmFtZW50VHlwZUlEHwNnZBAVCBBNZW5zIFNldmVucyBQaWVyEkxhZGllcyBTZXZlbnMgUGllcg5WZXRlcmFucyAgUGllchJNZW5zIFNldmVucyBTaGllbGQUTGFkaWVzIFNldmVucyBTaGllbGQRQnVyZ2VyIEtpbmcgWW91dGgKTGFkaWVzIFUxOA9Xb3JsZCBSdWdieSBXU1MVCAEyATEBMwE2ATcBOAIxMAE5FCsDCGdnZ2dnZ2dnFgECA2QCDw8QDxYGHwEFDlNldmVuc1Nsb3RUeXBlHwIFDFNldmVuc0Zsb3dJRB8DZ2QQFQIAEk1KdSBTYXR1cmRheSBQb29scxUCAAQyNzk2FCsDAmdnFgFmZAITDxAPFgYfAQUNRmxvd1RlYW1Qb3VsZR8CBQ1GbG93VGVhbVBvdWxlHwNnZBAVAQAVAQAUKwMBZ2RkZOTdPt+DA8846U5c5i/i0UHtlHtq"));
			nameValuePairs.add(new BasicNameValuePair("__VIEWSTATEGENERATOR", "9CAC8A8E"));

			nameValuePairs.add(new BasicNameValuePair("ddlYears", "2015"));
			nameValuePairs.add(new BasicNameValuePair("ddlDates", "20"));
			nameValuePairs.add(new BasicNameValuePair("rbDays", "Saturday"));
			
			String strTournamentType = "";
			String strTournament = "";
			
			// Maps the category name to the tournament-type field: "Mens Sevens Pier" gives "2",
			// "Ladies Sevens Pier" gives "1", "Mens Sevens Shield" gives "6", and any other name
			// falls to the final else and gives "2".
			if(mGlobals.mStrNameCategorySelected.equals("Mens Sevens Pier"))
				strTournamentType = "2";
			else if(mGlobals.mStrNameCategorySelected.equals("Ladies Sevens Pier"))
				strTournamentType = "1";
			else if(mGlobals.mStrNameCategorySelected.equals("Mens Sevens Shield")) {
				strTournamentType = "6";
				// For the Shield, only pool id "P1" sets the tournament field to "2796"; any other
				// id leaves it "". This dereferences mStrIdPoolOrKnockoutSelected, so it must be
				// non-null for that category.
				if(mGlobals.mStrIdPoolOrKnockoutSelected.equals("P1"))
					strTournament = "2796";
				else if(mGlobals.mStrIdPoolOrKnockoutSelected.equals("P1"))
					strTournament = "2796";
			//2796: Mens Sevens Shield  P1 
			} else if(mGlobals.mStrNameCategorySelected.equals("Mens Sevens Shield"))
				strTournamentType = "6";
			else if(mGlobals.mStrNameCategorySelected.equals("Mens Sevens Shield"))
				strTournamentType = "7";
			else if(mGlobals.mStrNameCategorySelected.equals("Mens Sevens Shield"))
				strTournamentType = "8";
			else if(mGlobals.mStrNameCategorySelected.equals("Mens Sevens Shield"))
				strTournamentType = "10";
			else if(mGlobals.mStrNameCategorySelected.equals("Mens Sevens Shield"))
				strTournamentType = "9";
			else
				strTournamentType = "2";
			
			nameValuePairs.add(new BasicNameValuePair("ddlTournamentTypes", strTournamentType));
			nameValuePairs.add(new BasicNameValuePair("ddlTournaments", strTournament));
			nameValuePairs.add(new BasicNameValuePair("ddlPoules", "1"));
			nameValuePairs.add(new BasicNameValuePair("btnPoules", "Create+list"));

			// The pairs are URL-encoded into the body, which matches the Content-Type header set
			// above.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			// The body is decoded as UTF-8 regardless of any charset the response declares.
			BufferedReader in = new BufferedReader(new InputStreamReader(resEntity.getContent(), "UTF-8"));
			String line = ""; 
			while ((line = in.readLine()) != null) {  
				strResponse += line+"\n";

			}

			Log.d("HTTPPost", "strResponse:  " + strResponse);

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		return strResponse;
	}

	/**
	 * Looks up the id as a pool first. Its competition id is keyed as category plus "." plus pool
	 * id, for example "Mens Sevens Pier.P1", and its level id by category alone. If either id is
	 * missing, it logs and still shows the pool from memory. Otherwise it fetches the page and the
	 * games CSV, each of which may redraw again. An id that is not a pool is treated as a
	 * knockout, and findKnockout's result goes to showKnockout as is.
	 */
	void getAndShowPoolOrKnockout(Tournament tournament, String strIdPoolSelected) {
		mPool = mGlobals.getCurrentTournament().findPool(mGlobals.mStrNameCategorySelected, strIdPoolSelected);
		
		if(mPool != null) {
			mKnockout = null;
			String levelId = tournament.mMapCategoryNameLevelId.get(mGlobals.mStrNameCategorySelected);
			String compId = tournament.mMapPoolNameCompId.get(mGlobals.mStrNameCategorySelected + "." + mPool.idPool);
			if((compId == null) || (levelId == null))
				Log.e("getAndShowPoolOrKnockout","ERROR: No Compid or No LevelId for Pool " + mGlobals.mStrNameCategorySelected + "." + mPool.idPool);
			else {
				boolean bCup = false;
				// bCup false makes getWebPagePool request the non-cup page variant.
				getWebPagePool(tournament.strNameTournament, mGlobals.mStrNameCategorySelected, levelId, compId, bCup);
				getCsvGames(tournament.strNameTournament, mGlobals.mStrNameCategorySelected, compId);
			}
			showPool(tournament.strNameTournament, mPool);
		} else {
			mPool = null;
			mKnockout = mGlobals.getCurrentTournament().findKnockout(mGlobals.mStrNameCategorySelected, strIdPoolSelected);
			showKnockout(tournament.strNameTournament, mKnockout);
		}
	}

	/**
	 * Unlike the pool path, the competition id here is keyed by the category name alone. It relies
	 * on the caller setting mKnockout beforehand, since it only displays that field.
	 */
	void getAndShowKnockout(Tournament tournament) {
		{
			String levelId = tournament.mMapCategoryNameLevelId.get(mGlobals.mStrNameCategorySelected);
			String compId = tournament.mMapPoolNameCompId.get(mGlobals.mStrNameCategorySelected);
			if((compId == null) || (levelId == null))
				Log.e("getAndShowKnockout","ERROR: No Compid or No LevelId for Knockout " + mGlobals.mStrNameCategorySelected);
			else {
				boolean bCup = true;
				getWebPagePool(tournament.strNameTournament, mGlobals.mStrNameCategorySelected, levelId, compId, bCup);
				getCsvGames(tournament.strNameTournament, mGlobals.mStrNameCategorySelected, compId);
			}
			showKnockout(tournament.strNameTournament, mKnockout);
		}
	}

	/**
	 * Clearing the layout first lets repeated calls, from the cache path and from download
	 * callbacks, replace the drawing instead of stacking it.
	 */
	void showPool(String strNameTournament, Tournament.Pool aPool) {
		LinearLayout layout_pool = (LinearLayout)mViewRoot.findViewById(R.id.layout_pool);
		layout_pool.removeAllViews();
		AdapterListCompetitions listAdapter = new AdapterListCompetitions(getActivity(), null, null, null, getActivity(), this);
		listAdapter.showPool(layout_pool, mGlobals.mStrNameCategorySelected, aPool, null);
	}

	/**
	 * Same clear-and-rebuild as showPool, but it draws a knockout.
	 */
	void showKnockout(String strNameTournament, Tournament.Knockout aKnockout) {
		LinearLayout layout_pool = (LinearLayout)mViewRoot.findViewById(R.id.layout_pool);
		layout_pool.removeAllViews();
		AdapterListCompetitions listAdapter = new AdapterListCompetitions(getActivity(), null, null, null, getActivity(), this);
		listAdapter.showKnockout(layout_pool, mGlobals.mStrNameCategorySelected, aKnockout, null);
	}

	/**
	 * Reads the cached page through mPool, then either parses the cache or builds a query such as
	 * base + "?Page=CUP&LevelID=L&CompID=C" and starts a download typed "WebPageCup" or
	 * "WebPagePools". For a knockout, mPool is null, so the cache read yields null and the
	 * download branch is taken.
	 */
	void getWebPagePool(String strNameTournament, String strNameCategory, String levelId, String compId, boolean bCup) {
		boolean bForceReFetch = false;
		if(mHashSetCompIdsUpdated.contains(compId))
			bForceReFetch = true;

		boolean bFirstLoadForCompetitionSinceHalfDayTimer = false;
		// a knockout has no pool to keep a page in
		String strWebPagePool = mPool != null ? mPool.readLocallyWebPagePool(getActivity(), strNameTournament, strNameCategory) : null;
		
		// With the half-day flag false, the condition reduces to: a cached copy exists and compId
		// is not flagged. For example, a cache with "C7" in the set takes the refetch branch.
		if((strWebPagePool != null) && (bFirstLoadForCompetitionSinceHalfDayTimer || !bForceReFetch)) {
			loadGamesAndPoolFromWebPagePool(mGlobals.getCurrentTournament(), strWebPagePool, bCup);
			showPool(mGlobals.getCurrentTournament().strNameTournament, mPool);
		} else {
			// No base link for the pool page is set, so nothing is downloaded
			String strUrl = "";
			if(strUrl.length() > 0) {
				strUrl += "?";
				
				if(bCup)
					strUrl += "Page=CUP&";
				else
					strUrl += "Page=SENIOR&";
				
				strUrl += "LevelID=" + levelId + "&CompID=" + compId;
				startTaskDownloadUrl(strUrl, bCup ? "WebPageCup" : "WebPagePools");
				mHashSetCompIdsUpdated.remove(compId);
			}
		}
	}

	/**
	 * Follows the same cache-or-download choice as getWebPagePool, but for the games CSV, whose
	 * download is typed "CsvGames".
	 */
	void getCsvGames(String strNameTournament, String strNameCategory, String compId) {
		boolean bForceReFetch = false;
		if(mHashSetCompIdsUpdated.contains(compId))
			bForceReFetch = true;

		boolean bFirstLoadForCompetitionSinceHalfDayTimer = false;
		String strCsvGamesRead = mPool != null ? mPool.readLocallyCsvGames(getActivity(), strNameTournament, strNameCategory) : null;
		if((strCsvGamesRead != null) && (bFirstLoadForCompetitionSinceHalfDayTimer || !bForceReFetch)) {
			
			loadGamesFromCsv(mGlobals.getCurrentTournament(), strCsvGamesRead);
			showPool(mGlobals.getCurrentTournament().strNameTournament, mPool);
		} else {
			// No base link for the games csv is set, so nothing is downloaded
			String strUrl = "";
			if(strUrl.length() > 0) {
				strUrl = "?CompID=" + compId;
				startTaskDownloadUrl(strUrl, "CsvGames");
			}
			// Runs even when no download starts, so the refetch flag is consumed either way.
			mHashSetCompIdsUpdated.remove(compId);
		}
	}


	/**
	 * The type string is what onTaskCompleted later dispatches on. Any exception from creating or
	 * executing the task is logged and not rethrown.
	 */
	void startTaskDownloadUrl(String strUrl, String strType) {
		try {
			mTasksDownloadUrl.add(new XmlDownloaderTaskString(strUrl, strType, 0, this));
			mTasksDownloadUrl.get(mTasksDownloadUrl.size()-1).execute();
		} catch (Exception e) {
			Log.e("GetGamesCsv", "IOException Exception", e);
		}
	}

	@Override
	public void onTaskCompleted(XmlDownloaderTaskString task, String strRead, int aCountRequest) {

		if(strRead == null)
			strRead = "ERROR:Unknown";
		if(strRead.startsWith("ERROR:"))
			onTaskCompleted(task, new AbstractMap.SimpleEntry<String, String> (strRead.substring(0, 6), strRead.substring(6)));
		else
			onTaskCompleted(task, new AbstractMap.SimpleEntry<String, String> ("OK:", strRead));
	}

	/**
	 * Dispatches on the task type given in startTaskDownloadUrl; an error status only logs, and an
	 * unrecognised type does nothing. Each successful branch parses into mPool and redraws it with
	 * showPool, cup pages included.
	 */
	public void onTaskCompleted(XmlDownloaderTaskString task, Map.Entry entryDownloaded) {
		
		String strStatus = (String)entryDownloaded.getKey();
		String strTextDownloaded = (String)entryDownloaded.getValue();
		Tournament tournamentCurrent = mGlobals.getCurrentTournament();
		
		if ((strStatus == null) || strStatus.equals("ERROR:")) {
			Log.e("GetGamesCsv" ,"ERROR loading " + task.getType());
		} else if (task.getType().equals("CsvGames")) {
			loadGamesFromCsv(tournamentCurrent, strTextDownloaded);
			showPool(mGlobals.getCurrentTournament().strNameTournament, mPool);
		} else if (task.getType().equals("WebPagePools")) {
			loadGamesAndPoolFromWebPagePool(tournamentCurrent, strTextDownloaded, false);
			showPool(mGlobals.getCurrentTournament().strNameTournament, mPool);
		} else if (task.getType().equals("WebPageCup")) {
			loadGamesAndPoolFromWebPagePool(tournamentCurrent, strTextDownloaded, true);
			showPool(mGlobals.getCurrentTournament().strNameTournament, mPool);
		}
	}

	/**
	 * Merges parsed games into mPool and then caches the raw CSV, so the next getCsvGames can skip
	 * the download. It requires a non-null mPool.
	 */
	void loadGamesFromCsv(Tournament aTournament, String strCsvGamesRead) {
		ArrayList <Game> gamesFromCsv = ReaderJson.readGamesFromCsv(aTournament, strCsvGamesRead);
		mPool.games = MergeGames(mPool.games, gamesFromCsv);
		mPool.writeLocallyCsvGames(mContext, mGlobals.getCurrentTournament().strNameTournament, mGlobals.mStrNameCategorySelected, strCsvGamesRead);
	}

	/**
	 * Parses into a fresh pool, then replaces mPool with it through MergePool.
	 */
	void loadGamesAndPoolFromWebPagePool(Tournament aTournament, String strWebPagePool, boolean bCup) {
		ArrayList <Game> gamesFromWebPagePool = new ArrayList<Game>();
		Tournament.Pool poolFromWebPagePool = new Tournament.Pool("");
		ReaderJson.readGamesAndPoolFromWebPagePool(aTournament, strWebPagePool, gamesFromWebPagePool, poolFromWebPagePool, bCup);
		// The old games are saved before mPool is replaced, because reading mPool.games afterwards
		// would see only the new pool's games and drop the merged history.
		ArrayList <Game> gamesSave = mPool.games;
		mPool = MergePool(mPool, poolFromWebPagePool);
		mPool.games = MergeGames(gamesSave, gamesFromWebPagePool);
		// The raw page, not the merged result, is cached; later cache loads re-parse it the same
		// way.
		mPool.writeLocallyWebPagePool(mContext, mGlobals.getCurrentTournament().strNameTournament, mGlobals.mStrNameCategorySelected, strWebPagePool);
	}

	/**
	 * Returns the source pool unchanged, so nothing from poolDest carries over except the games
	 * its caller restores.
	 */
	Tournament.Pool MergePool(Tournament.Pool poolDest, Tournament.Pool poolSource) {
		return poolSource;
	}

	/**
	 * Updates gamesDest in place and returns it. A source game matches the first dest game with
	 * the same home and away names, and the order matters: A v B does not match B v A. A score of
	 * -1, a null or epoch-zero kickoff, or a null pitch leaves the dest value alone. Example: dest
	 * A v B 0-0, source A v B 12 and -1 gives dest 12-0. Unmatched source games are appended.
	 */
	ArrayList<Game> MergeGames(ArrayList<Game> gamesDest, ArrayList<Game> gamesSource) {
		Date date0 = new Date(0);
		for(Game gameSource : gamesSource) {
			boolean bFoundGame = false;
			for(Game gameDest: gamesDest) {
				if(gameSource.nameTeamHome.equals(gameDest.nameTeamHome) &&
						gameSource.nameTeamAway.equals(gameDest.nameTeamAway)) {
					bFoundGame = true;
					if(gameSource.scoreHome != -1)
						gameDest.scoreHome = gameSource.scoreHome;
					if(gameSource.scoreAway != -1)
						gameDest.scoreAway = gameSource.scoreAway;
					if((gameSource.dateKickoff != null) && (gameSource.dateKickoff.getTime() != date0.getTime()))
						gameDest.dateKickoff = gameSource.dateKickoff;
					if(gameSource.idPitch != null)
						gameDest.idPitch = gameSource.idPitch;
					break;
				}
			}
			if(!bFoundGame) {
				gamesDest.add(gameSource);
			}
		}
		return gamesDest;
	}

	/**
	 * For the category spinner, it records the name, rebuilds the pool list and shows either the
	 * restoring pool or the first pool. A knockout-only category shows its first knockout. For the
	 * pool spinner, it shows the picked id and records it globally.
	 */
	void handleItemSelected(AdapterView<?> parent, int position) {
		if(parent == mSpinnerCategories) {
			mGlobals.mStrNameCategorySelected = parent.getItemAtPosition(position).toString();
			Tournament.Category categorySelected = 
					mGlobals.getCurrentTournament().getCategory(mGlobals.mStrNameCategorySelected);
			mNamesPools.clear();
			if(categorySelected != null) {
				if((categorySelected.pools != null) && (categorySelected.pools.size() > 0)) {
					String strIdPoolToShow = mStrIdPoolRestoring;
					if(strIdPoolToShow == null)
						strIdPoolToShow = categorySelected.pools.get(0).idPool;
					getAndShowPoolOrKnockout(mGlobals.getCurrentTournament(), strIdPoolToShow);
					// Pool ids are listed before knockout ids, so knockouts follow the pools in
					// the second spinner.
					for(Tournament.Pool pool : categorySelected.pools)
						mNamesPools.add(pool.idPool);
					for(Tournament.Knockout knockout : categorySelected.knockouts)
						mNamesPools.add(knockout.strIdKnockout);
					if(mStrIdPoolRestoring != null) {
						for(int iPool= 0; iPool < mSpinnerPools.getCount(); iPool++) {
							if(mSpinnerPools.getItemAtPosition(iPool).toString().equals(mStrIdPoolRestoring)) { 
								mSpinnerPools.setSelection(iPool);
								break;
							}
						}
						mStrIdPoolRestoring = null;
					}
					setGlobalPoolOrKnockout();
				} else if(categorySelected.strType.equals("knockout")) {
					if(categorySelected.knockouts.size() > 0) {
						String strIdKnockoutFirst = categorySelected.knockouts.get(0).strIdKnockout;
						mKnockout = 
								mGlobals.getCurrentTournament().findKnockout(
										categorySelected.strNameCategory, strIdKnockoutFirst);
						getAndShowKnockout(mGlobals.getCurrentTournament());
					}
				} else
					Log.e("onItemSelected", "not knockout or pools");
				// Cleared on every category outcome, so a stale restore id cannot affect a later
				// pick.
				mStrIdPoolRestoring = null;
			}
			// Runs even when the category is not found, so the pool spinner then shows an empty
			// list.
			mAdapterPools.notifyDataSetChanged();
		} else if(parent == mSpinnerPools) {
			String strNameCategory = mSpinnerCategories.getSelectedItem().toString();
			String strIdPoolOrKnockout = mSpinnerPools.getItemAtPosition(position).toString();
			getAndShowPoolOrKnockout(mGlobals.getCurrentTournament(), strIdPoolOrKnockout);
			setGlobalPoolOrKnockout();
			mStrIdPoolRestoring = null;
		}
	}

	/**
	 * If neither mPool nor mKnockout is set, the previous global value is kept.
	 */
	void setGlobalPoolOrKnockout() {
		if(mPool != null)
			mGlobals.mStrIdPoolOrKnockoutSelected = mPool.idPool;
		else if(mKnockout != null)
			mGlobals.mStrIdPoolOrKnockoutSelected = mKnockout.strIdKnockout;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {
		// The category spinner's first callback, after its first layout, repeats the category
		// that restoreSelection has shown already with its saved pool
		if ((parent != mSpinnerCategories) || !parent.getItemAtPosition(position).toString().equals(mGlobals.mStrNameCategorySelected))
			handleItemSelected(parent, position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Returns the activity captured in onCreate, so it is null before onCreate runs.
	 */
	@Override
	public Context getContext() {
		return mContext;
	}
}
