/*
 * Drives the game screen, the chat section and push handling end to end. It broadcasts Parse-style
 * push intents to the app and then watches globals(), the screens and StandIns.parse. Chat lines
 * travel on RugbyChat as id||sender||time||text, and lines whose text is a command such as tt, FT
 * or nn change scores or team names and stay out of the chat list. Data channels such as RugbyNL01
 * carry JSON scores for pool games and can raise a notification that opens the game. Each test
 * loads or launches first, because the receivers and screens act on the tournament held in
 * globals().
 */
package com.mimenix.tournamental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mimenix.tournamental.data.Game;
import com.mimenix.tournamental.data.Tournament;
import com.mimenix.tournamental.util.XmlDownloaderTaskString;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** The game screen, the chat and push through Parse */
@RunWith(RobolectricTestRunner.class)
public class PushChatTest extends AppHarness {

	/** Delivers a push as Android does: a broadcast to the app's push receiver */
	static void receivePush(String action, String channel, String data) {
		// The action picks which receiver handles the push, and the two extras carry the channel
		// and the JSON payload under the keys Parse uses.
		Intent intent = new Intent(action);
		intent.putExtra("com.parse.Channel", channel);
		intent.putExtra("com.parse.Data", data);
		// Limiting the broadcast to the app's own package sends it only to the app's receivers.
		intent.setPackage(globals().getPackageName());
		globals().sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so the helper idles before any test asserts
		// on their effects.
		idle();
	}

	static void receiveChat(String line) {
		// Wraps a raw chat line as the alert of a RugbyChat push. The line is pasted into a JSON
		// string unescaped, so it must not contain quotes or backslashes.
		receivePush("com.parse.push.intent.RECEIVE", "RugbyChat", "{\"alert\":\"" + line + "\"}");
	}

	/** Taps the game in Competitions and opens the game screen it asks for */
	static ActivityGame openGame(ActivityMainNavigationDrawer main, int group, String textHomeCell) throws Exception {
		// Section 2 is Competitions, where game rows are table rows found by the text of their
		// home team cell.
		ExpandableListView list = (ExpandableListView) section(main, 2).findViewById(R.id.spinner_categories);
		// Rows exist only under an expanded group, so the group is opened and laid out first.
		list.expandGroup(group);
		idle();
		((TableRow) AppStartTest.findText(list, textHomeCell).getParent().getParent()).performClick();
		// Tapping the row only records an intent, so the test starts the game activity from it.
		return (ActivityGame) start(shadowOf(main).getNextStartedActivity());
	}

	static void send(View screen, String message) {
		((EditText) screen.findViewById(R.id.edittext_message_chat)).setText(message);
		// The message is typed and then sent by a tap, so the screen runs its own checks as it
		// would for a user.
		screen.findViewById(R.id.button_send_chat).performClick();
	}

	@Test
	public void appSubscribesToTheChannelsItsReceiverHandles() throws Exception {
		launch();
		// Waits instead of asserting at once, because subscribing finishes after launch. The list
		// holds the general channels and some data channels.
		idleUntil(() -> StandIns.parse.channels().containsAll(Arrays.asList("RugbyChat", "RugbyNews", "RugbyNL01", "RugbyNL02", "RugbyNL43")));
	}

	@Test
	public void chatSendsTheTextOnRugbyChatButNotAnEmptyOne() throws Exception {
		View chat = section((ActivityMainNavigationDrawer) launch(), 8);
		// The empty message is sent first and must add nothing, so exactly one push is expected
		// afterwards.
		send(chat, "");
		send(chat, "Who plays at noon?");
		idleUntil(() -> StandIns.parse.pushes.size() == 1);
		// Each recorded push is a two-element array of channel and message.
		assertEquals(Arrays.asList("RugbyChat", "Who plays at noon?"), Arrays.asList(StandIns.parse.pushes.get(0)));
		// The field is cleared after a send.
		assertEquals("", ((EditText) chat.findViewById(R.id.edittext_message_chat)).getText().toString());
	}

	@Test
	public void receivedChatLinesJoinTheChatNewestFirst() throws Exception {
		ActivityMainNavigationDrawer main = (ActivityMainNavigationDrawer) launch();
		// A well-formed line is shown as sender: text, and a line without the separators is shown
		// as it came.
		receiveChat("A1||Anna||20261217 1030||First");
		receiveChat("Not a chat line");
		View chat = section(main, 8);
		// The later line is on top, so the chat reads newest first.
		assertEquals("Not a chat line\nAnna: First\n", ((TextView) chat.findViewById(R.id.text_chat_messages)).getText().toString());
		// The stored message keeps the sender from the second field of the line.
		assertEquals("Anna", globals().listChatMessages.get(0).strUserNameSender);
	}

