/*
 * Forwards each alarm broadcast to ServiceHandleAlarm, which acts on the AlarmType extra.
 */
package com.mimenix.tournamental.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiverAlarms extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		/* Launch the whole update process for the tournament */
		Log.d("Alarm Received", "Time: " + System.currentTimeMillis() + " AlarmType:" + intent.getStringExtra("AlarmType"));
		// Reusing the received intent keeps its AlarmType and IdTournament extras; only the target
		// class changes.
		intent.setClass(context, ServiceHandleAlarm.class);
		context.startService(intent);
	}

}
