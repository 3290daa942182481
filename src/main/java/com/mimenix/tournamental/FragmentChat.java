package com.mimenix.tournamental;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParsePush;

public class FragmentChat extends Fragment {
	View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view must be assigned before fillChatMessages runs, because that method looks
		// up the message view through it.
		mRootView = inflater.inflate(R.layout.fragment_chat, container, false);
		fillChatMessages();
		final EditText et = (EditText) mRootView.findViewById(R.id.edittext_message_chat);
		Button buttonSend = (Button) mRootView.findViewById(R.id.button_send_chat);
		if ((buttonSend != null) && (et != null)) {
			buttonSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Editable message = et.getText();
					// Empty input is never pushed.
					if ((message != null) && (message.length() > 0)) {
						String strMessage = message.toString();
						ParsePush push = new ParsePush();
						push.setChannel( "RugbyChat" );
						push.setMessage(strMessage);
						push.sendInBackground();     
						// The field is cleared as soon as the push is queued; it does not wait for
						// the background send to finish.
						et.setText("");
					}
				}
			});
		}
		return mRootView;
	}
	void fillChatMessages() {
		ApplicationGlobals globals = (ApplicationGlobals) getActivity().getApplicationContext();
		TextView tvMessages = (TextView) mRootView.findViewById(R.id.text_chat_messages);
		String strText = "";
		// Walks the list from the last entry to the first, so the newest entry is shown on top:
		// [a, b, c] shows as "c\nb\na\n": one message a line, whether or not its text ends in a line
		// break.
		for (int iChatMessage = globals.listChatMessages.size()-1; iChatMessage >= 0; iChatMessage--) {
			strText += globals.listChatMessages.get(iChatMessage).toString().replaceAll("\n+$", "") + "\n";
		}	
		tvMessages.setText(strText);
	}
}