	@Test
	public void gameScreenShowsTheGameSendsTheChatLineAndRefreshesOnPush() throws Exception {
		ActivityMainNavigationDrawer main = loadTournament(0);
		ActivityGame game = openGame(main, 0, "Amsterdam RC ");
		// a rotation makes the screen again, for the same game
		game = (ActivityGame) controllers.get(game).recreate().get();
		idle();
		View screen = game.findViewById(R.id.container);
		TextView home = (TextView) screen.findViewById(R.id.tv_team_home);
		assertEquals("Amsterdam RC", home.getText().toString());
		// The team cells take their text and background colours from the tournament data.
		assertEquals(Color.parseColor("#FFFFFF"), home.getCurrentTextColor());
		assertEquals(Color.parseColor("#CC0000"), ((ColorDrawable) home.getBackground()).getColor());
		assertEquals(Color.parseColor("#000080"), ((ColorDrawable) screen.findViewById(R.id.tv_team_away).getBackground()).getColor());
		// The kickoff is shown on a 24-hour clock, followed by more text.
		assertTrue(((TextView) screen.findViewById(R.id.tv_time_kickoff)).getText().toString().startsWith("10:00 "));
		screen.findViewById(R.id.button_pitch).performClick();
		// No activity here handles the map request, so the screen shows this message instead.
		assertEquals("Sorry, cannot load Maps", ShadowToast.getTextOfLatestToast());

		send(screen, "Great try");
		idleUntil(() -> !StandIns.parse.pushes.isEmpty());
		assertEquals("RugbyChat", StandIns.parse.pushes.get(0)[0]);
		// A line sent from the game screen carries the game id A1, an empty sender name, an
		// eight-digit date and a four-digit time, then the text.
		assertTrue(StandIns.parse.pushes.get(0)[1].matches("A1\\|\\|\\|\\|\\d{8} \\d{4}\\|\\|Great try"));

		receiveChat("A1||Anna||20261217 1030||Well played");
		receiveChat("B1||Bob||20261217 1031||Other game");
		// Only lines for this game's id are shown. The ft command also sets the home score from
		// the first number of 19-12.
		receiveChat("A1||Ref||20261217 1040||ft 19-12");
		String text = text(game.findViewById(R.id.layout_chat_messages));
		assertTrue(text, text.contains("Anna: Well played"));
		assertFalse(text.contains("Other game"));
		assertEquals("19", ((TextView) game.findViewById(R.id.tv_score_home)).getText().toString());

		// a game sheet gives the score and the lineup of fifteen a side
		StringBuilder sheet = new StringBuilder("<table id=lineup><tr><th><span class=entry>Amsterdam RC</span></th><th><span class=entry>Bristol</span></th></tr>");
		for (int i = 1; i <= 15; i++)
			sheet.append("<tr><td>").append(i).append("</td><td>Home").append(i).append("</td><td>H</td><td></td><td></td><td></td><td>Away").append(i).append("</td><td>A</td></tr>");
		// The sheet reaches the screen as the result of a GameSheet download task. Its final table
		// gives 24 - 19, and its lineup table has one header row and fifteen player rows.
		game.onTaskCompleted(new XmlDownloaderTaskString("", "GameSheet", 0, game), sheet + "</table><table class=final><tr class=entry><td>24 - 19</td></tr></table>", 0);
		// The sheet's score replaces the 19 set earlier by the chat command.
		assertEquals("24", ((TextView) game.findViewById(R.id.tv_score_home)).getText().toString());
		TableLayout lineup = (TableLayout) game.findViewById(R.id.table_lineup);
		// The header row is not copied, which leaves fifteen rows.
		assertEquals(15, lineup.getChildCount());
		// Each lineup row shows the home player and position joined by a comma, then the shirt
		// number.
		assertEquals("Home1, H", ((TextView) ((TableRow) lineup.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("1", ((TextView) ((TableRow) lineup.getChildAt(0)).getChildAt(1)).getText().toString());

		// a screen for a game that is not held shows every chat line, and takes a refresh
		ActivityGame gameUnknown = (ActivityGame) start(new Intent(globals(), ActivityGame.class).putExtra("com.mimenix.tournamental.IdGame", "Z9"));
		assertTrue(text(gameUnknown.findViewById(R.id.layout_chat_messages)).contains("Other game"));
		// The refresh broadcast reaches both open game screens, and the test only needs it handled
		// without failing.
		globals().sendBroadcast(new Intent("com.mimenix.tournamental.GAME_UPDATE"));
		idle();

		// Back finishes the game screen.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void scoreAndRenamePushesUpdateGamesAndTables() throws Exception {
		loadTournament(0);
		Tournament tournament = globals().getCurrentTournament();
		// tt gives a live score and FT the final one for game A2, the second game of pool A.
		receiveChat("A2||Ref||20261217 1100||tt 0-5");
		receiveChat("A2||Ref||20261217 1110||FT 12-7");
		Game gameA2 = tournament.findPool("Mens Sevens", "A").games.get(1);
		assertEquals(12, gameA2.scoreHome);
		Tournament.Pool poolA = tournament.findPool("Mens Sevens", "A");
		Tournament.PoolRow rowBristol = poolA.rows.get(poolA.findRowByTeamName("Bristol"));
		assertEquals(1, rowBristol.nPlayed);
		// the final score replaces the live one in the table
		assertEquals(1, rowBristol.nWon);
		assertEquals(0, rowBristol.nLost);
		assertEquals(12, rowBristol.nFor);
		// The win is worth 2 points in the table.
		assertEquals(2, rowBristol.nPoints);
		// The away team's points for come from the second number of the FT score.
		assertEquals(7, poolA.rows.get(poolA.findRowByTeamName("Cardiff")).nFor);

		// nn renames the teams of game SF1, the first game of the Cup knockout, splitting the
		// names at the hyphen.
		receiveChat("SF1||Ref||20261217 1200||nn Amsterdam RC-Firenze");
		Game semi = tournament.findKnockout("Mens Sevens", "Cup").games.get(0);
		assertEquals("Amsterdam RC", semi.nameTeamHome);
		assertEquals("Firenze", semi.nameTeamAway);
		// None of these command lines joins the chat list.
		assertTrue(globals().listChatMessages.isEmpty());
	}

	@Test
	public void restPushMakesTheOpenLoadScreenReloadTheTournament() throws Exception {
		loadTournament(0);
		Activity load = start(new Intent(globals(), ActivityLoadTournament.class));
		// Waits until the load screen lists its three tournaments, so the screen is open and
		// filled before the push arrives.
		idleUntil(() -> ((android.widget.ListView) load.findViewById(R.id.listViewLoadTournamentButtons)).getCount() == 3);
		// The rest command makes the open load screen start the splash screen again.
		receiveChat("A1||Ref||20261217 1200||rest");
		idleUntil(() -> shadowOf(load).peekNextStartedActivity() != null);
		Intent intentSplash = shadowOf(load).getNextStartedActivity();
		assertEquals(ActivitySplash.class.getName(), intentSplash.getComponent().getClassName());
		// This extra tells the splash screen not to load saved preferences.
		assertTrue(intentSplash.getBooleanExtra("DontLoadPrefs", false));
	}

	@Test
	public void dataChannelPushUpdatesThePoolGameAndItsNotificationOpensTheGame() throws Exception {
		loadTournament(1);
		// A data push gives the teams and scores in alert as name: score pairs, and names the game
		// by id K1 along with its time and pitch.
		String data = "{\"alert\":\"Hilversum: 25, Castricum: 20\",\"id\":\"K1\",\"gamedate\":\"20261210 1430\",\"idpitch\":\"Hilversum 1\"}";
		ShadowNotificationManager notifications = shadowOf((NotificationManager) globals().getSystemService(Context.NOTIFICATION_SERVICE));
		// By default no notification is raised, yet the game still takes the score from the push.
		receivePush("com.parse.push.intent.RECEIVE", "RugbyNL01", data);
		Game game = globals().getCurrentTournament().findPool("De Lotto Ereklasse", "De Lotto Kampioenspoule").games.get(0);
		assertEquals(25, game.scoreHome);
		assertEquals(20, game.scoreAway);
		assertEquals(0, notifications.size());

		// With this preference set to "1", the same push also raises a notification.
		PreferenceManager.getDefaultSharedPreferences(globals()).edit().putString("prefShowNotifications", "1").commit();
		receivePush("com.parse.push.intent.RECEIVE", "RugbyNL01", data);
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		// Sending the notification's intent starts the game screen for that game and selects its
		// category.
		notification.contentIntent.send();
		idle();
		ActivityGame screen = (ActivityGame) start(shadowOf(globals()).getNextStartedActivity());
		assertEquals("Hilversum", ((TextView) screen.findViewById(R.id.tv_team_home)).getText().toString());
		assertEquals("25", ((TextView) screen.findViewById(R.id.tv_score_home)).getText().toString());
		assertEquals("De Lotto Ereklasse", globals().mStrNameCategorySelected);
	}

	@Test
	public void parseBroadcastReceiverLogsWhatItReceives() {
		// The push receiver logs any broadcast it gets under the onReceive tag, so a system intent
		// is enough to check this.
		Intent intent = new Intent(Intent.ACTION_USER_PRESENT);
		globals().sendBroadcast(intent);
		idle();
		assertTrue(ShadowLog.getLogsForTag("onReceive").stream().anyMatch(log -> log.msg.equals("received push intent !")));
	}
}
