/*
 * Intercepts Parse push intents before the library's default handling and decides per channel what
 * to do with them. Pushes on the chat channel carry a '||'-separated alert that may patch a game
 * in the current tournament (score or team names), request a tournament reload, or be appended to
 * the shared chat list, with listeners told through GAME_UPDATE broadcasts. Pushes on other
 * channels may raise a notification according to a preference bit mask, and channels listed in the
 * map also merge the pushed game into the matching pool of the current tournament. The extras
 * written onto the intent here are read back by onPushOpen.
 */
package com.mimenix.tournamental.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mimenix.tournamental.ActivityGame;
import com.mimenix.tournamental.ApplicationGlobals;
import com.mimenix.tournamental.FragmentTournamentPool;
import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.NewResult;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.util.ReaderJson;
import com.parse.ParsePushBroadcastReceiver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushBroadcastReceiverTournamental extends
		ParsePushBroadcastReceiver {
	private static final String TAG = "ParsePush";
	/**
	 * Application object, fetched again at the start of each receive and open callback.
	 */
	ApplicationGlobals mGlobals;

	/**
	 * Maps a push channel to a category name (index 0) and a pool id (index 1) in the current
	 * tournament; channels missing from this map get no game merge.
	 */
	public HashMap<String, List<String>> mChannelToNameCategoryAndPoolId = new HashMap<String, List<String>>() {
		{
			put("RugbyNL01", Arrays.asList("De Lotto Ereklasse",
					"De Lotto Kampioenspoule"));
			put("RugbyNL02", Arrays.asList("De Lotto Ereklasse",
					"De Lotto Nationale Plate"));
			put("RugbyNL43", Arrays.asList("4e Klasse", "Vierde Klasse Noordwest"));
		}
	};

	@Override
	public void onPushReceive(Context context, Intent intent) {
		Log.d(TAG, "received push intent !");
		mGlobals = (ApplicationGlobals) context.getApplicationContext();
		try {
			String action = intent.getAction();
			String strChannel = intent.getExtras().getString("com.parse.Channel");
			if (strChannel == null) {
				// treat a missing channel as an empty one
				strChannel = "";
			}
			// JSON payload of the push; only its 'alert' value is kept, and the other keys are
			// only logged.
			String strData = intent.getExtras().getString("com.parse.Data");
			String strAlert = "";
			if (strData != null) {
				JSONObject json = new JSONObject(strData);

				Log.d(TAG, "got action " + action + " on channel " + strChannel
						+ " with:");
				Iterator itr = json.keys();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					if (key.equals("alert")) {
						strAlert = json.getString(key);
					}
					Log.d(TAG, "..." + key + " => " + json.getString(key));
				}
			}
			// Stays false for chat pushes, so they never reach the default notification call at
			// the end.
			boolean bShowNotification = false;
			if (strChannel.equals("RugbyChat")) {
				// Chat message received
				bShowNotification = false;
				ApplicationGlobals globals = (ApplicationGlobals) context.getApplicationContext();
				// A command alert has four fields: game id, a second field passed on to the
				// message, a date in yyyyMMdd HHmm form, and the text.
				String[] strs = strAlert.split("\\|\\|");
				// Epoch zero is kept when the third field is missing or cannot be parsed; a
				// missing field throws on strs[2], and that exception is caught below.
				Date dateMessage = new Date(0);
				try {
					SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd HHmm");
					dateMessage = format1.parse(strs[2]);
				}
				catch (Exception ex) {
					Log.e("onPushReceive", "Could not parse Message Date " + (strs.length > 2 ? strs[2] : "") + " in Push alert" +ex.getMessage());
				}
				// Only a four-field alert is checked for commands; any other alert is stored whole
				// below as a chat message with an empty game id.
				if (strs.length == 4) {
					String strIdGame = strs[0];
					// The appended newline stays on command payloads, e.g. 'FT 28-19' passes '
					// 28-19' plus a newline to addPushedScore.
					String strMessageText = strs[3] + "\n";
					ApplicationGlobals.ChatMessage chatMessageReceived = new ApplicationGlobals.ChatMessage(ApplicationGlobals.TypeMessage.MATCHCHAT, strIdGame, strs[1], dateMessage, strMessageText);
					Tournament currentTournament = mGlobals.getCurrentTournament();
					// Commands match the start of the text case-insensitively and need a game id
					// and a loaded tournament; any other text falls through to the chat list.
					if (!strIdGame.isEmpty() && strMessageText.toLowerCase().startsWith("ft") && currentTournament != null) {
						// update current score - message FT 28-19 -----
						String strScoreText = strMessageText.substring(2);
						currentTournament.addPushedScore(strIdGame, strScoreText);
						Intent i = new Intent("com.mimenix.tournamental.GAME_UPDATE");
						context.sendBroadcast(i);
					}
					else if (!strIdGame.isEmpty() && strMessageText.toLowerCase().startsWith("nn") && currentTournament != null) {
						// game with updated team names-----
						String strNamesText = strMessageText.substring(2);
						currentTournament.setTeamNameFromPush(strIdGame, strNamesText);
						Intent i = new Intent("com.mimenix.tournamental.GAME_UPDATE");
						context.sendBroadcast(i);
					}
					else if (!strIdGame.isEmpty() && strMessageText.toLowerCase().startsWith("rest") && currentTournament != null) {
						// restart tournament - request a reload
						Intent i = new Intent("com.mimenix.tournamental.RELOAD_TOURNAMENT");
						// Only a broadcast is sent; the reload itself is left to whatever listens
						// for RELOAD_TOURNAMENT.
						context.sendBroadcast(i);
					}
					else if (!strIdGame.isEmpty() && strMessageText.toLowerCase().startsWith("tt") && currentTournament != null) {
						// update current real time score-----
						String strScoreText = strMessageText.substring(2);
						currentTournament.addPushedScore(strIdGame, strScoreText);
						Intent i = new Intent("com.mimenix.tournamental.GAME_UPDATE");
						context.sendBroadcast(i);
					} else {
						// add to the chat list
						globals.listChatMessages.add(chatMessageReceived);
					}
				} else {
					ApplicationGlobals.ChatMessage chatMessageReceived = new ApplicationGlobals.ChatMessage(ApplicationGlobals.TypeMessage.MATCHCHAT, "","", dateMessage, strAlert + "\n");
					globals.listChatMessages.add(chatMessageReceived);
				}
				// Sent for every chat push, so a handled command produces two GAME_UPDATE
				// broadcasts.
				Intent i = new Intent("com.mimenix.tournamental.GAME_UPDATE");
				context.sendBroadcast(i);
			
			} else {
				// Tournamental Data received for score or news
				int iShowNotifications = 0;
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// The preference holds a number as text and is used as a bit mask: bit 1
					// enables data-channel notifications and bit 2 news ones, so '3' enables both;
					// a missing or non-numeric value leaves 0, which enables none.
					String strShowNotifications = prefs.getString("prefShowNotifications", "");
					iShowNotifications = Integer.parseInt(strShowNotifications);
				} catch (NumberFormatException e) {}
				if (strChannel.equals("RugbyNews")) {
					if ((iShowNotifications & 2) == 2) {
						bShowNotification = true;
					}
				} else {
					if ((iShowNotifications & 1) == 1) {
						bShowNotification = true;
					}
					// tournamental data received for a channel
					Tournament currentTournament = mGlobals.getCurrentTournament();
					if (currentTournament != null) {
						List<String> categoryAndPoolPushed = mChannelToNameCategoryAndPoolId.get(strChannel); // "De Lotto Ereklasse", "De Lotto Nationale Plate"/"De Lotto Kampioenspoule"
						if (categoryAndPoolPushed != null) {
							String nameCategoryPushed = categoryAndPoolPushed.get(0);
							String poolIdPushed = categoryAndPoolPushed.get(1);
							if (nameCategoryPushed != null && poolIdPushed != null) {
								Tournament.Category categoryPushed = currentTournament.getCategory(nameCategoryPushed);
								if (categoryPushed != null) {
									Tournament.Pool poolPushed = categoryPushed.findPool(poolIdPushed);
									if (poolPushed != null) {
										// An empty result is added to the tournament for each data
										// push that reaches a known pool, before any game is read.
										NewResult resultPushed = new NewResult();
										mGlobals.getCurrentTournament().addResult(resultPushed);
	
										// update the game data
										intent.putExtra("Category", categoryPushed.strNameCategory);
										intent.putExtra("Pool", poolPushed.idPool);
										// The pool key has the form 'category.pool'.
										String compId = mGlobals.getCurrentTournament().mMapPoolNameCompId.get(categoryPushed.strNameCategory + "." + poolPushed.idPool);
										FragmentTournamentPool.mHashSetCompIdsUpdated.add(compId);
										if (poolPushed.games != null) {
											try {
												// Parses the whole payload as one game and updates
												// the first pool game with the same home and away
												// team names.
												Game gameRead = ReaderJson.readJsonPushGame(currentTournament, strData);
												if (gameRead != null) {
													Date date0 = new Date(0);
													
													for(Game gameDest : poolPushed.games) {
														if (gameRead.nameTeamHome.equals(gameDest.nameTeamHome) && gameRead.nameTeamAway.equals(gameDest.nameTeamAway)) {
															// opening the push shows this game
															intent.putExtra("com.mimenix.tournamental.IdGame", gameDest.idGame);
															// A score of -1 means that side is absent from the
															// push, so the current score is kept.
															if (gameRead.scoreHome != -1) {
																// home side score update
																gameDest.scoreHome = gameRead.scoreHome;
															}
															if (gameRead.scoreAway != -1) {
																// away side score update
																gameDest.scoreAway = gameRead.scoreAway;
															}
															// A kickoff at epoch zero is treated as absent, just
															// like null.
															if (gameRead.dateKickoff != null && gameRead.dateKickoff.getTime() != date0.getTime()) {
																gameDest.dateKickoff = gameRead.dateKickoff;
															}
															if (gameRead.idPitch != null) {
																gameDest.idPitch = gameRead.idPitch;
															}
															break;
														}
													}
												} else {
													Log.e("PushReceived", "No Game data read frpom Push");
												}
												
											} catch (IOException e) {
												Log.e("PushReceived", "IO error" + e.getMessage());
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// Displays a notification only when enabled in the preferences
			if (bShowNotification) {
				// The Parse default handling, which shows the notification, runs only when a
				// preference bit enabled it.
				super.onPushReceive(context, intent);
			}

		} catch (JSONException e) {
			// A payload that is not valid JSON stops the handling before any channel work, and no
			// notification is shown.
			Log.d(TAG, "JSONException: " + e.getMessage());
		}
	}

	@Override
	public void onPushDismiss(Context context, Intent intent) {
		super.onPushDismiss(context, intent);
	}

	@Override
	public void onPushOpen(Context context, Intent intent) {
		// Runs when the notification is opened: copies all push extras to the game screen, first
		// storing the selected category and pool in the globals when the receive step added them.
		mGlobals = (ApplicationGlobals) context.getApplicationContext();
		// Handle the push notification
		Intent i = new Intent(context, ActivityGame.class);
		Bundle extrasReceived = intent.getExtras();
		if (extrasReceived.containsKey("Category") && extrasReceived.containsKey("Pool")) {
			mGlobals.mStrNameCategorySelected = extrasReceived.getString("Category");
			mGlobals.mStrIdPoolOrKnockoutSelected = extrasReceived.getString("Pool");
		}
		i.putExtras(extrasReceived);
		// A receiver context has no activity task, so starting an activity from here needs
		// NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
