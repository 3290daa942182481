/*
 * Holds the state that every screen shares while the process lives: the loaded tournaments and
 * which one is current, the selections made on the screens, the favourite clubs and the chat
 * messages. Only the count, the tournament names and the current index go to the default shared
 * preferences, through savePrefs, which runs whenever a tournament is added, removed or made
 * current. At start, loadPrefs rebuilds the list from those preferences and reads full details
 * back only for the current tournament. Chat messages go to and from a private JSON file. It also
 * sets up Parse push subscriptions, posts the update notification, and serves images from a
 * private-file cache, downloading any that are missing in the background.
 */
package com.mimenix.tournamental;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.push.ParsePushBroadcastReceiverTournamental;
import com.parse.Parse;
import com.parse.ParsePush;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's shared state: the loaded tournaments and the current one, the selections made on the
 * screens, the favourite clubs and the chat messages.
 */
public class ApplicationGlobals extends Application {
	/**
	 * Private file that holds the whole chat list; writeChat rewrites all of it and readChat reads
	 * all of it back.
	 */
	static final String FILENAME_CHAT = "chat.json";
	/**
	 * A single fixed id, so each update notification replaces the one before and
	 * clearNotifications can cancel it.
	 */
	static final int ID_NOTIFICATION_UPDATE = 1;

	ArrayList<Tournament> mTournaments = new ArrayList<Tournament>();
	/**
	 * -1 means no tournament is current; getTournament(-1) returns null, so getCurrentTournament
	 * then returns null too.
	 */
	int mIndexTournamentCurrent = -1;

	public String mStrNameCategorySelected;
	public String mStrIdPoolOrKnockoutSelected;
	public String mNameTeamSelected;
	public String mIdPitchSelected;
	public String mStrNameUser;
	public FragmentListCompetitions mFragmentListCompetitions;
	public ArrayList<Tournament.Club> mTeamsFavourite = new ArrayList<Tournament.Club>();
	public ArrayList<ChatMessage> listChatMessages = new ArrayList<ChatMessage>();

	public enum TypeMessage { MATCHCHAT, TWEETHOME, TWEETAWAY }

	public static class ChatMessage {
		public TypeMessage type;
		public String strGameId;
		public String strUserNameSender;
		public Date date;
		public String strMessage;

		public ChatMessage(TypeMessage aType, String aStrGameId, String aStrUserNameSender, Date aDate, String aStrMessage) {
			type = aType;
			strGameId = aStrGameId;
			strUserNameSender = aStrUserNameSender;
			date = aDate;
			strMessage = aStrMessage;
		}

