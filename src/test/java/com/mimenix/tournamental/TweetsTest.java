package com.mimenix.tournamental;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clubs' tweets join the game chat (job 14) */
@RunWith(RobolectricTestRunner.class)
public class TweetsTest extends AppHarness {

	@Test
	public void clubsTweetsJoinTheGameChatOnceInTheirClubColours() throws Exception {
		ActivityGame game = PushChatTest.openGame(loadTournament(0), 0, "Amsterdam RC ");
		idleUntil(() -> globals().listChatMessages.size() == 3);
		assertEquals(ApplicationGlobals.TypeMessage.TWEETHOME, globals().listChatMessages.get(0).type);
		assertEquals("Ready for pool A today #sevens", globals().listChatMessages.get(0).strMessage);
		TextView tweetAway = AppStartTest.findText(game.findViewById(R.id.layout_chat_messages), "A draw with Cardiff, still through to the cup");
		assertEquals(Color.parseColor("#000080"), ((ColorDrawable) tweetAway.getBackground()).getColor());
		TextView tweetHome = AppStartTest.findText(game.findViewById(R.id.layout_chat_messages), "Two wins out of two, into the semis!");
		assertEquals(Color.parseColor("#CC0000"), ((ColorDrawable) tweetHome.getBackground()).getColor());

		// resuming fetches again and adds nothing twice; a club without tweets adds nothing
		game.onPause();
		game.onResume();
		Thread.sleep(500);
		idle();
		assertEquals(3, globals().listChatMessages.size());
		ActivityGame gameWithoutTweets = PushChatTest.openGame((ActivityMainNavigationDrawer) launch(), 1, "Dublin ");
		Thread.sleep(500);
		idle();
		assertEquals(3, globals().listChatMessages.size());
		assertEquals("", AppHarness.text(gameWithoutTweets.findViewById(R.id.layout_chat_messages)));

		// the Chat section shows the tweets and the chat one a line, newest first, with their senders
		ActivityMainNavigationDrawer main = (ActivityMainNavigationDrawer) launch();
		PushChatTest.receiveChat("A1||Anna||20261217 1030||Well played");
		TextView chat = (TextView) section(main, 8).findViewById(R.id.text_chat_messages);
		assertEquals("Anna: Well played\nA draw with Cardiff, still through to the cup\nTwo wins out of two, into the semis!\nReady for pool A today #sevens\n", chat.getText().toString());
	}
}
