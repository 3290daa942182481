/*
 * Logs each broadcast it receives and does nothing else with it; the intent's contents are never
 * read.
 */
package com.mimenix.tournamental.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ParseBroadcastReceiverTournamental extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("onReceive", "received push intent !");
	}

}
