package com.mimenix.tournamental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.util.OnTaskCompletedString;
import com.mimenix.tournamental.util.ReaderJson;
import com.mimenix.tournamental.util.XmlDownloaderTaskString;
import com.parse.ParsePush;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Shows one game of the current tournament, chosen by the "com.mimenix.tournamental.IdGame" extra.
 * It also receives the game sheet download through OnTaskCompletedString.
 */
public class ActivityGame extends ActionBarActivity implements OnTaskCompletedString
{
	static final private String TAG = "ActivityGame";
	Context		mContext;	// Android context
	ApplicationGlobals	mGlobals;	// long-lifetime object for data

	ActionBar   mActionBar;
	FragmentGame mFragmentGame;
	ReceiverMessageNew receiverMessageNew = null;
	Boolean bIsReceiverRegistered = false;
	XmlDownloaderTaskString mTaskDownloadGameSheet;

	Game mGame;
	Tournament.Club mClubHome;
	Tournament.Club mClubAway;

	// Lifecycle callbacks
    //	------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = getContext();
		mGlobals = (ApplicationGlobals)getApplicationContext();	// long-lifetime object for data

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		receiverMessageNew = new ReceiverMessageNew();

		// Also on a recreation: the game, the clubs and the action bar are set again, and the new
		// fragment replaces the one the FragmentManager restores, which has no game.
		// get the ID of the match passed in
		Intent intent = getIntent();
		// get its details from the ID
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String idGamePassed = extras.getString("com.mimenix.tournamental.IdGame");
				// Returns [category, game], or null when the ID matches no game in the current
				// tournament.
				Object[] categoryAndGame = mGlobals.getCurrentTournament().getCategoryAndGame(idGamePassed);
				if (categoryAndGame != null) {
					Tournament.Category category = (Tournament.Category)categoryAndGame[0];
					mGame = (Game)categoryAndGame[1];

					// A game sheet ID that is null, empty or "0" means there is no sheet to
					// fetch.
					if (mGame.idGameSheet != null && !mGame.idGameSheet.equals("") && !mGame.idGameSheet.equals("0"))
						startTaskGetGameSheet(mGame.idGameSheet);

					// Clubs are found by team name and may be null. The colour and tweet code
					// both accept a null club.
					mClubHome = mGlobals.getCurrentTournament().findClub(mGame.nameTeamHome);
					mClubAway = mGlobals.getCurrentTournament().findClub(mGame.nameTeamAway);
				} else {
					Log.e(TAG, "onCreate() ERROR: No Game found with passed ID"+idGamePassed);
					// there must be an error with the ID, we must have been passed bad info
				}

				// The action bar is set up before the fragment is added, because the
				// fragment's onCreateView reads mActionBar.
				mActionBar = this.getSupportActionBar();
				mActionBar.setDisplayShowTitleEnabled(true);
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				mActionBar.setTitle(R.string.title_activity_game);
				mActionBar.setHomeButtonEnabled(true);
				mActionBar.setDisplayHomeAsUpEnabled(true);

