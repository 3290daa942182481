/*
 * Checks, under Robolectric, that tweets fetched for a game enter the shared list
 * globals().listChatMessages once each, get a club colour behind them in the game's chat, are kept
 * when the game screen closes before they arrive, and show with chat in the main Chat section.
 */
package com.mimenix.tournamental;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The clubs' tweets join the game chat */
@RunWith(RobolectricTestRunner.class)
public class TweetsTest extends AppHarness {

	@Test
	public void clubsTweetsJoinTheGameChatOnceInTheirClubColours() throws Exception {
		// leaving the game screen before its tweets come keeps them
		ActivityMainNavigationDrawer main = loadTournament(0);
		// Runs game A1's whole lifecycle at once, so the tweet fetch it starts can only finish
		// after the activity is destroyed.
		Robolectric.buildActivity(ActivityGame.class, new Intent(globals(), ActivityGame.class).putExtra("com.mimenix.tournamental.IdGame", "A1")).setup().pause().stop().destroy();
		// Three messages in the global list show that the late results were still stored.
		idleUntil(() -> globals().listChatMessages.size() == 3);
		ActivityGame game = PushChatTest.openGame(main, 0, "Amsterdam RC ");
		assertEquals(ApplicationGlobals.TypeMessage.TWEETHOME, globals().listChatMessages.get(0).type);
		assertEquals("Ready for pool A today #sevens", globals().listChatMessages.get(0).strMessage);
		TextView tweetAway = AppStartTest.findText(game.findViewById(R.id.layout_chat_messages), "A draw with Cardiff, still through to the cup");
		// The away club's tweet has the #000080 background and the home club's tweet the #CC0000
		// one, each read as a ColorDrawable.
		assertEquals(Color.parseColor("#000080"), ((ColorDrawable) tweetAway.getBackground()).getColor());
		TextView tweetHome = AppStartTest.findText(game.findViewById(R.id.layout_chat_messages), "Two wins out of two, into the semis!");
		assertEquals(Color.parseColor("#CC0000"), ((ColorDrawable) tweetHome.getBackground()).getColor());

		// resuming fetches again and adds nothing twice; a club without tweets adds nothing
		game.onPause();
		game.onResume();
		// The pause gives the background fetch time to finish before idle runs what it posted; the
		// count staying 3 shows that the same tweets fetched again are not added.
		Thread.sleep(500);
		idle();
		assertEquals(3, globals().listChatMessages.size());
		ActivityGame gameWithoutTweets = PushChatTest.openGame((ActivityMainNavigationDrawer) launch(), 1, "Dublin ");
		Thread.sleep(500);
		idle();
		assertEquals(3, globals().listChatMessages.size());
		assertEquals("", AppHarness.text(gameWithoutTweets.findViewById(R.id.layout_chat_messages)));

		// the Chat section shows the tweets and the chat one a line, newest first, with their senders
		main = (ActivityMainNavigationDrawer) launch();
		PushChatTest.receiveChat("A1||Anna||20261217 1030||Well played");
		TextView chat = (TextView) section(main, 8).findViewById(R.id.text_chat_messages);
		// Anna's message arrives last, so it leads; each entry ends in its own newline, including
		// the last.
		assertEquals("Anna: Well played\nA draw with Cardiff, still through to the cup\nTwo wins out of two, into the semis!\nReady for pool A today #sevens\n", chat.getText().toString());
	}
}