		/** "<sender>: <text>", or the text alone: as the game screen and the Chat section show it */
		@Override
		public String toString() {
			// Sender "Ref" with text "Kick-off" gives "Ref: Kick-off"; a null or empty sender
			// gives just "Kick-off".
			return (strUserNameSender != null && strUserNameSender.length() > 0) ? strUserNameSender + ": " + strMessage : strMessage;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Parse has to be initialized before the subscribe calls below run.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server))
				.build());
		ParsePush.subscribeInBackground("RugbyChat");
		ParsePush.subscribeInBackground("RugbyNews");
		// The receiver is built here only to read its map: each key of that map is subscribed to
		// as a push channel.
		for (String strChannel : new ParsePushBroadcastReceiverTournamental().mChannelToNameCategoryAndPoolId.keySet())
			ParsePush.subscribeInBackground(strChannel);
	}

	public SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public int numCurrentTournaments() {
		return mTournaments.size();
	}

	public Tournament getTournament(int index) {
		// An index out of range, including the -1 for "none current", gives null instead of
		// throwing.
		return (index >= 0 && index < mTournaments.size()) ? mTournaments.get(index) : null;
	}

	public Tournament getTournament(String idTournament) {
		for (Tournament tournament : mTournaments) {
			// Linear search; the first tournament with an equal id wins, and null means none is
			// loaded.
			if (tournament.id().equals(idTournament))
				return tournament;
		}
		return null;
	}

	public void setTournament(int index, Tournament tournament) {
		// Replaces in place and does not save the preferences or change the current index;
		// ArrayList.set throws for an index out of range.
		mTournaments.set(index, tournament);
	}

	public int addTournament(Tournament tournament) {
		mTournaments.add(tournament);
		savePrefs();
		// The new tournament is last in the list, so this index can go straight to
		// setCurrentTournamentIndex.
		return mTournaments.size() - 1;
	}

	public void removeTournament(int index) {
		Tournament tournament = mTournaments.remove(index);
		// Cancels the removed tournament's alarms so they stop firing.
		if (tournament != null)
			tournament.cancelTournamentAlarms(this);
		// Keeps the same tournament current: with current 2, removing 0 gives 1; removing 2 itself
		// gives -1; removing 3 leaves 2 as it is.
		if (mIndexTournamentCurrent == index)
			mIndexTournamentCurrent = -1;
		else if (mIndexTournamentCurrent > index)
			mIndexTournamentCurrent--;
		savePrefs();
	}

	public Tournament getCurrentTournament() {
		return getTournament(mIndexTournamentCurrent);
	}

	public int getCurrentTournamentIndex() {
		return mIndexTournamentCurrent;
	}

	/**
	 * Makes the tournament current and sets its alarms.
	 * @return true if the tournament is over
	 */
	public boolean setCurrentTournamentIndex(int index) {
		// The index must name a loaded tournament, because get throws for -1 or an index out of
		// range.
		mIndexTournamentCurrent = index;
		savePrefs();
		return mTournaments.get(index).setTournamentAlarms(this);
	}

	void savePrefs() {
		SharedPreferences.Editor editor = getPrefs().edit();
		// Keys are "NumTournaments", "Tournament0", "Tournament1" and so on; the details live in
		// the file named after each tournament.
		editor.putInt("NumTournaments", mTournaments.size());
		for (int iTournament = 0; iTournament < mTournaments.size(); iTournament++)
			editor.putString("Tournament" + iTournament, mTournaments.get(iTournament).strNameTournament);
		editor.putInt("IndexTournamentCurrent", mIndexTournamentCurrent);
		editor.apply();
	}

	/**
	 * Restores the tournament list, the current tournament (read back from its file) and the chat.
	 */
	public void loadPrefs() {
		SharedPreferences prefs = getPrefs();
		// Cleared first so that a second call does not add the entries twice.
		mTournaments.clear();
		for (int iTournament = 0; iTournament < prefs.getInt("NumTournaments", 0); iTournament++) {
			Tournament tournament = new Tournament(prefs.getString("Tournament" + iTournament, ""));
			// Only an entry whose details file is there can be read back from it
			if (getFileStreamPath(tournament.strNameTournament).isFile())
				tournament.filenameDetails = tournament.strNameTournament;
			// Every saved name is added, even one with no details file, so the indices still match
			// the saved IndexTournamentCurrent.
			mTournaments.add(tournament);
		}
		mIndexTournamentCurrent = -1;
		int indexCurrent = prefs.getInt("IndexTournamentCurrent", -1);
		// getTournament screens out both the -1 default and a saved index past the end of the
		// list.
		if (getTournament(indexCurrent) != null) {
			// Only the current tournament is read in full; the others stay name-only until they
			// are loaded.
			Tournament tournamentRead = Tournament.readLocallyDetailsTournament(this, getTournament(indexCurrent).filenameDetails);
			if (tournamentRead != null) {
				setTournament(indexCurrent, tournamentRead);
				// Also saves the preferences again and sets the alarms. If the read fails, the
				// current index stays -1 and the main screen opens the tournament list instead of
				// the summary.
				setCurrentTournamentIndex(indexCurrent);
			}
		}
		readChat();
	}

	public void writeChat() {
		try {
			JSONArray jsonChat = new JSONArray();
			for (ChatMessage chatMessage : listChatMessages) {
				JSONObject jsonMessage = new JSONObject();
				// Stored by enum name so readChat can turn it back with valueOf.
				jsonMessage.put("Type", chatMessage.type.name());
				jsonMessage.put("GameId", chatMessage.strGameId);
				jsonMessage.put("User", chatMessage.strUserNameSender);
				// A null date is written as 0, so it comes back as Date(0) and never as null.
				jsonMessage.put("Date", chatMessage.date == null ? 0 : chatMessage.date.getTime());
				jsonMessage.put("Message", chatMessage.strMessage);
				jsonChat.put(jsonMessage);
			}
			FileOutputStream outputStream = openFileOutput(FILENAME_CHAT, Context.MODE_PRIVATE);
			outputStream.write(jsonChat.toString().getBytes("UTF-8"));
			outputStream.close();
		} catch (Exception e) {
			Log.e("writeChat", "ERROR: " + e.getMessage());
		}
	}

	void readChat() {
		// Cleared first: a missing file leaves the list empty, and a bad entry stops the loop but
		// keeps the messages already added.
		listChatMessages.clear();
		try {
			FileInputStream inputStream = openFileInput(FILENAME_CHAT);
			JSONArray jsonChat = new JSONArray(new String(readAll(inputStream), "UTF-8"));
			for (int iMessage = 0; iMessage < jsonChat.length(); iMessage++) {
				JSONObject jsonMessage = jsonChat.getJSONObject(iMessage);
				// Type is required (getString or valueOf throws), while the other fields fall back
				// to "" through optString, including those that put left out for a null value.
				listChatMessages.add(new ChatMessage(TypeMessage.valueOf(jsonMessage.getString("Type")),
						jsonMessage.optString("GameId"), jsonMessage.optString("User"),
						new Date(jsonMessage.optLong("Date")), jsonMessage.optString("Message")));
			}
		} catch (Exception e) {
			Log.d("readChat", "No chat read: " + e.getMessage());
		}
	}

	/**
	 * Reads to the end in 4096-byte chunks, then closes the stream it was given.
	 */
	static byte[] readAll(InputStream inputStream) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1)
			bytes.write(buffer, 0, bytesRead);
		inputStream.close();
		return bytes.toByteArray();
	}

	public static String niceDate(long millis, String pattern) {
		// Uses the default locale and time zone; for example, the pattern "HH:mm" gives the time
		// as hours and minutes.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public void showNotificationUpdate(String idTournament, int numUpdates) {
		Tournament tournament = getTournament(idTournament);
		// A tournament that is not loaded is shown by its raw id.
		String strName = tournament == null ? idTournament : tournament.niceName();
		Intent intent = new Intent(this, ActivityMainNavigationDrawer.class);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(strName)
				.setContentText(numUpdates + " updates received")
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
				.setAutoCancel(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_NOTIFICATION_UPDATE, builder.build());
	}

	public void clearNotifications() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_NOTIFICATION_UPDATE);
	}

	/** Redraws the competitions list when it is showing, so new results appear at once */
	public void updateCompetitions() {
		// Does nothing while the list fragment is missing or hidden.
		if (mFragmentListCompetitions != null && mFragmentListCompetitions.isVisible())
			mFragmentListCompetitions.redrawList();
	}

	/**
	 * @return the given drawable, else the image cached under fileName; else null while the image
	 * is downloaded from url, cached and put on view
	 */
	public Drawable getImageFromUrlOrCache(Context context, Drawable drawable, String fileName, String url, View view) {
		if (drawable == null) {
			try {
				// A missing or unreadable cache file throws here and leaves the drawable null.
				drawable = Drawable.createFromStream(context.openFileInput(fileName), fileName);
			} catch (Exception e) {
				drawable = null;
			}
		}
		if (drawable != null) {
			if (view != null)
				view.setBackground(drawable);
		} else if (url != null && url.length() > 0) {
			new TaskDownloadImage(context, fileName, view).execute(url);
		}
		return drawable;
	}

	/**
	 * Downloads on a background thread, writes the bytes to the cache file, and decodes them;
	 * onPostExecute runs on the UI thread and puts the image on the view.
	 */
	static class TaskDownloadImage extends AsyncTask<String, Void, Drawable> {
		Context mContext;
		String mFileName;
		View mView;

		TaskDownloadImage(Context aContext, String aFileName, View aView) {
			mContext = aContext;
			mFileName = aFileName;
			mView = aView;
		}

		@Override
		protected Drawable doInBackground(String... urls) {
			try {
				HttpURLConnection httpCon = (HttpURLConnection) new URL(urls[0]).openConnection();
				httpCon.setConnectTimeout(5000);
				// Any other status returns null and writes nothing to the cache.
				if (httpCon.getResponseCode() != 200)
					return null;
				byte[] bytesImage = readAll(httpCon.getInputStream());
				// The cache file is written before decoding, so later calls find the image without
				// downloading it again.
				FileOutputStream outputStream = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
				outputStream.write(bytesImage);
				outputStream.close();
				// Decodes from the bytes in memory rather than reading the file again.
				return Drawable.createFromStream(new ByteArrayInputStream(bytesImage), mFileName);
			} catch (Exception e) {
				Log.e("Image", "Download of " + urls[0] + " failed: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			if (drawable != null && mView != null)
				mView.setBackground(drawable);
		}
	}
}
