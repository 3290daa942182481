/*
 * Runs the alarm-driven update cycle for tournaments. ReceiverAlarms starts it with an intent
 * whose AlarmType extra selects switching a tournament's update alarm on or off, or downloading
 * its updates. Downloads go through XmlDownloaderTask with this service as listener, so results
 * arrive in onTaskCompleted on the main thread. There they are applied to the tournament held by
 * the application globals, and when any updates were applied they are announced by a notification
 * and a refresh of the competitions view. A failed download shows a toast only once until a
 * download succeeds again.
 */
package com.mimenix.tournamental.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.mimenix.tournamental.ApplicationGlobals;
import com.mimenix.tournamental.data.Tournament;

import java.net.URLEncoder;
import java.util.Map;

public class ServiceHandleAlarm extends Service implements OnTaskCompleted {
	/**
	 * Static, so it is shared across service instances: a failed download sets it and a successful
	 * one clears it, so repeated failures do not each raise a toast.
	 */
	private static boolean mBShownError = false;
	Context mContext;
	public ApplicationGlobals mGlobals;
	SharedPreferences mPrefs;

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service; binding is not offered.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Globals and preferences are cached here because onStartCommand and the download callback
		// both rely on them.
		mGlobals = (ApplicationGlobals) getApplicationContext();
		mPrefs = mGlobals.getPrefs();
		mContext = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Launch the whole update process for the tournament */
		if (intent != null) {
			String strAlarmType = intent.getStringExtra("AlarmType");
			if (strAlarmType != null) {
				if (strAlarmType.equals("OnStartTournamentDay")) {
					// Turn the switch on
					String idTournament = intent.getStringExtra("IdTournament");
					if (idTournament != null) {
						Tournament tournamentPassed = mGlobals.getTournament(idTournament);
						if (tournamentPassed != null) {
							// The start of a tournament day switches the tournament's update alarm
							// on, and the end of the day below switches it off.
							tournamentPassed.switchUpdateAlarmType(this, true);
						}
					}
				} else if (strAlarmType.equals("OnEndTournamentDay")) {
					// Turn the switch off
					String idTournament = intent.getStringExtra("IdTournament");
					if (idTournament != null) {
						Tournament tournamentPassed = mGlobals.getTournament(idTournament);
						if (tournamentPassed != null) {
							tournamentPassed.switchUpdateAlarmType(this, false);
						}
					}
				}  else if (strAlarmType.equals("GetAllUpdates")) {
					// Request all updates from index 0
					String idTournament = intent.getStringExtra("IdTournament");
					Tournament tournamentPassed = mGlobals.getTournament(idTournament);

					try {
						// Updates held so far are dropped before the full list is requested from
						// index 0.
						tournamentPassed.clearUpdates();
						// The file name is 'updatesfrom' followed by a zero-padded three-digit
						// index and the Latin-1 URL-encoded id, e.g. index 0 and id 'Cup A' give
						// 'updatesfrom000Cup+A'.
						String strFilenameTournamentUpdateAll = String.format("updatesfrom%03d%s", 0 , URLEncoder.encode(idTournament, "ISO-8859-1"));
						String strUrlTournamentUpdateAll = "http://updates.example/tournamentsdata/" + strFilenameTournamentUpdateAll;
						XmlDownloaderTask xdTournamentUpdateAll = new XmlDownloaderTask(strUrlTournamentUpdateAll, "AllUpdates", idTournament, this);
						xdTournamentUpdateAll.execute();

					} catch (Exception e) {
						Log.e("ServiceHandleAlarm", "Unknown exception - Failed to fetch all updates", e);
					} 
				} else if (strAlarmType.equals("GetUpdatesFrom")) {
					// Request updates from index
					String idTournament = intent.getStringExtra("IdTournament");
					try {
						Tournament tournamentPassed = mGlobals.getTournament(idTournament);
						if (tournamentPassed != null) {
							// Starts right after the last applied update, e.g. a last index of 41
							// requests 'updatesfrom042...'; %03d only pads, so an index of 1000
							// prints four digits.
							String strFilenameTournamentUpdatesFrom = String.format("updatesfrom%03d%s", tournamentPassed.getIndexLastUpdate() + 1 , URLEncoder.encode(idTournament, "ISO-8859-1"));
							String strUrlTournamentUpdatesFrom = "http://updates.example/tournamentsdata/" + strFilenameTournamentUpdatesFrom;
							XmlDownloaderTask xdTournamentUpdatesFrom = new XmlDownloaderTask(strUrlTournamentUpdatesFrom, "UpdatesFrom", idTournament, this);
							// onStartCommand runs on the main thread, as AsyncTask.execute
							// requires; the result comes back in onTaskCompleted.
							xdTournamentUpdatesFrom.execute();
						}
					} catch (Exception e) {
						Log.e("ServiceHandleAlarm", "Unknown exception - Failed to request updates from", e);
					} 
				} else {
					Log.e("ServiceHandleAlarm", "Unknown Alarm Type:" + strAlarmType);
				} 
			} else {
				Log.e("ServiceHandleAlarm", "No Alarm Type:" + strAlarmType);
			}
		}
		// START_NOT_STICKY --> don't retry on start
		// START_STICKY ---> onStartCommand is called again when ready
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onTaskCompleted(XmlDownloaderTask task, Map.Entry entryDownloaded) {
		// The key is the download status, 'OK' or an ERROR code, and the value is the body or an
		// error text.
		String strStatus = (String) entryDownloaded.getKey();
		String strTextDownloaded = (String) entryDownloaded.getValue();
		String idTournament = task.getIdTournament();
		
		Tournament tournament = mGlobals.getTournament(idTournament);
		if (tournament != null) {
			// The check time is recorded for every completed download, whether or not it
			// succeeded.
			tournament.setTimeLastUpdateChecked(System.currentTimeMillis());
		}
		
		if (strStatus.equals("OK")) {
			int numUpdates = 0;
			mBShownError = false;
			String strTypeTask = task.getType();
			// Only the two update task types are applied; any other type that returns OK is only
			// logged.
			if (strTypeTask.equals("UpdatesFrom") || strTypeTask.equals("AllUpdates")) {
				if (tournament == null || tournament.categories == null) {
					Log.e("Updates", "Tournament in update type:" + strTypeTask + ", "+ idTournament + "' not found");
				}
				else {
					// handleUpdates returns the number of updates it took from the text; zero
					// means no notification and no screen refresh.
					numUpdates = tournament.handleUpdates(strTextDownloaded);
					Log.d("Updates", "Got " + Integer.toString(numUpdates) + " updates");
				
				}
			} else {
				Log.d("Update", "Failed to parse update text" + strTextDownloaded);
			}
			if (numUpdates > 0) {
				mGlobals.showNotificationUpdate(task.getIdTournament(), numUpdates);
				// Update Competitions screen if the View is currently visible
				mGlobals.updateCompetitions();
			}
		} else {
			Log.d("Update Error", "Update Download Error:" + strStatus + "," + strTextDownloaded);
			// Only the first failure since the last success shows a toast.
			if (!mBShownError) {
				mBShownError = true;
				Toast.makeText(getApplicationContext(), "Error loading Tournament " + idTournament + " update:" + strTextDownloaded,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public Context getContext() {
		return mContext;
	}
}