				// make the fragment
				mFragmentGame = new FragmentGame();
				// send the game found to the fragment; NB you cannot use the constructor with parameters,
				// look online for "parceable" or do it this way.
				mFragmentGame.setGame(mGame);
				// add the fragment into the already-defined container
				getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragmentGame).commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_game, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here; Home/Up closes this activity.
		int id = item.getItemId();
		
		// Home closes the activity, and the item is still passed on to super.
		switch (id) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		startGetTweets();

		// The flag keeps register and unregister paired, because unregisterReceiver throws for a
		// receiver that is not registered.
		if (!bIsReceiverRegistered) {
			// register the receiver that refreshes the screen on game updates
			this.registerReceiver(this.receiverMessageNew, new IntentFilter("com.mimenix.tournamental.GAME_UPDATE"));
			bIsReceiverRegistered = true;
		}
		super.onResume();
	}

	/**
	 * One task runs per club with a Twitter ID. Both post their results on the UI thread, so the
	 * shared chat list is only changed there.
	 */
	protected void startGetTweets() {
		if (mClubHome != null && mClubHome.twitterUserId != null)
			new taskGetTweets().execute(mClubHome.twitterUserId);
		if (mClubAway != null && mClubAway.twitterUserId != null)
			new taskGetTweets().execute(mClubAway.twitterUserId);
	}

	/**
	 * Runs on the worker thread. The application-only bearer token must be obtained before the
	 * timeline call. Returns null when Twitter throws.
	 */
	ResponseList<twitter4j.Status> doGetTweets(String strUserId) {
		ResponseList<twitter4j.Status> statuses = null;

		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setApplicationOnlyAuthEnabled(true);
		Twitter twitter = new TwitterFactory(cb.build()).getInstance();

		String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
		String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
		twitter.setOAuthConsumer(consumerKey,consumerSecret);

		//Authorize the app.
		try {
			twitter.getOAuth2Token();
			 statuses = twitter.getUserTimeline(strUserId);
		} catch (TwitterException ex) {
			Log.e("getTweets", "Exception getting tweets:"+ex.getMessage());
		}
		return statuses;
	}

	@Override
	protected void onPause() {
		mGlobals.writeChat();
		if (bIsReceiverRegistered) {
			this.unregisterReceiver(this.receiverMessageNew);
			bIsReceiverRegistered = false;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Fragments on the back stack are popped before the activity itself is left.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			Log.i("MainActivity", "popping backstack");
			fm.popBackStack();
		} else {
			Log.i("MainActivity", "nothing on backstack, calling super");
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("back", "1");
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	// Servicing the receiverMessageNew message
//   ------------------------------------------------------------------------------------------------------

	public class ReceiverMessageNew extends BroadcastReceiver {
		// method that is called when the receiverMessageNew receives a broadcast message
		@Override
		public void onReceive(Context context, Intent intentMessage) {
			// refresh the game details and the chat messages shown
			if (mGame != null)
				mFragmentGame.updateUi(mGame);
			// Refreshes the fragment's views from mGame and the chat list, then re-commits the
			// same fragment into the container.
			mFragmentGame.fillChatMessages();

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.replace(R.id.container, mFragmentGame);
			tr.commit();
		}
	}

	// Tournament Loader
	//	------------------------------------------------------------------------------------------------------
	// start the task running async to download
	void startTaskGetGameSheet(String strIdGameSheet) {
		// task is single-pass, hence creating it new
		try {
			String strNrbTournamentID = "";
			if (strNrbTournamentID.length() > 0) {
				String strUrlGameSheet = "?GameID=" + strIdGameSheet;
				mTaskDownloadGameSheet = new XmlDownloaderTaskString(strUrlGameSheet, "GameSheet", 0, this);
				mTaskDownloadGameSheet.execute();
			}
		} catch (Exception e) {
			Log.e("XmlDownloaderTask Error", "IOException Exception", e);
		}
	}
	
	// handles the downloaded text, splitting off an "ERROR:" prefix as the status
	@Override
	public void onTaskCompleted(XmlDownloaderTaskString task, String strRead, int aCountRequest) {
		// A null result counts as an error. "ERROR:" is exactly 6 characters, so "ERROR:Timeout"
		// becomes the entry ("ERROR:", "Timeout").
		if (strRead == null)
			strRead = "ERROR:Unknown";

		if (strRead.startsWith("ERROR:"))
			onTaskCompleted(task, new AbstractMap.SimpleEntry<String, String>(strRead.substring(0,6), strRead.substring(6)));
		else
			onTaskCompleted(task, new AbstractMap.SimpleEntry<String, String>("OK:", strRead));
	}

	// register this callback to respond to error or ok from the DownloadTask
	public void onTaskCompleted(XmlDownloaderTaskString task, Map.Entry entryDownloaded) {
		// The key is always "ERROR:" or "OK:" when the call comes from the method above.
		String strStatus = (String) entryDownloaded.getKey();
		String strTextDownloaded = (String) entryDownloaded.getValue();

		// Failed downloads are dropped without any message to the user.
		if (strStatus == null || strStatus.equals("ERROR:")) {
			// error - do nothing

		} else if (task.getType() == null) {
			// do nothing
		} else if (task.getType().equals("GameSheet")) {
			mFragmentGame.redrawOnLoadNrbGameSheet(strTextDownloaded);
		} else {
			Log.e("DownloadTask", "Unknown task:"+task.getType());
		}
	}

	/**
	 * strStrip is a comma-separated colour list: index 0 is the text colour (default black) and
	 * index 1 the background (default white). Spaces around a colour are ignored.
	 */
	static int getColourForClub(Tournament.Club club, int index) {
		int retColour;
		if (index == 0)
			retColour = Color.parseColor("#000000");
		else
			retColour = Color.parseColor("#FFFFFF");

		try {
			if (club != null && club.strStrip != null && club.strStrip.length() > 0) {
				String[] strColoursHome = club.strStrip.split(",");
				if (strColoursHome.length > index) {
					retColour = Color.parseColor(strColoursHome[index].trim());
				}
			}
		} catch (IllegalArgumentException e) {
		}

		return retColour;
	}



	/* FragmentGame
   *	shows the details, lineup and chat of one game
   */
	public static class FragmentGame extends Fragment
	{
		Game mGame;
		View mRootView;		// view for the fragment
		ActivityGame mActivity;
		ApplicationGlobals mGlobals;

		// "constructor"
		public void setGame(Game aGame) {
			mGame = aGame;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			// Not attached here, because the FragmentManager adds the returned view to the
			// container.
			mRootView = inflater.inflate(R.layout.fragment_game, container, false);
			mActivity = (ActivityGame)getActivity();
			mGlobals = (ApplicationGlobals)(mActivity.getApplicationContext());

			LinearLayout layout = (LinearLayout)mRootView.findViewById(R.id.layout_game_mainline);

			// mGame is null when the fragment is restored without setGame having been called.
			if (mGame != null) {
				// add the score, if it is not 0
				updateUi(mGame.dateKickoff, mGame.nameTeamHome, mGame.scoreHome, mActivity.mClubHome, mGame.nameTeamAway, mGame.scoreAway, mActivity.mClubAway, mGame.idPitch, mGame.idReferee);
			}

			LinearLayout ll = (LinearLayout)mRootView.findViewById(R.id.layout_game_lineup);
			// the lineup is hidden until a game sheet is loaded
			ll.setVisibility(View.GONE);

			this.fillChatMessages();

			final EditText et = (EditText) mRootView.findViewById(R.id.edittext_message_chat);
			Button buttonSend = (Button)mRootView.findViewById(R.id.button_send_chat);
			if (buttonSend != null && et != null) {
				buttonSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Editable message = et.getText();
						if (message != null && message.length() > 0) {
							sendMessagePush(message.toString());
							// A message starting with "ft", in any case, is also sent as a score
							// update, but only when the game has an ID.
							if (mGame != null && mGame.idGame != null && mGame.idGame.length() != 0 && message.toString().toLowerCase().startsWith("ft")) {
								sendScoreUpdateWeb(message.toString());
							}
							et.setText("");
						}
						// Every tap, even with an empty message, also starts a fresh tweet fetch.
						mActivity.startGetTweets();
					}
				});
			}

			ActionBar actionBar = ((ActivityGame) getActivity()).mActionBar;
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			return mRootView;
		}

		// sending score updates to the web does nothing
		void sendScoreUpdateWeb(String strMessage) {

		}

		/**
		 * The push text is four fields joined by "||": game ID, user name, time as "yyyyMMdd
		 * HHmm", then the message. A missing ID or user leaves an empty field. The fixed UK locale
		 * keeps the time format the same on every device.
		 */
		void sendMessagePush(String strMessage) {
			ParsePush push = new ParsePush();
			push.setChannel("RugbyChat");
			String strGameId = "";
			if (mGame != null && mGame.idGame != null && mGame.idGame.length()!= 0)
				strGameId = mGame.idGame;
			String strNameUser = "";
			if (mGlobals.mStrNameUser != null && mGlobals.mStrNameUser.length() > 0)
				strNameUser = mGlobals.mStrNameUser;
			Date dateNow = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmm", Locale.UK);
			String strDateNow = sdf.format(dateNow);
			push.setMessage(strGameId+"||"+strNameUser+"||"+strDateNow+"||"+strMessage);
			push.sendInBackground();
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			//Takes care of taps on the Action Bar buttons; here home only
			switch (item.getItemId()) {
				case android.R.id.home:
					Toast.makeText(getActivity().getApplication(), "Back", Toast.LENGTH_LONG)
							.show();
					break;
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Walks the list from its end, so the newest messages are drawn at the top. A message with
		 * no game ID, or a game with no ID, is shown on every game. Otherwise only messages for
		 * this game appear, and messages with empty text are never drawn.
		 */
		void fillChatMessages() {
			ApplicationGlobals globals = ((ActivityGame)getActivity()).mGlobals;
			LinearLayout layoutAll = (LinearLayout)mRootView.findViewById(R.id.layout_game);
			layoutAll.invalidate();
			LinearLayout layout = (LinearLayout)mRootView.findViewById(R.id.layout_chat_messages);
			layout.removeAllViews();

			for (int iChatMessage=globals.listChatMessages.size()-1; iChatMessage >= 0; iChatMessage--) {
				ApplicationGlobals.ChatMessage chatMessage = globals.listChatMessages.get(iChatMessage);
				String strMessage = chatMessage.toString();
				if (strMessage != null && strMessage.length() > 0) {
					boolean bShowMessage;
					if (chatMessage.strGameId == null || chatMessage.strGameId.length() == 0 || mGame == null || mGame.idGame == null || mGame.idGame.length() == 0)
						bShowMessage = true;
					else if (chatMessage.strGameId.equals(mGame.idGame))
						bShowMessage= true;
					else
						bShowMessage= false;
					if (bShowMessage) {
						if (chatMessage.type == ApplicationGlobals.TypeMessage.TWEETHOME) {
							addTextView(layout, strMessage, true, mActivity.mClubHome);
						} else if (chatMessage.type == ApplicationGlobals.TypeMessage.TWEETAWAY) {
							addTextView(layout, strMessage, true, mActivity.mClubAway);
						} else {
							addTextView(layout, strMessage, true, null);
						}
					}
				}
			}
			layout.invalidate();
		}

		/**
		 * Every caller in this file passes true for bAlignLeft. A null club gives black on white,
		 * and a club gives its strip colours.
		 */
		TextView addTextView(LinearLayout layout, String strText, boolean bAlignLeft, Tournament.Club club) {
			TextView textViewNew = new TextView(mActivity);
			textViewNew.setText(strText);
			textViewNew.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			if (bAlignLeft)
				textViewNew.setGravity(Gravity.LEFT);
			else
				textViewNew.setGravity(Gravity.RIGHT);

			if (club == null) {
				textViewNew.setTextColor(Color.parseColor("#000000"));
				textViewNew.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else {
				textViewNew.setTextColor(getColourForClub(club, 0));
				textViewNew.setBackgroundColor(getColourForClub(club, 1));
			}

			layout.addView(textViewNew);
			return textViewNew;
		}

		/**
		 * Parses the game sheet HTML. Team names come from the first two span.entry elements of
		 * the first table#lineup. Each row after the header row with at least 8 cells gives home
		 * surname and forename from cells 1 and 2, and away surname and forename from cells 6 and
		 * 7. A sheet with no lineup table, or fewer than two team names, still gives the score.
		 */
		public void redrawOnLoadNrbGameSheet(String strGameSheet) {
			LinearLayout ll = (LinearLayout)mRootView.findViewById(R.id.layout_game_lineup);

			// defaults used unless found in the game sheet
			String strTeamHome = mGame.nameTeamHome;
			String strTeamAway = mGame.nameTeamAway;
			String scoreHome = "";
			String scoreAway = "";
			ArrayList<String> surnamesHome = new ArrayList<>();
			ArrayList<String> forenamesHome = new ArrayList<>();
			ArrayList<String> surnamesAway = new ArrayList<>();
			ArrayList<String> forenamesAway = new ArrayList<>();

			try {
				Document doc = Jsoup.parse(strGameSheet);
				if (doc != null) {
					Elements tablesLineup = doc.select("table#lineup");
					if (tablesLineup != null && tablesLineup.size() > 0) {
						Element tableLineup = tablesLineup.get(0);
						Elements spanTeams = tableLineup.select("span.entry");
						if (spanTeams != null && spanTeams.size() > 0) {
							strTeamHome = ReaderJson.tidyNameTeam(spanTeams.get(0).text());
						}
						if (spanTeams != null && spanTeams.size() > 1) {
							strTeamAway = ReaderJson.tidyNameTeam(spanTeams.get(1).text());
						}
						Element tableLineupRows = tablesLineup.get(0);
						Elements rowsLineup = tableLineupRows.select("tr");
						boolean bFirstSeen = false;   // flag to know if the first row seen (with th) has been processed
						for (Element row : rowsLineup) {
							Elements tds = row.select("td");  // tds: individual cells
							if (!bFirstSeen) {
								// the first row is ignored
								bFirstSeen = true;
							} else {
								if (tds.size() >= 8) {
									surnamesHome.add(tds.get(1).text());
									forenamesHome.add(tds.get(2).text());
									surnamesAway.add(tds.get(6).text());
									forenamesAway.add(tds.get(7).text());
								} else {
									// do nothing
								}
							}
						}
					}
					// get the score
					// <table class="final">
					//   <colgroup>
					//		<col class="entry" style="width:9em;"/>
					//		<col class="points"/>
					//		<col class="points"/>
					//		<col class="points"/>
					// 		<col style="width:12em;"/>
					//	</colgroup>
					//	<tbody><tr class="entry">
					//	<td>21 - 30</td>
					// We expect it to be in the first cell, with "-" between the two scores
					Element tdFinal = doc.select("table.final tr.entry td").first();
					if (tdFinal != null) {
						String strScore = tdFinal.text();
						// A cell reading "21 - 30" splits into "21 " and " 30", and the whitespace
						// removal turns those into "21" and "30". Text without a "-" leaves both
						// scores empty.
						String[] strScores = strScore.split("-");
						if (strScores.length >= 2) {
							scoreHome = strScores[0].replaceAll("\\s",""); // remove all whitespace
							scoreAway = strScores[1].replaceAll("\\s","");
						}
					}
					if (surnamesHome.size() >= 15) {
						boolean bOnePlayerToShow = false;   // don't show the table unless something to show
						TableLayout table = (TableLayout) mRootView.findViewById(R.id.table_lineup);
						// The shirt number shown is the list index i + 1, so the first 15 rows are
						// drawn. A line is skipped only when all four names are empty.
						for (int i = 0; i < 15; i++) {
							// is there a player in this line?
							if ((surnamesHome.get(i) + forenamesHome.get(i) + surnamesAway.get(i) + forenamesAway.get(i)).length() > 0) {
								bOnePlayerToShow = true;
								TableRow row = new TableRow(getActivity());
								// add the home player
								TextView tHome = new TextView(getActivity());
								tHome.setText(surnamesHome.get(i) + ", " + forenamesHome.get(i));
								tHome.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
								row.addView(tHome);
								// add the number of the shirt in blue
								TextView tNum = new TextView(getActivity());
								tNum.setText(Integer.toString(i + 1));
								tNum.setTextColor(Color.parseColor("#0000FF"));
								row.addView(tNum);
								// add the away player
								TextView tAway = new TextView(getActivity());
								tAway.setText(surnamesAway.get(i) + ", " + forenamesAway.get(i));
								row.addView(tAway);
								table.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							}
						}
						if (bOnePlayerToShow)
							ll.setVisibility(View.VISIBLE);  // assume it should be shown if anything should be shown
						else
							ll.setVisibility(View.GONE);
					}
				}
				// Overwrites the shared Game's names and scores; the names stay when the sheet has none.
				mGame.nameTeamHome = strTeamHome;
				mGame.scoreHome = ReaderJson.tidyAndParseInt(scoreHome);
				mGame.nameTeamAway = strTeamAway;
				mGame.scoreAway = ReaderJson.tidyAndParseInt(scoreAway);
				updateUi(mGame);
			} catch (Exception e) {
				Log.e("Jsoup", "Error parsing gamesheet:" + e.getMessage());
			}
		}

		// separate method from add Text view because of return type
		// NB this can only be used for transient layouts
		TextView addTextView(ViewGroup aLayout, String strText, int indexTextView) {
			TextView textViewNew = new TextView(mActivity);
			textViewNew.setText(strText);
			textViewNew.setId(indexTextView);
			textViewNew.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			textViewNew.setTextColor(Color.parseColor("#FF0000"));  // red on grey
			textViewNew.setBackgroundColor(Color.parseColor("#CCCCCC"));
			aLayout.addView(textViewNew);
			return textViewNew;
		}

		// separate method from add Text view because of return type
		TextView addPlayerRow(LinearLayout layout, int n, String sh, String fh, String sa, String fa) {
			TextView textViewNew = new TextView(mActivity);
			String strText = sh + "," + fh + " " + Integer.toString(n) + " " + sa + "," + fa;
			textViewNew.setText(strText);
			textViewNew.setTextColor(Color.parseColor("#000000"));  // black on grey
			textViewNew.setBackgroundColor(Color.parseColor("#888888"));
			textViewNew.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(textViewNew);
			return textViewNew;
		}

		void updateUi(Game aGame) {
			updateUi(aGame.dateKickoff, aGame.nameTeamHome, aGame.scoreHome, mActivity.mClubHome, aGame.nameTeamAway, aGame.scoreAway, mActivity.mClubAway, aGame.idPitch, aGame.idReferee);
		}

		/**
		 * Nothing changes unless the home team name is non-empty. A score of 0 or less is shown as
		 * a blank, so a game not yet played and a 0 score look the same.
		 */
		void updateUi(Date dateKickoff, String nameTeamHome, int nPointsHome, Tournament.Club clubHome, String nameTeamAway, int nPointsAway, Tournament.Club clubAway, String strIdPitch, String strIdRef) {
			if (nameTeamHome != null && nameTeamHome.length() > 0) {
				TextView tv = (TextView)mRootView.findViewById(R.id.tv_team_home);
				tv.setText(nameTeamHome);
				tv.setTextColor(getColourForClub(clubHome, 0));
				tv.setBackgroundColor(getColourForClub(clubHome, 1));

				TextView tvScore = (TextView)mRootView.findViewById(R.id.tv_score_home);
				if (nPointsHome > 0)
					tvScore.setText(Integer.toString(nPointsHome));
				else
					tvScore.setText(" ");

				tvScore = (TextView)mRootView.findViewById(R.id.tv_score_away);
				if (nPointsAway > 0)
					tvScore.setText(Integer.toString(nPointsAway));
				else
					tvScore.setText(" ");

				TextView tvTeamAway = (TextView)mRootView.findViewById(R.id.tv_team_away);
				tvTeamAway.setText(nameTeamAway);
				tvTeamAway.setTextColor(getColourForClub(clubAway, 0));
				tvTeamAway.setBackgroundColor(getColourForClub(clubAway, 1));

				// The kickoff time is read from the fragment's own game, not from the dateKickoff
				// argument.
				if (mGame.dateKickoff != null) {
					TextView tvKickoff = (TextView) mRootView.findViewById(R.id.tv_time_kickoff);
					tvKickoff.setText(DateFormat.format("HH:mm dd-MM-yyyy", mGame.dateKickoff));
				}

				// The button is hidden when there is no current tournament, and shown but disabled
				// when the pitch ID is not found.
				Button buttonPitch = (Button) mRootView.findViewById(R.id.button_pitch);
				buttonPitch.setVisibility(View.GONE);

				Tournament tournamentCurrent = mGlobals.getCurrentTournament();
				if (tournamentCurrent != null) {
					final Tournament.Pitch pitch = tournamentCurrent.findPitch(strIdPitch);
					if (pitch != null) {
						buttonPitch.setText(pitch.idPitch);
						buttonPitch.setVisibility(View.VISIBLE);
						buttonPitch.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Create a geo Uri at the pitch's position. Use the result to create an Intent.
								Uri gmmIntentUri = Uri.parse("geo:" + pitch.fLatitude + "," + pitch.fLongitude + "?q=" + pitch.fLatitude + "," + pitch.fLongitude);

								// Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
								Intent intentMap = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
								// resolveActivity returns null when no installed app handles geo
								// URIs, so the toast is shown instead of a crash.
								if (intentMap.resolveActivity(getActivity().getPackageManager()) != null) {
									startActivity(intentMap);
								} else {
									Toast.makeText(getActivity().getApplicationContext(), "Sorry, cannot load Maps", Toast.LENGTH_LONG).show();
								}
							}
						});
					} else {
						buttonPitch.setVisibility(View.VISIBLE); // shown, but disabled
						buttonPitch.setEnabled(false);
					}
				}
			}
		}

	} // end Fragment Game class

	// Downloads the recent tweets of a club's Twitter account and adds them to the chat
	private class taskGetTweets extends AsyncTask<String, Void, ResponseList<twitter4j.Status>> {
		String twitterUserId;
		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		@Override
		protected ResponseList<twitter4j.Status> doInBackground(String... params) {
			twitterUserId = params[0];
			return doGetTweets(twitterUserId);
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		@Override
		protected void onPostExecute(ResponseList<twitter4j.Status> results) {
			if (results != null) {
				// Goes from the last status to the first, so the timeline's most-recent-first
				// order is appended oldest first. This keeps listChatMessages in time order for
				// fillChatMessages.
				for (int iStatus=results.size()-1; iStatus>=0; iStatus--) {
					twitter4j.Status status = results.get(iStatus);
					Log.d("tweet", "seen tweet:"+status.toString());
					// convert it to a chat message
					ApplicationGlobals.TypeMessage typeMessage = ApplicationGlobals.TypeMessage.TWEETHOME;
					// A tweet is marked as home unless its account matches the away club. If both
					// clubs share one account, its tweets count as away.
					if (mClubAway != null && twitterUserId.equals(mClubAway.twitterUserId))
						typeMessage = ApplicationGlobals.TypeMessage.TWEETAWAY;
					ApplicationGlobals.ChatMessage chatMessageNew = new ApplicationGlobals.ChatMessage(typeMessage, mGame.idGame, "", status.getCreatedAt(), status.getText());
					// loop through the chat messages and check that this doesn't exactly match one found already
					boolean bFound = false;
					// Duplicates are matched on message text alone, across all games, so a tweet
					// fetched on every resume is added only once.
					for (ApplicationGlobals.ChatMessage chatMessage : ActivityGame.this.mGlobals.listChatMessages) {
						if (chatMessage.strMessage.equals(chatMessageNew.strMessage)) {
							bFound = true;
							break;
						}
					}
					if (!bFound) {
						ActivityGame.this.mGlobals.listChatMessages.add(chatMessageNew);
					}
				}
				// the screen may have been left while the tweets were fetched
				if (mFragmentGame.isAdded())
					mFragmentGame.fillChatMessages();
			}
		}
	}

}
